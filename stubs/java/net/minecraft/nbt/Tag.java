// Stand-in for Minecraft's NBT Tag: a value with a type id (1 byte, 3 int, 6 double, 8 string, 9 list, 10 compound).
package net.minecraft.nbt;

public interface Tag {
    byte m_7060_();

    Tag m_6426_();
}
