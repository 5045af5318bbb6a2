// Stand-in for Minecraft's PreparableReloadListener: something the server reloads from its data packs.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    void reloadFrom(ResourceManager manager);
}
