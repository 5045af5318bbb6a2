/*
 * Drives the /talent command and the talent API against one game, booted once for the whole class,
 * with a single player named Dev. After each command the tests check Dev's chat, attributes and
 * the client-side copy of the talent data. The command's return value separates success (1) from
 * refusal (0). Before each test the reset restores permission level 2, clears unlocked talents
 * through the API and pumps the host so the client sees the cleared state, then empties chat, so
 * every test starts with no talents and no messages.
 */
package site.seltazo.playeraffixes.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import site.seltazo.playeraffixes.TestGame;
import site.seltazo.playeraffixes.api.IPlayerTalentData;
import site.seltazo.playeraffixes.api.ITalentApi;
import site.seltazo.playeraffixes.api.PlayerAffixesApi;
import site.seltazo.playeraffixes.api.event.TalentResetEvent;
import site.seltazo.playeraffixes.api.event.TalentUnlockEvent;
import site.seltazo.playeraffixes.client.screen.TalentEditorScreen;
import stubhost.Host;

class TalentCommandTest {
    /**
     * Short ids in the tree JSON below get the playeraffixes namespace, so the talent 'strong' is
     * addressed by this full id everywhere.
     */
    private static final String STRONG = "playeraffixes:strong";
    private static final String SWIFT = "playeraffixes:swift";

    /**
     * Static, so one temporary game directory serves the single game started in boot for every
     * test.
     */
    @TempDir
    static Path gameDir;
    static Host host;
    static ServerPlayer dev;
    static ITalentApi api = PlayerAffixesApi.getTalentApi();

    @BeforeAll
    static void boot() {
        // One page with two talents: strong carries two max_health modifiers and an affix, while
        // swift carries nothing, so only strong affects the attribute checks.
        host = TestGame.start(gameDir, Map.of("tree", """
                {"pages": [{"id": "main", "talents": [
                  {"id": "strong", "attributeModifiers": [
                    {"attribute": "minecraft:generic.max_health", "amount": 4, "operation": "add"},
                    {"attribute": "minecraft:generic.max_health", "amount": 0.5, "operation": "multiply_total"}],
                   "affixes": ["courage_in_battle"]},
                  {"id": "swift"}
                ]}]}"""), "playeraffixes");
        // Dev joins at permission level 2, the level the reload and editor commands ask for in the
        // tests below.
        dev = host.join("Dev", 2);
    }

    @BeforeEach
    void resetProgress() {
        // Restored first because theGameRefusesLowPermissionAndBadPlayerArguments lowers it.
        host.server.setOpLevel("Dev", 2);
        api.resetTalents(dev);
        // Pumping delivers the reset to the client before chat is cleared, so nothing it causes
        // leaks into the test.
        host.pump();
        dev.chat.clear();
    }

    /**
     * The talent data held for the client-side player, read to check that a server change was
     * synced.
     */
    private static IPlayerTalentData clientData() {
        return api.getTalentData(host.client.f_91074_);
    }

    @Test
    void unlockAppliesTheTalentSyncsItAndNamesPlayerAndTalent() {
        assertEquals(1, host.command("/talent unlock Dev " + STRONG));
        assertTrue(api.getTalentData(dev).isTalentUnlocked(STRONG));
        assertTrue(clientData().isTalentUnlocked(STRONG));
        // 36 = (20 + 4) × (1 + 0.5): the add modifier raises the base of 20 first, then
        // multiply_total scales the sum.
        assertEquals(36, dev.m_21233_());
        assertEquals(List.of("Unlocked playeraffixes:strong for Dev"), dev.chat);
    }

    @Test
    void unlockRefusesAnUnknownTalentAndAnUnlockedOne() {
        // An unknown id is refused with 0; its message is checked in the game output at the end,
        // since chat is cleared after the next unlock.
        assertEquals(0, host.command("/talent unlock Dev playeraffixes:nothing"));
        host.command("/talent unlock Dev " + SWIFT);
        dev.chat.clear();
        // Unlocking the same talent again is refused, and the refusal is written to chat.
        assertEquals(0, host.command("/talent unlock Dev " + SWIFT));
        assertEquals(List.of("Dev has already unlocked playeraffixes:swift"), dev.chat);
        assertTrue(TestGame.output().contains("Unknown talent: playeraffixes:nothing"));
    }

    @Test
    void completionListsTheTalentIds() {
        // Suggestions for the talent argument are the full ids, in the order the tree lists them.
        assertEquals(List.of(STRONG, SWIFT), host.server.m_129892_().complete(dev.m_20203_(), "/talent unlock Dev "));
    }

    @Test
    void resetRemovesTheModifiersClearsAndSyncsTheProgress() {
        host.command("/talent unlock Dev " + STRONG);
        host.command("/talent unlock Dev " + SWIFT);
        dev.chat.clear();
        assertEquals(1, host.command("/talent reset Dev"));
        // The count is the number of talents that were unlocked, here strong and swift.
        assertEquals(List.of("Reset 2 talent(s) of Dev"), dev.chat);
        // Back to the base 20 only if both of strong's modifiers were removed.
        assertEquals(20, dev.m_21051_(Attributes.f_22276_).m_22135_());
        assertTrue(api.getTalentData(dev).getUnlockedTalents().isEmpty());
        assertTrue(clientData().getUnlockedTalents().isEmpty());
    }

