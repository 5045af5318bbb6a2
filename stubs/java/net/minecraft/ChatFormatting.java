// Stand-in for Minecraft's ChatFormatting: the chat colours and styles the mod names.
package net.minecraft;

public enum ChatFormatting {
    GOLD(0xFFAA00), GRAY(0xAAAAAA), GREEN(0x55FF55), RED(0xFF5555), YELLOW(0xFFFF55),
    BOLD(null), ITALIC(null), RESET(null);

    private final Integer color;

    ChatFormatting(Integer color) {
        this.color = color;
    }

    public Integer color() {
        return color;
    }
}
