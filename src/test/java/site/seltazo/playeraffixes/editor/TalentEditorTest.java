/*
 * Drives the talent editor screen through simulated clicks, drags, scrolls, keys and typing on one
 * game. It checks the rendered text, the status line, chat, the store directory and the server's
 * talent tree. Before each test any screen is closed and the editor is reopened, which drops
 * unsaved edits: tests after the drag still find leaf at its first place. Order matters because
 * saves persist, and the store stays empty until the first save. The helpers find widgets by the
 * text they show, scroll the property panel to reach them and click at their right end.
 */
package site.seltazo.playeraffixes.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import site.seltazo.playeraffixes.TestGame;
import site.seltazo.playeraffixes.client.screen.TalentEditorScreen;
import site.seltazo.playeraffixes.client.screen.TalentTreeScreen;
import site.seltazo.playeraffixes.networking.ModNetworking;
import site.seltazo.playeraffixes.networking.packet.C2SSaveTalentEditorPacket;
import site.seltazo.playeraffixes.talent.TalentNode;
import site.seltazo.playeraffixes.talent.TalentTreeManager;
import stubhost.Host;

/** /talent editor, editing through the screen's own controls as the game drives them, and saving to the store. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TalentEditorTest {
    // Node centres on the 427x240 window: the editor fits the main page (root 0,0 and leaf 64,0) at zoom 1.5.
    private static final int[] ROOT = {88, 134};
    /**
     * Nodes 64 tree units apart at zoom 1.5 are 96 pixels apart: 184 − 88.
     */
    private static final int[] LEAF = {184, 134};

    @TempDir
    static Path gameDir;
    static Host host;
    static Path store;

    @BeforeAll
    static void boot() {
        host = TestGame.start(gameDir, Map.of("tree", """
                {"pages": [
                  {"id": "main", "name": "Main", "talents": [
                    {"id": "root", "name": "Root", "isStartingTalent": true, "x": 0, "y": 0},
                    {"id": "leaf", "name": "Leaf", "x": 64, "y": 0}]},
                  {"id": "extra", "name": "Extra", "talents": [{"id": "deep", "name": "Deep"}]}
                ]}"""), "playeraffixes");
        host.join("Dev", 2);
        store = gameDir.resolve("config/playeraffixes/talents");
    }

    @BeforeEach
    void openEditor() {
        // Closing first makes /talent editor open a fresh screen on the saved document; chat is
        // cleared afterwards so only the test's own messages remain.
        host.client.m_91152_(null);
        host.command("/talent editor");
        host.client.f_91074_.chat.clear();
    }

    private static Screen screen() {
        return host.client.f_91080_;
    }

    private static List<String> texts() {
        return host.render(0, 0).texts;
    }

    /** The status line, drawn right after the Close button's label (a tick lets a pending panel rebuild run). */
    private static String status() {
        host.tick(1);
        List<String> texts = texts();
        return texts.get(texts.indexOf("Close") + 1);
    }

    private static AbstractWidget widget(String text, int nth) {
        for (GuiEventListener child : screen().children()) {
            // An edit box matches by its content, any other widget by its label; nth counts down
            // over matches, so an nth of 1 returns the second.
            if (child instanceof AbstractWidget widget && text.equals(widget instanceof EditBox box
                    ? box.m_94155_() : widget.getMessage().getString()) && nth-- == 0) {
                return widget;
            }
        }
        throw new AssertionError("no widget shows " + text);
    }

    /** The n-th section's "+" (page prerequisites, prerequisites, connections, items, attributes, effects, affixes). */
    private static AbstractWidget plus(int n) {
        for (GuiEventListener child : screen().children()) {
            if (child instanceof AbstractWidget widget && widget.getMessage().getString().equals("+")
                    && widget.getWidth() == 18 && n-- == 0) {
                return widget;
            }
        }
        throw new AssertionError("no section +");
    }

    /** Scrolls the property panel until the widget shows, then clicks it at its right end (after an edit box's text). */
    private static void press(AbstractWidget widget) {
        // Scrolls at a point inside the property panel, toward the widget depending on whether it
        // lies below or above y 110, for at most 40 steps.
        for (int i = 0; i < 40 && !widget.f_93624_; i++) host.scroll(350, 110, widget.getY() > 110 ? -1 : 1);
        host.click(widget.m_252754_() + widget.getWidth() - 2, widget.getY() + widget.getHeight() / 2, 0);
    }

    private static void press(String text) {
        press(widget(text, 0));
    }

    private static void retype(AbstractWidget box, String text) {
        press(box);
        // One key press per character already in the box clears it, since press left the cursor
        // after the text.
        for (int i = ((EditBox) box).m_94155_().length(); i > 0; i--) host.key(259);
        host.type(text);
    }

    private static void retype(String value, String text) {
        retype(widget(value, 0), text);
    }

    private static void click(int[] at) {
        host.click(at[0], at[1], 0);
    }

    private static List<String> chat() {
        return host.client.f_91074_.chat;
    }

    private static Map<String, String> storeFiles() throws IOException {
        Map<String, String> files = new TreeMap<>();
        // A store directory that does not exist yet reads as empty, which the first test expects;
        // the TreeMap keys files by name so two snapshots compare by content.
        if (!Files.isDirectory(store)) return files;
        try (Stream<Path> paths = Files.list(store)) {
            for (Path path : paths.toList()) files.put(path.getFileName().toString(), Files.readString(path));
        }
        return files;
    }

    @Test
    @Order(1)
    void opensWithADocumentBootstrappedFromTheLiveTalentsWhileTheStoreIsEmpty() throws IOException {
        assertInstanceOf(TalentEditorScreen.class, screen());
        assertTrue(texts().containsAll(List.of("1. Main", "2. Extra", "root at 0, 0", "playeraffixes", "editor", "Main")));
        // Nothing is written until a save, even though the editor shows a full document.
        assertEquals(Map.of(), storeFiles());
    }

    @Test
    @Order(2)
    void addDuplicateAndDeleteATalent() {
        press("Add");
        // A new talent is placed at 48, 16, and its duplicate sits 48 further along x.
        assertEquals("Added talent new_talent", status());
        assertTrue(texts().contains("new_talent at 48, 16"));
        press("Duplicate");
        assertTrue(texts().contains("new_talent_copy at 96, 16"));
        press("Delete");
        // Delete removes the selected copy, and the original stays; the status line is cut to its
        // width.
        assertTrue(status().startsWith("Deleted talent new_tal"));
        assertTrue(texts().contains("new_talent at 48, 16"));
    }

    @Test
    @Order(3)
    void dragANodeThenLinkAndRequireInTheirModes() {
        // A 48-pixel drag at zoom 1.5 moves the node 32 units, so leaf goes from 64, 0 to 96, 32.
        host.drag(LEAF[0], LEAF[1], LEAF[0] + 48, LEAF[1] + 48);
        assertTrue(texts().contains("leaf at 96, 32"));
        assertTrue(host.render(ROOT[0], ROOT[1]).tooltips.get(0).contains("x=0, y=0   square"));
        int[] leaf = {LEAF[0] + 48, LEAF[1] + 48};
        // Root is selected first. The mode button shows the current mode and advances it from Move
        // to Link to Prerequisite, and a click on another node then applies that mode to the
        // selection.
        click(ROOT);
        press("Mode: Move");
        click(leaf);
        assertEquals("Linked root to leaf", status());
        press("Mode: Link");
        click(leaf);
        assertEquals("root now requires leaf", status());
        assertTrue(texts().contains("Mode: Prerequisite"));
    }

    @Test
    @Order(3)
    void theWheelZoomsAroundTheCursor() {
        // Zooming around the cursor keeps leaf under the pointer, so its tooltip still shows 64,
        // 0; that also shows the drag from the other test was not kept.
        for (int i = 0; i < 3; i++) host.scroll(LEAF[0], LEAF[1], -1);
        assertTrue(host.render(LEAF[0], LEAF[1]).tooltips.toString().contains("x=64, y=0"));
    }

    @Test
    @Order(4)
    void pageTabsAddCopyMoveAndDeletePages() {
        // The new page is called page, and the status line cuts its copy's name, page_copy.
        click(new int[] {137, 22}); // the "+" at the end of the tab strip
        assertEquals("Added page page", status());
        press("Copy page");
        assertEquals("Copied page as page_cop", status()); // the status line is cut to its width
        // ◀ moves the copy one tab to the left, ahead of page.
        press("◀");
        host.tick(1);
        List<String> tabs = texts();
        assertTrue(tabs.indexOf("3.  copy") >= 0 && tabs.indexOf("3.  copy") < tabs.indexOf("4. page"));
        press("Delete page");
        // Deleting the copy leaves the two original pages and the new one.
        assertEquals("Deleted page page_copy", status());
        assertTrue(texts().containsAll(List.of("1. Main", "2. Extra", "3. page")));
    }

    @Test
    @Order(5)
    void revertRestoresTheOpenedDocumentAndEscapeOrCloseLeave() {
        // With root deleted, leaf is still at 64, 0 because the earlier drag was never saved;
        // Revert then brings root back.
        press("Delete");
        assertTrue(texts().contains("leaf at 64, 0"));
        press("Revert");
        assertEquals("Reverted to the last sa", status());
        assertTrue(texts().contains("root at 0, 0"));
        // Escape leaves the editor, and so does Close on a reopened one.
        host.key(256);
        assertNull(screen());
        host.command("/talent editor");
        press("Close");
        assertNull(screen());
    }

    @Test
    @Order(6)
    void pickListsFilteredByTheirSearchBoxFillTheTalent() {
        // Search boxes take typed text at once. The confirm key picks the single filtered entry,
        // and a click on the first row does the same for attributes; ticks let the panel rebuild
        // between pick lists.
        press(plus(3)); // item costs
        host.type("diamond");
        assertTrue(texts().containsAll(List.of("Pick an item", "diamond", "Diamond  (minecraft:diamond)", "1 entries")));
        host.key(257);
        host.tick(1);
        press(plus(4)); // attributes
        host.type("max health");
        click(new int[] {100, 65}); // the first row of the list
        host.tick(1);
        press(plus(5)); // effects
        host.type("speed");
        host.key(257);
        host.tick(1);
        press(plus(6)); // affixes
        host.type("berserk");
        host.key(257);
        host.tick(1);
        press(plus(2)); // connections: Escape closes the list, not the editor
        host.key(256);
        assertInstanceOf(TalentEditorScreen.class, screen());
        press(plus(1)); // prerequisites
        host.type("leaf");
        host.key(257);
        host.tick(1);
        // Save sends the document to the server, whose tree manager in the same process then holds
        // the picked values on root, the talent selected when the editor opens.
        press("Save");

        TalentNode root = TalentTreeManager.getInstance().getTalent("playeraffixes:root");
        assertEquals("minecraft:diamond", root.getItemCosts().get(0).getItemId());
        assertEquals("minecraft:generic.max_health", root.getAttributeModifiers().get(0).getAttribute());
        assertEquals("minecraft:speed", root.getEffects().get(0).getEffect());
        assertEquals("berserk", root.getAffixes().get(0).getId());
        assertEquals(List.of("playeraffixes:leaf"), root.getPrerequisites());
    }

    @Test
    @Order(7)
    void aBadNamespaceOrFileNameFailsWithItsMessageAndWritesNothing() throws IOException {
        Map<String, String> before = storeFiles();
        // The message shows the namespace in lower case; a path such as ../evil is refused as a
        // file name, and nothing is written or created.
        retype("playeraffixes", "Bad NS");
        press("Save");
        assertTrue(status().startsWith("Invalid namespace"));
        assertEquals(List.of("Invalid namespace 'bad ns' (use a-z, 0-9, _ . -)"), chat());
        retype("Bad NS", "playeraffixes");
        retype("editor", "../evil");
        press("Save");
        assertEquals("Invalid file name '../evil' (use a-z, 0-9, _ . -)", chat().get(1));
        assertEquals(before, storeFiles());
        assertFalse(Files.exists(store.resolve("../evil.json")));
    }

    @Test
    @Order(8)
    void invalidJsonAndAPlayerWithoutPermissionAreRefused() throws IOException {
        Map<String, String> before = storeFiles();
        // The invalid JSON goes straight to the server, bypassing the screen.
        ModNetworking.sendToServer(new C2SSaveTalentEditorPacket("{\"pages\": ["));
        host.pump();
        assertTrue(chat().get(0).startsWith("The talent document is not valid JSON: "));
        // Level 0 is below what saving needs; level 2 is restored before the asserts so that a
        // failing assert still leaves later tests at level 2.
        host.server.setOpLevel("Dev", 0);
        press("Save");
        host.server.setOpLevel("Dev", 2);
        assertEquals("You need permission level 2 to use the talent editor", chat().get(1));
        // The status line shows the same refusal, cut to its width.
        assertEquals("You need permission lev", status());
        assertEquals(before, storeFiles());
    }

    @Test
    @Order(9)
    void addTypeAndSaveShowsTheTalentInTheTreeAtOnceAndRevertKeepsTheSave() throws IOException {
        press("Add");
        host.tick(1);
        retype("new_talent", "Swift Feet");
        // The boxes are looked up before any edit because each lookup matches the text a box shows
        // now: the second empty box, x 48, y 16 and an XP cost of 0.
        List<AbstractWidget> boxes = List.of(widget("", 1), widget("48", 0), widget("16", 0), widget("0", 0));
        retype(boxes.get(0), "Swift Feet"); // name (the first empty box is the closed pick list's search)
        retype(boxes.get(1), "128");
        retype(boxes.get(2), "0");
        retype(boxes.get(3), "3"); // XP levels
        press("Save");

        // 4 talents are root, leaf, deep and swift_feet on 2 pages, and the one warning is the id
        // rename checked next.
        assertEquals(List.of("Saved config/playeraffixes/talents/editor.json: 2 page(s), 4 talent(s); the store now "
                + "provides 4 talent(s) (1 warning(s), see the log)"), chat());
        assertTrue(status().startsWith("Saved config/"));
        assertTrue(TestGame.output().contains("renamed talent id 'Swift Feet' to 'swift_feet'"));
        assertTrue(storeFiles().get("editor.json").contains("\"id\": \"swift_feet\""));
        assertTrue(texts().contains("swift_feet at 128, 0"));
        // Revert returns to the last save, which now includes swift_feet.
        press("Revert");
        assertTrue(texts().contains("swift_feet at 128, 0"));

        host.key(256);
        // This key press opens the talent tree screen, which shows the saved talent's name and XP
        // cost at once.
        host.key(75);
        assertInstanceOf(TalentTreeScreen.class, screen());
        // The main page now spans 0..160 x 0..32: swift_feet's node is centred at 277, 124.
        List<String> tooltip = host.render(277, 124).tooltips.get(0);
        assertEquals("Swift Feet", tooltip.get(0));
        assertTrue(tooltip.contains("  3 experience level(s)"), tooltip.toString());
    }
}
