// Stand-in for Minecraft's PackRepository: the folders under <world>/datapacks, all enabled.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PackRepository {
    private final Path folder;
    private final Map<String, Path> available = new TreeMap<>();

    public PackRepository(Path folder) {
        this.folder = folder;
    }

    /** Looks at the folder again. */
    public void m_10506_() {
        available.clear();
        if (!Files.isDirectory(folder)) return;
        try (var packs = Files.list(folder)) {
            // Only folders count as packs here; the game also lists zip files under the same file/
            // prefix.
            packs.filter(Files::isDirectory).forEach(pack -> available.put("file/" + pack.getFileName(), pack));
        } catch (IOException e) {
            throw new IllegalStateException("Could not list " + folder, e);
        }
    }

    public Collection<String> m_10523_() {
        return new ArrayList<>(available.keySet());
    }

    public List<Path> folders(Collection<String> ids) {
        List<Path> folders = new ArrayList<>();
        for (String id : ids) {
            if (available.containsKey(id)) folders.add(available.get(id));
        }
        return folders;
    }
}
