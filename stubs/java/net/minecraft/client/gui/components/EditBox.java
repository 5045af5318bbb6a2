// Stand-in for Minecraft's EditBox: a one-line text field (typing appends at the end, Backspace deletes the last char).
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** setValue (cut to the max length) */
    public void m_94144_(String value) {
        // This stub has no filter or cursor; Minecraft's EditBox ignores a value its filter
        // rejects and moves the cursor to the end.
        this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
        changed();
    }

    /** getValue */
    public String m_94155_() {
        return value;
    }

    /** setResponder */
    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    /** setMaxLength (cuts the current value) */
    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            changed();
        }
    }

    /** setHint */
    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    private void changed() {
        if (responder != null) responder.accept(value);
    }

    private boolean canConsumeInput() {
        // Minecraft also requires the box to be editable; this stub has no editable flag.
        return f_93624_ && isFocused();
    }

    /** charTyped: printable characters are added at the end while there is room */
    @Override
    public boolean m_5534_(char c, int modifiers) {
        if (!canConsumeInput()) return false;
        if (c < ' ' || c == 127 || c == '\u00a7') return false;
        if (value.length() < maxLength) {
            value = value + c;
            changed();
        }
        return true;
    }

    /** keyPressed: Backspace (259) deletes the last character */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Only Backspace is handled; Minecraft's EditBox also handles Delete, arrows, Home/End and
        // clipboard shortcuts.
        if (!canConsumeInput() || keyCode != 259) return false;
        if (!value.isEmpty()) {
            value = value.substring(0, value.length() - 1);
            changed();
        }
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int textY = getY() + (height - 8) / 2;
        if (value.isEmpty() && hint != null) {
            graphics.m_280430_(font, hint, m_252754_() + 4, textY, 0x707070);
        } else if (!value.isEmpty()) {
            graphics.m_280488_(font, value, m_252754_() + 4, textY, 0xE0E0E0);
        }
    }
}
