/*
 * Boots one game with four talents that add a max-health modifier of each operation or keep a mob
 * effect up, joins Dev, and resets talents before every test. Tests unlock through the /talent
 * command, then log out and back in, respawn or change dimension, and check that both the unlocked
 * set and the effects come back. The dimension tests also clear the player's talent capability
 * directly, so any restore must come from the persistent backup named in the log line.
 */
package site.seltazo.playeraffixes.affix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import site.seltazo.playeraffixes.TestGame;
import site.seltazo.playeraffixes.api.PlayerAffixesApi;
import site.seltazo.playeraffixes.talent.PlayerTalentCapability;
import site.seltazo.playeraffixes.talent.PlayerTalentData;
import stubhost.Host;

/** Talent effects (modifiers, mob effects) and talent data across relog, respawn and dimension changes. */
class LifecycleTest {
    /**
     * Qualified id of the talent that adds 4 max health. Most tests use it because its effect
     * reads plainly as 24 max health.
     */
    private static final String ADD = "playeraffixes:add";
    @TempDir
    static Path gameDir;
    static Host host;

    @BeforeAll
    static void boot() {
        host = TestGame.start(gameDir, Map.of("effects", """
                {"talents": [
                  {"id": "add", "attributeModifiers": [{"attribute": "minecraft:generic.max_health", "amount": 4}]},
                  {"id": "base", "attributeModifiers": [
                    {"attribute": "minecraft:generic.max_health", "amount": 0.5, "operation": "multiply_base"}]},
                  {"id": "total", "attributeModifiers": [
                    {"attribute": "minecraft:generic.max_health", "amount": 0.5, "operation": "multiply_total"}]},
                  {"id": "vision", "effects": [{"effect": "minecraft:night_vision", "amplifier": 1}]}
                ]}"""), "playeraffixes");
        host.join("Dev", 4);
    }

    @BeforeEach
    void noTalents() {
        host.command("/talent reset Dev");
    }

    private static void unlock(String talent) {
        host.command("/talent unlock Dev " + talent);
    }

    private static Set<String> talents(ServerPlayer player) {
        return PlayerAffixesApi.getTalentApi().getTalentData(player).getUnlockedTalents();
    }

    /**
     * Clears the capability's data directly rather than through /talent reset, so this is a loss
     * that the mod did not cause itself.
     */
    private static void loseTalentData(ServerPlayer player) {
        PlayerTalentCapability.get(player).ifPresent(PlayerTalentData::reset);
    }

    @Test
    void modifiersOfEachOperationChangeTheAttribute() {
        // Additions apply first and both multiply operations act on results: (20 + 4) × (1 + 0.5)
        // × (1 + 0.5) = 54.
        unlock(ADD);
        unlock("playeraffixes:base");
        unlock("playeraffixes:total");
        assertEquals(54, host.player().m_21233_());
    }

    @Test
    void mobEffectsAreKeptUpOnlyWhileTheTalentIsHeld() {
        unlock("playeraffixes:vision");
        ServerPlayer player = host.player();
        // After 200 ticks the remaining duration is still above 200, so the effect is refreshed
        // while the talent is held. After the reset it only counts down, by exactly 100 in 100
        // ticks.
        assertTrue(player.m_21124_(MobEffects.f_19611_).m_19557_() > 0);
        host.tick(200);
        int left = player.m_21124_(MobEffects.f_19611_).m_19557_();
        assertTrue(left > 200, "refreshed: " + left);
        host.command("/talent reset Dev");
        host.tick(100);
        assertEquals(left - 100, player.m_21124_(MobEffects.f_19611_).m_19557_());
    }

    @Test
    void relogLoadsTheSavedTalentsAndReappliesTheirEffects() {
        unlock(ADD);
        ServerPlayer before = host.player();
        // Logout and login produce a new player object, so the talents must come from saved data
        // rather than from the old instance.
        host.server.m_6846_().logout(before);
        ServerPlayer after = host.server.m_6846_().login("Dev", host.client);
        assertNotSame(before, after);
        assertEquals(Set.of(ADD), talents(after));
        assertEquals(24, after.m_21233_());
    }

    @Test
    void respawnCopiesTheTalentsToTheNewPlayerAndReappliesTheirEffects() {
        unlock(ADD);
        ServerPlayer old = host.player();
        // The player dies first, so the talents have to be carried from the dead player to the
        // respawned one.
        old.m_6469_(old.m_269291_().m_269264_(), 100);
        ServerPlayer player = host.server.m_6846_().respawn(old);
        assertEquals(Set.of(ADD), talents(player));
        assertEquals(24, player.m_21233_());
    }

    @Test
    void talentDataLostInTransitIsRestoredFromTheBackupOnDimensionChange() {
        unlock(ADD);
        ServerPlayer player = host.player();
        host.server.m_6846_().changeDimension(player, new ResourceLocation("the_nether"));
        // Wiping the data between the two changes means the second change has to restore it; the
        // log line reports the one talent restored.
        loseTalentData(player);
        host.server.m_6846_().changeDimension(player, new ResourceLocation("the_end"));
        assertEquals(Set.of(ADD), talents(player));
        assertEquals(24, player.m_21233_());
        assertTrue(TestGame.output().contains("Restored talent data for Dev from the persistent backup (1 talents)"));
    }

    @Test
    void resetTalentsStayResetAfterADimensionChange() {
        unlock(ADD);
        host.server.m_6846_().changeDimension(host.player(), new ResourceLocation("the_nether"));
        // Reset between two changes, so the overworld arrival must restore nothing: an empty set
        // and max health back at 20.
        host.command("/talent reset Dev");
        host.server.m_6846_().changeDimension(host.player(), new ResourceLocation("overworld"));
        assertEquals(Set.of(), talents(host.player()));
        assertEquals(20, host.player().m_21233_());
    }
}
