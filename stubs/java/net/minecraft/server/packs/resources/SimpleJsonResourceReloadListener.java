// Stand-in for Minecraft's SimpleJsonResourceReloadListener: parses the JSON files under its directory.
package net.minecraft.server.packs.resources;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SimpleJsonResourceReloadListener implements PreparableReloadListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleJsonResourceReloadListener.class);
    private final String directory;

    public SimpleJsonResourceReloadListener(Gson gson, String directory) {
        // The Gson is ignored and files are parsed with JsonParser; the game reads them through
        // the Gson it is given.
        this.directory = directory;
    }

    protected abstract void apply(Map<ResourceLocation, JsonElement> resources, ResourceManager manager, ProfilerFiller profiler);

    @Override
    public void reloadFrom(ResourceManager manager) {
        Map<ResourceLocation, JsonElement> resources = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, Path> file : manager.listResources(directory, ".json").entrySet()) {
            try {
                resources.put(file.getKey(), JsonParser.parseString(Files.readString(file.getValue())));
            } catch (Exception e) {
                LOGGER.error("Skipping data file {} ({}): it could not be read as JSON", file.getKey(), file.getValue(), e);
            }
        }
        apply(resources, manager, ProfilerFiller.EMPTY);
    }
}
