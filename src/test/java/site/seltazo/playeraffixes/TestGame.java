package site.seltazo.playeraffixes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import stubhost.Host;

/** Boots the mod in the stand-in host over a game directory whose datapack holds the given talent files. */
public final class TestGame {
    /**
     * Static, so it collects output from every start in the same JVM; a contains() check can match
     * text printed by an earlier test class.
     */
    private static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();
    private static final PrintStream ORIGINAL_OUT = System.out;

    private TestGame() {
    }

    /** talentFiles: file name (without .json) to its content, put in data/playeraffixes/talent_trees. */
    public static Host start(Path gameDir, Map<String, String> talentFiles, String... mods) {
        writeTalentFiles(gameDir, talentFiles);
        // Installed before the host starts so the boot and datapack-load logs are captured;
        // autoflush pushes each println through at once.
        System.setOut(new PrintStream(new TeeStream(), true));
        return Host.start(gameDir, mods);
    }

    public static void writeTalentFiles(Path gameDir, Map<String, String> talentFiles) {
        Path dir = gameDir.resolve("world/datapacks/test/data/playeraffixes/talent_trees");
        try {
            Files.createDirectories(dir);
            for (Map.Entry<String, String> file : talentFiles.entrySet()) {
                // Files.writeString truncates an existing file of the same name, so writing a name
                // again replaces that file.
                Files.writeString(dir.resolve(file.getKey() + ".json"), file.getValue());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Everything printed (logs, chat, command feedback) since the game started. */
    public static String output() {
        return OUTPUT.toString();
    }

    /**
     * Only the single-byte write is overridden; OutputStream's array writes loop through it, so
     * every byte reaches both streams.
     */
    private static final class TeeStream extends java.io.OutputStream {
        @Override
        public void write(int b) {
            OUTPUT.write(b);
            ORIGINAL_OUT.write(b);
        }
    }
}
