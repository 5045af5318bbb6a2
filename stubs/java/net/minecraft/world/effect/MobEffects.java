// Stand-in for Minecraft's MobEffects: the vanilla effects the mod names, and a few common ones.
package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Only these ten effects exist here; any other vanilla effect id looks up as null in the effect
 * registry.
 */
public class MobEffects {
    public static final MobEffect f_19596_ = register("speed");
    public static final MobEffect f_19597_ = register("slowness");
    public static final MobEffect f_19598_ = register("haste");
    public static final MobEffect f_19600_ = register("strength");
    public static final MobEffect f_19603_ = register("jump_boost");
    public static final MobEffect f_19605_ = register("regeneration");
    public static final MobEffect f_19606_ = register("resistance");
    public static final MobEffect f_19607_ = register("fire_resistance");
    public static final MobEffect f_19611_ = register("night_vision");
    public static final MobEffect f_19621_ = register("luck");

    private static MobEffect register(String name) {
        return BuiltInRegistries.f_256974_.register(new ResourceLocation(name), new MobEffect());
    }

    public static void bootstrap() {
    }
}
