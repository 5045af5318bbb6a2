// Stand-in for Minecraft's BuiltInRegistries, filled with the vanilla entries the stand-in knows.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * Only three registries exist here; vanilla also has blocks, entity types and many more.
 */
public class BuiltInRegistries {
    public static final Registry<Item> f_257033_ = new Registry<>("minecraft:air");
    public static final Registry<MobEffect> f_256974_ = new Registry<>(null);
    public static final Registry<Attribute> f_256951_ = new Registry<>(null);

    static {
        Items.bootstrap();
        MobEffects.bootstrap();
        Attributes.bootstrap();
    }
}
