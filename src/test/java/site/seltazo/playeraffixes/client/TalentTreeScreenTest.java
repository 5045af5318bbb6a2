/*
 * Drives the client talent screen and the server's unlock checks through the host: key presses,
 * clicks, drags, scrolls and rendered frames at fixed window coordinates, plus packets sent with
 * ModNetworking and delivered by host.pump. One talent file defines a main page with two starting
 * talents and a costly talent, a vault page and a hidden page both gated by that talent, and seven
 * generated one-talent pages so the tabs overflow. Dev joins once. Before each test the talents,
 * experience levels and inventory are cleared, the screen is closed and both chat logs are
 * emptied, so each test sets up only what it needs.
 */
package site.seltazo.playeraffixes.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import site.seltazo.playeraffixes.TestGame;
import site.seltazo.playeraffixes.api.ITalentApi;
import site.seltazo.playeraffixes.api.PlayerAffixesApi;
import site.seltazo.playeraffixes.client.screen.TalentTreeScreen;
import site.seltazo.playeraffixes.networking.ModNetworking;
import site.seltazo.playeraffixes.networking.packet.C2SSelectStartingTalentPacket;
import site.seltazo.playeraffixes.networking.packet.C2SUnlockTalentPacket;
import stubhost.Host;

/** The talent tree screen (K) and the unlock flow, driven as the game drives them; positions follow its layout. */
class TalentTreeScreenTest {
    private static final String START_A = "playeraffixes:start_a";
    private static final String COSTLY = "playeraffixes:costly";
    private static final String VAULTED = "playeraffixes:vaulted";
    // Centres on the 427x240 window: the main page is centred on its talents' bounds.
    private static final int[] START_A_AT = {183, 94};
    /**
     * Start B sits 60 layout units below Start A and Costly 60 to the right, and at default zoom
     * both offsets come out as 60 pixels.
     */
    private static final int[] START_B_AT = {183, 154};
    private static final int[] COSTLY_AT = {243, 94};
    /**
     * Tab centres on the shown row of tabs. PREVIOUS_TABS and NEXT_TABS are the arrow buttons that
     * switch rows.
     */
    private static final int[] MAIN_TAB = {100, 40};
    private static final int[] SECOND_TAB = {130, 40};
    private static final int[] THIRD_TAB = {162, 40};
    private static final int[] PREVIOUS_TABS = {117, 10};
    private static final int[] NEXT_TABS = {309, 10};

    @TempDir
    static Path gameDir;
    static Host host;
    static ServerPlayer dev;
    static ITalentApi api = PlayerAffixesApi.getTalentApi();

    @BeforeAll
    static void boot() {
        // Seven more pages: nine visible tabs, one more than a row of tabs holds.
        String morePages = IntStream.rangeClosed(1, 7).mapToObj(i -> """
                {"id": "p%d", "name": "Page %d", "talents": [{"id": "t%d"}]}""".formatted(i, i, i))
                .collect(Collectors.joining(", "));
        // morePages is inserted after the hidden page, so the visible tabs run main, vault, then
        // p1 to p7. Hidden shows no tab while locked.
        host = TestGame.start(gameDir, Map.of("tree", """
                {"pages": [
                  {"id": "main", "name": "Main", "talents": [
                    {"id": "start_a", "name": "Start A", "isStartingTalent": true, "x": 0, "y": 0},
                    {"id": "start_b", "name": "Start B", "isStartingTalent": true, "x": 0, "y": 60},
                    {"id": "costly", "name": "Costly", "x": 60, "y": 0, "prerequisites": ["start_a"],
                     "xpLevelCost": 2, "itemCost": [{"item": "minecraft:iron_ingot", "count": 2}],
                     "attributeModifiers": [{"attribute": "minecraft:generic.max_health", "amount": 2}],
                     "effects": [{"effect": "minecraft:speed", "amplifier": 1}],
                     "affixes": [{"id": "berserk", "params": {"cooldown": 90000, "health_threshold": 0.25}}]}]},
                  {"id": "vault", "name": "Vault", "prerequisites": ["costly"],
                   "talents": [{"id": "vaulted", "name": "Vaulted"}]},
                  {"id": "hidden", "name": "Hidden", "prerequisites": ["costly"], "visibleWhenLocked": false,
                   "talents": [{"id": "secret", "name": "Secret"}]}, %s
                ]}""".formatted(morePages)), "playeraffixes");
        dev = host.join("Dev", 0);
    }

    @BeforeEach
    void freshPlayer() {
        api.resetTalents(dev);
        dev.f_36078_ = 0;
        // Empties every inventory slot so item costs start from nothing.
        dev.m_150109_().f_35974_.replaceAll(stack -> ItemStack.f_41583_);
        // Closes any open screen and pumps pending packets so the client sees the reset before the
        // chats are cleared.
        host.client.m_91152_(null);
        host.pump();
        dev.chat.clear();
        host.client.f_91074_.chat.clear();
    }

