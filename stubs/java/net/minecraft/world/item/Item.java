// Stand-in for Minecraft's Item.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Item {
    /**
     * Ignores properties; Minecraft's Item reads stack size from them.
     */
    public Item(Properties properties) {
    }

    public String m_5524_() {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this);
        return "item." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.f_257033_.getKey(this));
    }

    public static class Properties {
    }
}
