// Stand-in for Minecraft's Language: English names from every assets/<ns>/lang/en_us.json on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraftforge.fml.ModLoader;

public class Language {
    /**
     * Built once on first use and never replaced; vanilla can swap the instance through
     * Language.inject when the client's language reloads.
     */
    private static Language instance;
    private final Map<String, String> entries = new HashMap<>();

    public static Language m_128107_() {
        if (instance == null) instance = new Language();
        return instance;
    }

    private Language() {
        for (Path root : ModLoader.classPathRoots()) {
            Path assets = root.resolve("assets");
            if (!Files.isDirectory(assets)) continue;
            try (var namespaces = Files.list(assets)) {
                for (Path namespace : (Iterable<Path>) namespaces::iterator) {
                    Path file = namespace.resolve("lang/en_us.json");
                    if (!Files.isRegularFile(file)) continue;
                    for (Map.Entry<String, JsonElement> entry : JsonParser
                            .parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()) {
                        entries.put(entry.getKey(), entry.getValue().getAsString());
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Could not read the lang files under " + assets, e);
            }
        }
    }

    public String m_6834_(String key) {
        return entries.getOrDefault(key, key);
    }
}
