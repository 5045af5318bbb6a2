// Stand-in for Minecraft's numeric NBT tags (byte 1, int 3, double 6) in one class.
package net.minecraft.nbt;

public record NumericTag(byte m_7060_, double value) implements Tag {
    @Override
    public Tag m_6426_() {
        return this;
    }

    @Override
    public String toString() {
        return m_7060_ == 6 ? value + "d" : m_7060_ == 1 ? (long) value + "b" : String.valueOf((long) value);
    }
}
