// Stand-in for Minecraft's Attributes: the generic attributes.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Attributes {
    public static final Attribute f_22276_ = register("generic.max_health", 20, 1, 1024);
    public static final Attribute f_22278_ = register("generic.knockback_resistance", 0, 0, 1);
    /**
     * Defaults here are the player's base values; vanilla's attribute defaults are 0.7 for
     * movement speed and 2 for attack damage.
     */
    public static final Attribute f_22279_ = register("generic.movement_speed", 0.1, 0, 1024);
    public static final Attribute f_22281_ = register("generic.attack_damage", 1, 0, 2048);
    public static final Attribute f_22283_ = register("generic.attack_speed", 4, 0, 1024);
    public static final Attribute f_22284_ = register("generic.armor", 0, 0, 30);
    public static final Attribute f_22285_ = register("generic.armor_toughness", 0, 0, 20);
    public static final Attribute f_22286_ = register("generic.luck", 0, -1024, 1024);

    private static Attribute register(String name, double defaultValue, double min, double max) {
        return BuiltInRegistries.f_256951_.register(new ResourceLocation(name),
                new Attribute("attribute.name." + name, defaultValue, min, max));
    }

    public static void bootstrap() {
    }
}
