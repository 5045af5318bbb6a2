// Stand-in for Minecraft's ResourceManager over data pack folders (<pack>/data/<namespace>/<dir>/**).
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;

public class ResourceManager {
    private final List<Path> packs;

    public ResourceManager(List<Path> packs) {
        this.packs = packs;
    }

    /** Every file under data/<namespace>/<dir>/ ending in suffix, by id namespace:<path below dir>; later packs win. */
    public Map<ResourceLocation, Path> listResources(String dir, String suffix) {
        Map<ResourceLocation, Path> found = new TreeMap<>();
        for (Path pack : packs) {
            Path data = pack.resolve("data");
            if (!Files.isDirectory(data)) continue;
            try (var namespaces = Files.list(data)) {
                for (Path namespace : (Iterable<Path>) namespaces::iterator) {
                    Path root = namespace.resolve(dir);
                    if (!Files.isDirectory(root)) continue;
                    try (var files = Files.walk(root)) {
                        for (Path file : (Iterable<Path>) files::iterator) {
                            String relative = root.relativize(file).toString().replace('\\', '/');
                            if (!Files.isRegularFile(file) || !relative.endsWith(suffix)) continue;
                            // Here the id drops the directory and the suffix; the game's
                            // listResources keeps both, as in namespace:dir/name.json, and its
                            // JSON listener strips them.
                            ResourceLocation id = ResourceLocation.m_135820_(namespace.getFileName() + ":"
                                    + relative.substring(0, relative.length() - suffix.length()));
                            if (id != null) found.put(id, file);
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Could not read data pack " + pack, e);
            }
        }
        return found;
    }
}
