/*
 * Writes an editor store and an older store layout to disk before the game starts, then checks
 * what the talent tree manager built from them alongside a datapack tree. The tests run in a fixed
 * order because they share one game and the later ones change or delete store files. A store file
 * that fails to parse is logged and skipped without stopping the others. Reloads reread the store,
 * and migration from the older layout does not run again on reload.
 */
package site.seltazo.playeraffixes.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import site.seltazo.playeraffixes.TestGame;
import site.seltazo.playeraffixes.talent.TalentNode;
import site.seltazo.playeraffixes.talent.TalentTreeManager;
import stubhost.Host;

/** The editor's store: it overrides datapack pages, skips broken files, migrates the old store once, feeds the editor. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TalentEditorStoreTest {
    /**
     * Its fileName matches what the legacy file playeraffixes/talent_trees/kept.json would migrate
     * to, so it shows whether migration overwrites an existing store file.
     */
    private static final String KEPT = """
            {"namespace": "playeraffixes", "fileName": "playeraffixes_kept", "pages": [{"id": "kept", "talents": []}]}""";

    @TempDir
    static Path gameDir;
    static Host host;
    static Path store;

    private static void write(Path file, String content) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    /**
     * A store document whose main page holds one talent with the given short id; rewriting it with
     * another id shows whether a reload picks up the change.
     */
    private static String storeFile(String talentId) {
        return """
                {"namespace": "playeraffixes", "fileName": "custom", "pages": [
                  {"id": "main", "name": "Store Main", "talents": [{"id": "%s", "name": "Store talent"}]}]}"""
                .formatted(talentId);
    }

    @BeforeAll
    static void boot() throws IOException {
        // Everything is written before TestGame.start so the first load sees it.
        store = gameDir.resolve("config/playeraffixes/talents");
        write(store.resolve("custom.json"), storeFile("c"));
        // Named to sort after custom.json and before playeraffixes_kept.json.
        write(store.resolve("d_broken.json"), "{\"pages\": [");
        write(store.resolve("playeraffixes_kept.json"), KEPT);
        // Older layout, data/<namespace>/talent_trees/<name>.json, which migrates into the store
        // as <namespace>_<name>.json.
        Path legacy = gameDir.resolve("playeraffixes_talents/data");
        write(legacy.resolve("legacyns/talent_trees/old.json"), """
                {"page": "ancient", "talents": [{"id": "relic", "name": "Relic"}]}""");
        write(legacy.resolve("playeraffixes/talent_trees/kept.json"), """
                {"talents": [{"id": "overwriter"}]}""");
        // The datapack's main page is replaced by the store's main page; its other page has no
        // store counterpart and stays.
        host = TestGame.start(gameDir, Map.of("tree", """
                {"pages": [
                  {"id": "main", "name": "Pack Main", "talents": [{"id": "a", "name": "Pack A"}]},
                  {"id": "other", "talents": [{"id": "b"}]}
                ]}"""), "playeraffixes");
        host.join("Dev", 2);
    }

    private static List<String> talentIds(String page) {
        return TalentTreeManager.getInstance().getPage(page).getTalents().stream().map(TalentNode::getId).toList();
    }

    @Test
    @Order(1)
    void storePagesOverrideDatapackPagesAndABrokenFileIsSkipped() {
        assertEquals(List.of("playeraffixes:c"), talentIds("main"));
        // Pack talent a went away with the pack's main page, so a store page replaces the pack
        // page as a whole rather than merging with it.
        assertNull(TalentTreeManager.getInstance().getTalent("playeraffixes:a"));
        assertEquals(List.of("playeraffixes:b"), talentIds("other"));
        assertTrue(TestGame.output().contains("Could not read the talent editor file " + store.resolve("d_broken.json")));
        assertNotNull(TalentTreeManager.getInstance().getPage("kept")); // a file read after the broken one
    }

    @Test
    @Order(2)
    void theOldStoreIsMigratedOnceWithoutOverwriting() throws IOException {
        // The migrated file gains a namespace field taken from its old folder.
        assertTrue(Files.readString(store.resolve("legacyns_old.json")).contains("\"namespace\": \"legacyns\""));
        assertNotNull(TalentTreeManager.getInstance().getTalent("legacyns:relic"));
        // The existing store file is unchanged, and the legacy talent meant for that name never
        // loads.
        assertEquals(KEPT, Files.readString(store.resolve("playeraffixes_kept.json")));
        assertNull(TalentTreeManager.getInstance().getTalent("playeraffixes:overwriter"));

        // Deleting the migrated file and reloading must not bring it back.
        Files.delete(store.resolve("legacyns_old.json"));
        host.command("/talent reload");
        assertFalse(Files.exists(store.resolve("legacyns_old.json")));
        assertNull(TalentTreeManager.getInstance().getTalent("legacyns:relic"));
    }

    @Test
    @Order(3)
    void reloadTakesChangedStoreFilesAndTheEditorOpensOnTheFirstOne() throws IOException {
        // Same file with a new talent id, so the reload must show d in place of c.
        write(store.resolve("custom.json"), storeFile("d"));
        host.command("/talent reload");
        assertEquals(List.of("playeraffixes:d"), talentIds("main"));

        host.command("/talent editor");
        List<String> texts = host.render(0, 0).texts;
        // The editor shows the custom file's name, its page tab and talent d at 0, 0, since the
        // store file gives no position.
        assertTrue(texts.containsAll(List.of("custom", "1. Store Main", "d at 0, 0")), texts.toString());
    }
}