    /**
     * Renders one frame with the mouse at the point and returns the first tooltip's lines, or an
     * empty list when nothing is hovered.
     */
    private static List<String> tooltipAt(int[] at) {
        GuiGraphics frame = host.render(at[0], at[1]);
        return frame.tooltips.isEmpty() ? List.of() : frame.tooltips.get(0);
    }

    /**
     * Two left clicks at one point form the double click that chooses or unlocks a talent.
     */
    private static void doubleClick(int[] at) {
        host.click(at[0], at[1], 0);
        host.click(at[0], at[1], 0);
    }

    private static Set<String> unlocked() {
        return api.getTalentData(dev).getUnlockedTalents();
    }

    @Test
    void joiningSyncsTheTreeAndProgress() {
        api.unlockTalent(dev, START_A);
        host.server.m_6846_().logout(dev);
        dev = host.server.m_6846_().login("Dev", host.client);
        host.pump();
        // Ten pages and twelve talents: three on main, one each on vault and hidden, and seven
        // generated.
        assertTrue(TestGame.output().contains("Received 10 talent page(s) (12 talents) from server"));
        assertEquals(Set.of(START_A), api.getTalentData(host.client.f_91074_).getUnlockedTalents());
        assertEquals(START_A, api.getTalentData(host.client.f_91074_).getSelectedStartingTalent());
    }

    @Test
    void pressingKOpensTheTalentScreen() {
        // 75 is the key code of K.
        host.key(75);
        assertInstanceOf(TalentTreeScreen.class, host.client.f_91080_);
    }

    @Test
    void tabsSwitchPagesAndLockedPagesShowWhy() {
        host.key(75);
        // Vault's tooltip gives the page name, says it is locked and lists the missing Costly; the
        // third slot holds p1.
        assertEquals(List.of("Vault", "This page is locked", " - Costly"), tooltipAt(SECOND_TAB));
        assertEquals(List.of("Page 1"), tooltipAt(THIRD_TAB));
        host.click(SECOND_TAB[0], SECOND_TAB[1], 0);
        List<String> texts = host.render(0, 0).texts;
        assertTrue(texts.containsAll(List.of("Vault", "This page is locked", "- Costly")));
        // Clicking the talent on the locked Vault page, centred at 213, 124, reports the page lock
        // in the client's chat instead of unlocking it.
        host.click(213, 124, 0);
        assertEquals(List.of("This talent's page is locked. It requires:", "  - Costly"), host.client.f_91074_.chat);
        host.click(MAIN_TAB[0], MAIN_TAB[1], 0);
        assertTrue(host.render(0, 0).texts.contains("Main"));
    }

    @Test
    void theArrowButtonsPageThroughTheTabs() {
        host.key(75);
        // Nine tabs over eight slots make two rows, hence "1 / 2".
        assertTrue(host.render(0, 0).texts.contains("1 / 2"));
        host.click(NEXT_TABS[0], NEXT_TABS[1], 0);
        assertTrue(host.render(0, 0).texts.contains("2 / 2"));
        assertEquals(List.of("Page 7"), tooltipAt(MAIN_TAB));
        host.click(PREVIOUS_TABS[0], PREVIOUS_TABS[1], 0);
        assertTrue(host.render(0, 0).texts.contains("1 / 2"));
        assertEquals("Main", tooltipAt(MAIN_TAB).get(0));
    }

    @Test
    void hoveringATalentShowsItsTooltip() {
        host.key(75);
        // Lists the name, the untranslated description key, the state, the unmet prerequisite
        // marked ✗, effect lines for the modifier and the mob effect (amplifier 1 shown as Speed
        // 2), and the affix params, with 0.25 shown as 25% and 90000 ms as 1m 30s.
        assertEquals(List.of("Costly", "talent.playeraffixes.costly.desc", "Locked", "", "Requires:", "  ✗ Start A",
                "", "Effects:", "  Max Health: +2.0", "  Speed 2", "", "Affixes:", "  Berserk",
                "    - Health threshold: 25%", "    - Cooldown: 1m 30s"), tooltipAt(COSTLY_AT));
    }

    @Test
    void draggingPansAndTheWheelZoomsAroundTheCursor() {
        host.key(75);
        // Dragging 30 pixels right moves the tree with the mouse, so Start A's tooltip is now 30
        // pixels right of its old centre. Dragging back restores the layout.
        host.drag(120, 130, 150, 130);
        assertEquals(List.of(), tooltipAt(START_A_AT));
        assertEquals("Start A", tooltipAt(new int[]{START_A_AT[0] + 30, START_A_AT[1]}).get(0));
        host.drag(150, 130, 120, 130);
        // 16 pixels from the centre misses the icon at default zoom. One wheel step at Start A
        // zooms around that point, so the same spot then hits.
        int[] justOutside = {START_A_AT[0] + 16, START_A_AT[1]};
        assertEquals(List.of(), tooltipAt(justOutside));
        host.scroll(START_A_AT[0], START_A_AT[1], 1);
        assertEquals("Start A", tooltipAt(justOutside).get(0));
    }

