// Stand-in for Minecraft's chat Style: colour, bold and italic, immutable.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style f_131099_ = new Style(null, null, null);

    private final Integer color;
    private final Boolean bold;
    private final Boolean italic;

    private Style(Integer color, Boolean bold, Boolean italic) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
    }

    public Style m_178520_(int rgb) {
        return new Style(rgb, bold, italic);
    }

    public Style m_131136_(Boolean bold) {
        return new Style(color, bold, italic);
    }

    public Style m_131155_(Boolean italic) {
        return new Style(color, bold, italic);
    }

    public Style m_131140_(ChatFormatting format) {
        return switch (format) {
            case BOLD -> m_131136_(true);
            case ITALIC -> m_131155_(true);
            case RESET -> f_131099_;
            default -> new Style(format.color(), bold, italic);
        };
    }

    public Integer color() {
        return color;
    }

    public boolean bold() {
        return Boolean.TRUE.equals(bold);
    }

    public boolean italic() {
        return Boolean.TRUE.equals(italic);
    }
}