    @Test
    void reloadRereadsTheDatapacksAndTheEditorStore() throws Exception {
        // A second datapack file and a store file each add one talent, so the reload should report
        // 2 + 1 + 1 = 4.
        TestGame.writeTalentFiles(gameDir, Map.of("later", """
                {"talents": [{"id": "added_later"}]}"""));
        Path store = gameDir.resolve("config/playeraffixes/talents");
        Files.createDirectories(store);
        Files.writeString(store.resolve("editor.json"), """
                {"namespace": "playeraffixes", "pages": [{"id": "stored", "talents": [{"id": "from_store"}]}]}""");
        assertEquals(1, host.command("/talent reload"));
        assertEquals(List.of("Reloaded talents: 4 talent(s) loaded"), dev.chat);
        assertTrue(api.getTalent("playeraffixes:added_later") != null && api.getTalent("playeraffixes:from_store") != null);
        // The client logs what the server sent after the reload, which shows the new talents were
        // synced.
        assertTrue(TestGame.output().contains("Received 2 talent page(s) (4 talents) from server"));
        // Removing both sources and reloading again must drop their talents, leaving only the two
        // from the original tree.
        Files.delete(store.resolve("editor.json"));
        Files.delete(gameDir.resolve("world/datapacks/test/data/playeraffixes/talent_trees/later.json"));
        host.command("/talent reload");
        assertEquals(2, api.getAllTalents().size());
    }

    @Test
    void editorOpensOnTheTargetsClientOnlyWithPermission() {
        // Alex logs in with no permission level given; opening the editor on Alex's client is
        // refused, and Dev, who ran the command, sees the refusal.
        ServerPlayer alex = host.server.m_6846_().login("Alex", null);
        assertEquals(0, host.command("/talent editor Alex"));
        assertEquals(List.of("You need permission level 2 to use the talent editor"), dev.chat);
        // No screen opened on the host's client, which is Dev's.
        assertNull(host.client.f_91080_);
        // Without a target, the editor opens on the caller's own client.
        assertEquals(1, host.command("/talent editor"));
        assertInstanceOf(TalentEditorScreen.class, host.client.f_91080_);
        // Closing the screen and logging Alex out leaves the host as the other tests expect it.
        host.client.m_91152_(null);
        host.server.m_6846_().logout(alex);
    }

    @Test
    void theGameRefusesLowPermissionAndBadPlayerArguments() {
        host.command("/talent unlock Dev " + SWIFT);
        // Level 1 is below what reload accepts.
        host.server.setOpLevel("Dev", 1);
        assertEquals(0, host.command("/talent reload"));
        host.server.setOpLevel("Dev", 2);
        // Both an unknown player and a missing player argument fail.
        assertEquals(0, host.command("/talent reset Nobody"));
        assertEquals(0, host.command("/talent reset"));
        // None of the refused commands changed Dev's progress or printed a success line.
        assertTrue(api.getTalentData(dev).isTalentUnlocked(SWIFT));
        assertTrue(dev.chat.stream().noneMatch(line -> line.startsWith("Reloaded talents") || line.startsWith("Reset ")));
    }

    @Test
    void apiEventsCanCancelUnlockAndResetAndPostEventsFollow() {
        List<String> seen = new ArrayList<>();
        // Pre listeners can cancel: swift's unlock is always vetoed, and a reset is vetoed while
        // 'veto' is in the list; Post listeners record only what went through.
        MinecraftForge.EVENT_BUS.addListener((TalentUnlockEvent.Pre event) -> {
            if (event.getTalentId().equals(SWIFT)) event.setCanceled(true);
        });
        MinecraftForge.EVENT_BUS.addListener((TalentUnlockEvent.Post event) -> seen.add("unlocked " + event.getTalentId()));
        MinecraftForge.EVENT_BUS.addListener((TalentResetEvent.Pre event) -> event.setCanceled(seen.contains("veto")));
        MinecraftForge.EVENT_BUS.addListener((TalentResetEvent.Post event) -> seen.add("reset"));

        // swift is cancelled before it unlocks, so no Post event records it; only strong goes
        // through.
        api.unlockTalent(dev, SWIFT);
        api.unlockTalent(dev, STRONG);
        assertEquals(Set.of(STRONG), api.getTalentData(dev).getUnlockedTalents());
        // strong's affix comes with it, while an affix that no unlocked talent grants is absent.
        assertTrue(api.getTalentData(dev).hasAffix("courage_in_battle"));
        assertFalse(api.getTalentData(dev).hasAffix("berserk"));
        seen.add("veto");
        // Vetoed, so progress stays and no 'reset' is recorded.
        api.resetTalents(dev);
        assertFalse(api.getTalentData(dev).getUnlockedTalents().isEmpty());
        seen.remove("veto");
        api.resetTalents(dev);
        // 'veto' was removed again, so the list holds just the two Post records, in order.
        assertEquals(List.of("unlocked " + STRONG, "reset"), seen);
    }
}
