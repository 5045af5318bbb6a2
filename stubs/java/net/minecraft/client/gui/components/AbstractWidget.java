// Stand-in for Minecraft's AbstractWidget: a rectangle with a message that can be visible, active and focused.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable, GuiEventListener {
    /** active */
    public boolean f_93623_ = true;
    /** visible */
    public boolean f_93624_ = true;
    private int x;
    private int y;
    protected int width;
    protected int height;
    private Component message;
    private boolean focused;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    /** setX */
    public void m_252865_(int x) { this.x = x; }
    /** setY */
    public void m_253211_(int y) { this.y = y; }
    /** getX */
    public int m_252754_() { return x; }
    public int getY() { return y; }
    /** setWidth */
    public void m_93674_(int width) { this.width = width; }
    public void setHeight(int height) { this.height = height; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    /** setMessage */
    public void m_93666_(Component message) { this.message = message; }
    public Component getMessage() { return message; }

    @Override
    public void setFocused(boolean focused) { this.focused = focused; }
    @Override
    public boolean isFocused() { return focused; }

    /** render: only while visible */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Unlike Minecraft, this stub does not update a hovered state before drawing.
        if (f_93624_) renderWidget(graphics, mouseX, mouseY, partialTick);
    }

    protected abstract void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

    protected boolean clicked(double mouseX, double mouseY) {
        return f_93623_ && f_93624_ && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /** isMouseOver */
    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return clicked(mouseX, mouseY);
    }

    /** mouseClicked: a left click inside while visible and active */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button != 0 || !clicked(mouseX, mouseY)) return false;
        // Minecraft plays the button-click sound before calling onClick; this stub plays none.
        onClick(mouseX, mouseY);
        return true;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Minecraft also calls onRelease here; this stub only answers.
        return button == 0;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Minecraft also calls onDrag here; this stub only answers.
        return button == 0;
    }

    public void onClick(double mouseX, double mouseY) {}
}
