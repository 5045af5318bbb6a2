// Stand-in for Minecraft's MobEffect.
package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * No category or colour here, unlike vanilla effects.
 */
public class MobEffect {
    public String m_19481_() {
        ResourceLocation id = BuiltInRegistries.f_256974_.getKey(this);
        return "effect." + id.m_135827_() + "." + id.m_135815_();
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.f_256974_.getKey(this));
    }
}
