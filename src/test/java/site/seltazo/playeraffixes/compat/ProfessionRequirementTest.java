/*
 * Checks talent profession requirements while ClassBioArsenal is loaded next to playeraffixes. It
 * covers which unlocks the server grants, how modifiers scale with profession level, how tooltips
 * mark requirements and how the editor lists professions. Unlocks go through the same client
 * packet the tree screen sends, after which the host is pumped and the server-side data is read.
 * Before each test the player's talents are reset, the classbioarsenal entry of its persistent
 * data is cleared and any screen is closed, so only what the test sets can meet a requirement.
 */
package site.seltazo.playeraffixes.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import site.seltazo.classbioarsenal.api.ProfessionAPI;
import site.seltazo.playeraffixes.TestGame;
import site.seltazo.playeraffixes.api.ITalentApi;
import site.seltazo.playeraffixes.api.PlayerAffixesApi;
import site.seltazo.playeraffixes.networking.ModNetworking;
import site.seltazo.playeraffixes.networking.packet.C2SUnlockTalentPacket;
import stubhost.Host;

/** Profession requirements with ClassBioArsenal loaded. */
class ProfessionRequirementTest {
    /** Three talents in a row on one page; the screen centres them at x 153, 213 and 273, y 124. */
    static final String TREE = """
            {"pages": [{"id": "main", "talents": [
              {"id": "warrior_only", "name": "Warrior Only", "x": 0,
               "professionRequirements": [{"profession": "warrior", "level": 2}], "professionAttributeScale": 0.5,
               "attributeModifiers": [{"attribute": "minecraft:generic.max_health", "amount": 2}]},
              {"id": "veteran", "name": "Veteran", "x": 60, "requiredProfessionLevel": 3},
              {"id": "either", "name": "Either", "x": 120,
               "professionRequirements": [{"profession": "mage"}, {"profession": "warrior", "level": 5}]}
            ]}]}""";

    @TempDir
    static Path gameDir;
    static Host host;
    static ServerPlayer dev;
    static ITalentApi api = PlayerAffixesApi.getTalentApi();

    @BeforeAll
    static void boot() {
        // Loading classbioarsenal as well turns on requirement checks and scaling; the companion
        // test without it sees neither.
        host = TestGame.start(gameDir, Map.of("tree", TREE), "playeraffixes", "classbioarsenal");
        dev = host.join("Dev", 2);
    }

    @BeforeEach
    void freshPlayer() {
        api.resetTalents(dev);
        // Otherwise a profession set by an earlier test could meet the requirements here.
        dev.getPersistentData().m_128473_("classbioarsenal");
        host.client.m_91152_(null);
        host.pump();
    }

    /** Sends the unlock packet as the screen does; true when the talent got unlocked. */
    static boolean unlock(String shortId) {
        // Pumping delivers the packet to the server; a refused unlock simply leaves the data
        // unchanged.
        ModNetworking.sendToServer(new C2SUnlockTalentPacket("playeraffixes:" + shortId));
        host.pump();
        return api.getTalentData(dev).isTalentUnlocked("playeraffixes:" + shortId);
    }

    @Test
    void aTalentUnlocksOnlyWhenOneOfItsRequirementsIsMet() {
        // The calls run in list order; with no profession, neither talent qualifies.
        assertEquals(List.of(false, false), List.of(unlock("warrior_only"), unlock("either")));
        ProfessionAPI.setProfession(dev, "warrior", 1);
        // Warrior level 1 is below warrior_only's level 2 and below either's level 5.
        assertEquals(List.of(false, false), List.of(unlock("warrior_only"), unlock("either")));
        ProfessionAPI.setProfession(dev, "mage", 0);
        // either's mage alternative names no level, so mage at level 0 meets it, while
        // warrior_only still fails.
        assertEquals(List.of(false, true), List.of(unlock("warrior_only"), unlock("either")));
        // Warrior level 2 now meets warrior_only's requirement.
        ProfessionAPI.setProfession(dev, "warrior", 2);
        assertTrue(unlock("warrior_only"));
    }

    @Test
    void aLevelOnlyRequirementNeedsSomeProfessionAtThatLevel() {
        // veteran names no profession: any profession counts, but only from level 3.
        assertEquals(false, unlock("veteran"));
        ProfessionAPI.setProfession(dev, "ranger", 2);
        assertEquals(false, unlock("veteran"));
        ProfessionAPI.setProfession(dev, "ranger", 3);
        assertTrue(unlock("veteran"));
    }

    @Test
    void attributeModifiersScaleWithTheProfessionLevel() {
        ProfessionAPI.setProfession(dev, "warrior", 2);
        unlock("warrior_only");
        // The amount 2 is scaled by 1 + level × professionAttributeScale = 1 + 2 × 0.5 = 2, so 4
        // is added to the base 20.
        assertEquals(20 + 2 * (1 + 2 * 0.5), dev.m_21233_());
    }

    @Test
    void theTooltipMarksMetAndUnmetRequirements() {
        ProfessionAPI.setProfession(dev, "warrior", 2);
        // This key press opens the talent tree screen, whose first page holds the three talents.
        host.key(75);
        // warrior_only's single requirement is met at warrior level 2; both of either's
        // alternatives are unmet and joined by 'or'.
        assertTrue(host.render(153, 124).tooltips.get(0).containsAll(
                List.of("Profession requirement:", "Warrior level 2 ✓ ")));
        assertTrue(host.render(273, 124).tooltips.get(0).containsAll(
                List.of("Mage ✗  or", "Warrior level 5 ✗ ")));
    }

    @Test
    void theEditorPicksAmongTheProfessionsByName() {
        host.command("/talent editor");
        // The profession requirement's '+' is taken as the last '+' on the editor screen; it is
        // scrolled into view, in up to 20 steps, before the click.
        List<AbstractWidget> plusButtons = host.client.f_91080_.children().stream()
                .filter(child -> child instanceof Button button && button.getMessage().getString().equals("+"))
                .map(child -> (AbstractWidget) child).toList();
        AbstractWidget addProfession = plusButtons.get(plusButtons.size() - 1);
        for (int i = 0; i < 20 && !addProfession.f_93624_; i++) host.scroll(addProfession.m_252754_(), 120, -3);
        host.click(addProfession.m_252754_() + 2, addProfession.getY() + 2, 0);
        // Each profession appears by display name with its id in parentheses.
        assertTrue(host.render(0, 0).texts.containsAll(
                Set.of("Mage  (mage)", "Ranger  (ranger)", "Warrior  (warrior)")));
    }
}
