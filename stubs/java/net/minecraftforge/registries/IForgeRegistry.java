// Stand-in for Forge's IForgeRegistry: lookup by id, as the mod uses it.
package net.minecraftforge.registries;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<T> {
    /** The entry, or the registry's default (air for items) when the id is unknown. */
    T getValue(ResourceLocation id);

    ResourceLocation getKey(T value);

    Set<ResourceLocation> getKeys();

    <V extends T> V register(ResourceLocation id, V value);
}
