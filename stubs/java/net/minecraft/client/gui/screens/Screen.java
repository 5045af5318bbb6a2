// Stand-in for Minecraft's Screen: holds widgets, renders them and dispatches mouse, key and typing input to them.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class Screen implements Renderable {
    /** title */
    protected final Component f_96539_;
    /** minecraft */
    protected Minecraft f_96541_;
    /** font */
    protected Font f_96547_;
    /** width */
    public int f_96543_;
    /** height */
    public int f_96544_;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private GuiEventListener dragged;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    public Component getTitle() {
        return f_96539_;
    }

    /** The widgets that take input, in the order they were added. */
    public List<GuiEventListener> children() {
        return children;
    }

    /** init from the host: size the screen, drop old widgets and let it build new ones */
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        children.clear();
        renderables.clear();
        m_7522_(null);
        dragged = null;
        m_7856_();
    }

    /** init */
    protected void m_7856_() {}

    /** addRenderableWidget */
    protected <T extends AbstractWidget> T m_142416_(T widget) {
        children.add(widget);
        renderables.add(widget);
        return widget;
    }

    /** removeWidget */
    protected void m_169411_(GuiEventListener widget) {
        children.remove(widget);
        renderables.remove(widget);
        if (focused == widget) m_7522_(null);
        if (dragged == widget) dragged = null;
    }

    /** getFocused */
    public GuiEventListener m_7222_() {
        return focused;
    }

    /** setFocused */
    public void m_7522_(GuiEventListener listener) {
        if (focused != null) focused.setFocused(false);
        if (listener != null) listener.setFocused(true);
        focused = listener;
    }

    /** hasShiftDown */
    public static boolean m_96638_() {
        return InputConstants.isKeyDown(340) || InputConstants.isKeyDown(344);
    }

    /** renderBackground (draws nothing here) */
    public void m_280273_(GuiGraphics graphics) {}

    /** render: every renderable widget */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : List.copyOf(renderables)) {
            renderable.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
    }

    /** tick */
    public void m_86600_() {}

    /** isPauseScreen */
    public boolean m_7043_() {
        return true;
    }

    /** shouldCloseOnEsc */
    public boolean m_6913_() {
        return true;
    }

    /** onClose */
    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    /** mouseClicked: the first widget that takes the click gets the focus; a click on nothing clears it */
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                m_7522_(child);
                if (button == 0) dragged = child;
                return true;
            }
        }
        m_7522_(null);
        return false;
    }

    /** mouseReleased: to the widget that was clicked */
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        GuiEventListener target = dragged;
        if (button == 0) dragged = null;
        return target != null && target.m_6348_(mouseX, mouseY, button);
    }

    /** mouseDragged: to the widget that was clicked */
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return dragged != null && button == 0 && dragged.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /** mouseScrolled: to the widget under the mouse */
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.m_5953_(mouseX, mouseY)) return child.m_6050_(mouseX, mouseY, delta);
        }
        return false;
    }

    /** keyPressed: Escape (256) closes, other keys go to the focused widget */
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && m_6913_()) {
            m_7379_();
            return true;
        }
        return focused != null && focused.m_7933_(keyCode, scanCode, modifiers);
    }

    /** charTyped: to the focused widget */
    public boolean m_5534_(char c, int modifiers) {
        return focused != null && focused.m_5534_(c, modifiers);
    }
}
