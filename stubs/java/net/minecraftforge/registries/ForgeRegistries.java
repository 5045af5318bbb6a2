// Stand-in for Forge's ForgeRegistries: the same registries as BuiltInRegistries.
package net.minecraftforge.registries;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;

/**
 * Only three registries here; Forge's ForgeRegistries exposes many more.
 */
public class ForgeRegistries {
    public static final IForgeRegistry<Item> ITEMS = BuiltInRegistries.f_257033_;
    public static final IForgeRegistry<MobEffect> MOB_EFFECTS = BuiltInRegistries.f_256974_;
    public static final IForgeRegistry<Attribute> ATTRIBUTES = BuiltInRegistries.f_256951_;
}