    @Test
    void doubleClickingAStartingTalentChoosesItOnlyOnce() {
        host.key(75);
        // The first double click picks Start A. The double click on Start B and a direct select
        // packet are both refused, so only Start A stays unlocked.
        doubleClick(START_A_AT);
        assertEquals(START_A, api.getTalentData(dev).getSelectedStartingTalent());
        doubleClick(START_B_AT);
        ModNetworking.sendToServer(new C2SSelectStartingTalentPacket("playeraffixes:start_b"));
        host.pump();
        assertEquals(Set.of(START_A), unlocked());
        // The third tooltip line on Start B says why it is unavailable.
        assertEquals("Another starting talent was chosen", tooltipAt(START_B_AT).get(2));
    }

    @Test
    void doubleClickingAnAvailableTalentPaysAndUnlocksIt() {
        api.unlockTalent(dev, START_A);
        // Three levels and five ingots cover the cost of 2 levels and 2 ingots, leaving 1 level
        // and 3 ingots.
        dev.f_36078_ = 3;
        dev.m_150109_().m_36054_(new ItemStack(Items.f_42416_, 5));
        host.key(75);
        doubleClick(COSTLY_AT);
        assertEquals(Set.of(START_A, COSTLY), unlocked());
        assertEquals(Set.of(START_A, COSTLY), api.getTalentData(host.client.f_91074_).getUnlockedTalents());
        assertEquals(1, dev.f_36078_);
        assertEquals(3, dev.m_150109_().m_8020_(0).m_41613_());
        // 20 base + 2 from Costly's modifier gives 22. The speed effect and the two string tags
        // (type 8) in the persistent backup show the talent was applied and saved.
        assertEquals(22, dev.m_21233_());
        assertTrue(dev.m_21124_(MobEffects.f_19596_).m_19557_() > 0);
        assertTrue(dev.getPersistentData().m_128469_("playeraffixes_talent_backup").m_128437_("UnlockedTalents", 8).size() == 2);
        assertEquals(List.of("Unlocked talent: Costly"), dev.chat);
    }

    @Test
    void theScreenTellsWhatIsMissingAndTheServerTakesNothing() {
        api.unlockTalent(dev, START_A);
        dev.f_36078_ = 1;
        dev.m_150109_().m_36054_(new ItemStack(Items.f_42416_, 1));
        host.key(75);
        doubleClick(COSTLY_AT);
        // With 1 level and 1 ingot the client lists each shortfall, showing items as have/need.
        assertEquals(List.of("  2 experience level(s)", "  Iron Ingot x2 (1/2)",
                "You do not meet this talent's requirements"), host.client.f_91074_.chat);
        // The packet sent anyway is checked against the server's state when pumped. Levels are
        // raised to 2 but one ingot is still missing, so nothing is taken.
        ModNetworking.sendToServer(new C2SUnlockTalentPacket(COSTLY));
        dev.f_36078_ = 2;
        host.pump();
        assertFalse(unlocked().contains(COSTLY));
        assertEquals(1, dev.m_150109_().m_8020_(0).m_41613_());
        // Now the ingots suffice but one level is short; the unlock fails again and both ingots
        // stay.
        dev.m_150109_().m_36054_(new ItemStack(Items.f_42416_, 1));
        dev.f_36078_ = 1;
        ModNetworking.sendToServer(new C2SUnlockTalentPacket(COSTLY));
        host.pump();
        assertFalse(unlocked().contains(COSTLY));
        assertEquals(2, dev.m_150109_().m_8020_(0).m_41613_());
    }

    @Test
    void theServerRefusesAnUnmetPrerequisiteAndALockedPage() {
        dev.f_36078_ = 5;
        dev.m_150109_().m_36054_(new ItemStack(Items.f_42416_, 2));
        // Without Start A, Costly's prerequisite fails, and Vaulted's page needs Costly; neither
        // packet spends any of the 5 levels.
        ModNetworking.sendToServer(new C2SUnlockTalentPacket(COSTLY));
        ModNetworking.sendToServer(new C2SUnlockTalentPacket(VAULTED));
        host.pump();
        assertEquals(Set.of(), unlocked());
        assertEquals(5, dev.f_36078_);
        api.unlockTalent(dev, START_A);
        api.unlockTalent(dev, COSTLY);
        // With Costly unlocked through the API, the Vault page opens and the same packet succeeds,
        // since Vaulted has no cost.
        ModNetworking.sendToServer(new C2SUnlockTalentPacket(VAULTED));
        host.pump();
        assertTrue(unlocked().contains(VAULTED));
    }
}
