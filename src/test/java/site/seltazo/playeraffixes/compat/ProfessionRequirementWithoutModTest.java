/*
 * Boots the same tree as the profession test with only playeraffixes loaded and checks that all
 * three requirement-bearing talents unlock for a level-0 player, with the modifier unscaled and
 * the level-only requirement shown as met.
 */
package site.seltazo.playeraffixes.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import site.seltazo.playeraffixes.TestGame;
import site.seltazo.playeraffixes.api.PlayerAffixesApi;
import site.seltazo.playeraffixes.networking.ModNetworking;
import site.seltazo.playeraffixes.networking.packet.C2SUnlockTalentPacket;
import stubhost.Host;

/** Without ClassBioArsenal, profession requirements are not checked and nothing scales. */
class ProfessionRequirementWithoutModTest {
    @TempDir
    static Path gameDir;
    static Host host;
    static ServerPlayer dev;

    @BeforeAll
    static void boot() {
        host = TestGame.start(gameDir, Map.of("tree", ProfessionRequirementTest.TREE), "playeraffixes");
        dev = host.join("Dev", 0);
    }

    @Test
    void requirementsAreNotCheckedNorScalingAndTheTooltipShowsThemMet() {
        host.key(75);
        assertTrue(host.render(213, 124).tooltips.get(0).contains("Any profession at level 3 ✓ "));
        for (String id : List.of("warrior_only", "veteran", "either")) {
            // All three packets are sent before one pump delivers them.
            ModNetworking.sendToServer(new C2SUnlockTalentPacket("playeraffixes:" + id));
        }
        host.pump();
        assertEquals(3, PlayerAffixesApi.getTalentApi().getTalentData(dev).getUnlockedTalents().size());
        // 22 = 20 + warrior_only's amount of 2, with no profession scaling.
        assertEquals(22, dev.m_21233_());
    }

}
