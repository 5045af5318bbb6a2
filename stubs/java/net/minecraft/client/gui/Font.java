// Stand-in for Minecraft's Font: a fixed-width font (6 px per character); it measures and splits text.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int CHAR_WIDTH = 6;

    /** width of a component's text */
    public int m_92852_(Component text) {
        // Bold text measures the same as plain text here, while Minecraft's font adds width to
        // bold glyphs.
        return m_92895_(text.getString());
    }

    /** width of a string */
    public int m_92895_(String text) {
        return text == null ? 0 : text.length() * CHAR_WIDTH;
    }

    /** plainSubstrByWidth: the longest start of the text that fits in maxWidth */
    public String m_92834_(String text, int maxWidth) {
        int chars = Math.max(0, Math.min(text.length(), maxWidth / CHAR_WIDTH));
        return text.substring(0, chars);
    }

    /** split: word-wrapped lines no wider than maxWidth (newlines break lines too) */
    public List<FormattedCharSequence> m_92923_(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            while (m_92895_(rest) > maxWidth) {
                int fit = Math.max(1, m_92834_(rest, maxWidth).length());
                int space = rest.lastIndexOf(' ', fit);
                if (space > 0) {
                    lines.add(FormattedCharSequence.of(rest.substring(0, space)));
                    rest = rest.substring(space + 1);
                } else {
                    lines.add(FormattedCharSequence.of(rest.substring(0, fit)));
                    rest = rest.substring(fit);
                }
            }
            lines.add(FormattedCharSequence.of(rest));
        }
        return lines;
    }
}
