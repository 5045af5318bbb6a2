// Stand-in for Minecraft's GuiGraphics: draws nothing; keeps the text and tooltip lines drawn during its life (one frame).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    /** Every text drawn, as plain text, in drawing order. */
    public final List<String> texts = new ArrayList<>();
    /** Every tooltip drawn: its lines as plain text. */
    public final List<List<String>> tooltips = new ArrayList<>();
    private final PoseStack pose = new PoseStack();

    /** pose */
    public PoseStack m_280168_() {
        return pose;
    }

    /** flush */
    public void m_280262_() {}

    /** enableScissor */
    public void m_280588_(int x1, int y1, int x2, int y2) {}

    /** disableScissor */
    public void m_280618_() {}

    /** fill */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {}

    /** renderOutline */
    public void m_280637_(int x, int y, int width, int height, int color) {}

    /** hLine */
    public void m_280656_(int x1, int x2, int y, int color) {}

    /** vLine */
    public void m_280315_(int x, int y1, int y2, int color) {}

    /** blit (texture, x, y, u, v, width, height), 256x256 texture */
    public void m_280218_(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {}

    /** blit (texture, x, y, u, v, width, height, textureWidth, textureHeight) */
    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                          int textureWidth, int textureHeight) {}

    /** renderItem */
    public void m_280480_(ItemStack stack, int x, int y) {}

    /** renderFakeItem */
    public void m_280203_(ItemStack stack, int x, int y) {}

    private int text(Font font, String text, int x) {
        texts.add(text);
        return x + font.m_92895_(text);
    }

    /** drawString (String) */
    public int m_280488_(Font font, String text, int x, int y, int color) {
        return text(font, text, x);
    }

    /** drawString (Component) */
    public int m_280430_(Font font, Component text, int x, int y, int color) {
        return text(font, text.getString(), x);
    }

    /** drawString (Component, with or without shadow) */
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return text(font, text.getString(), x);
    }

    /** drawString (FormattedCharSequence) */
    public int m_280648_(Font font, FormattedCharSequence text, int x, int y, int color) {
        return text(font, text.text(), x);
    }

    /** drawCenteredString (Component) */
    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
        String s = text.getString();
        text(font, s, centerX - font.m_92895_(s) / 2);
    }

    /** renderComponentTooltip */
    public void m_280666_(Font font, List<Component> lines, int mouseX, int mouseY) {
        List<String> tooltip = new ArrayList<>();
        for (Component line : lines) tooltip.add(line.getString());
        tooltips.add(tooltip);
    }

    /** renderTooltip (FormattedCharSequence lines) */
    public void m_280245_(Font font, List<? extends FormattedCharSequence> lines, int mouseX, int mouseY) {
        List<String> tooltip = new ArrayList<>();
        for (FormattedCharSequence line : lines) tooltip.add(line.text());
        tooltips.add(tooltip);
    }
}
