// Stand-in for Minecraft's Items: the vanilla items the mod names, and a few common ones for costs.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Registers only these eleven items, unlike Minecraft, which registers every vanilla item.
 */
public class Items {
    public static final Item f_41852_ = register("air");
    public static final Item f_42127_ = register("barrier");
    public static final Item f_41905_ = register("stone");
    public static final Item f_42517_ = register("knowledge_book");
    public static final Item f_42415_ = register("diamond");
    public static final Item f_42416_ = register("iron_ingot");
    public static final Item f_42417_ = register("gold_ingot");
    public static final Item f_42616_ = register("emerald");
    public static final Item f_42410_ = register("apple");
    public static final Item f_42406_ = register("bread");
    public static final Item f_42612_ = register("experience_bottle");

    private static Item register(String name) {
        return BuiltInRegistries.f_257033_.register(new ResourceLocation(name), new Item(new Item.Properties()));
    }

    public static void bootstrap() {
    }
}
