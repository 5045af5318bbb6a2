// Stand-in for Minecraft's Registry: ids to entries, with an optional default entry.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.IForgeRegistry;

public class Registry<T> implements IForgeRegistry<T> {
    private final Map<ResourceLocation, T> entries = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> keys = new LinkedHashMap<>();
    private final ResourceLocation defaultKey;

    public Registry(String defaultKey) {
        this.defaultKey = defaultKey == null ? null : new ResourceLocation(defaultKey);
    }

    /**
     * Registration stays open at any time, unlike vanilla, whose built-in registries are frozen
     * after bootstrap and reject new entries.
     */
    @Override
    public <V extends T> V register(ResourceLocation id, V value) {
        if (entries.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id);
        entries.put(id, value);
        keys.put(value, id);
        return value;
    }

    public T m_7745_(ResourceLocation id) {
        T value = id == null ? null : entries.get(id);
        return value != null || defaultKey == null ? value : entries.get(defaultKey);
    }

    public ResourceLocation m_7981_(T value) {
        return keys.getOrDefault(value, defaultKey);
    }

    @Override
    public T getValue(ResourceLocation id) {
        return m_7745_(id);
    }

    @Override
    public ResourceLocation getKey(T value) {
        return keys.get(value);
    }

    @Override
    public Set<ResourceLocation> getKeys() {
        return entries.keySet();
    }
}
