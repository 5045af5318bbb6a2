// Stand-in for Minecraft's FormattedCharSequence: here a line of plain text.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    /** The plain text of this sequence. */
    String text();

    static FormattedCharSequence of(String text) {
        return () -> text;
    }
}
