/*
 * Checks each built-in affix against one booted game in which every talent carries a single affix
 * with its params, unlocked for Dev through the /talent command. Before each test the player is
 * respawned and reset, so each test starts with no talents. Tests then hurt the player or nearby
 * zombies and read health, effects, chat and explosions, or advance the game with host.tick.
 * Cooldowns are in milliseconds, so some tests sleep real time to wait them out, while durations
 * count ticks.
 */
package site.seltazo.playeraffixes.affix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import site.seltazo.playeraffixes.TestGame;
import site.seltazo.playeraffixes.api.IAffixHandler;
import site.seltazo.playeraffixes.api.PlayerAffixesApi;
import site.seltazo.playeraffixes.talent.TalentNode;
import stubhost.Host;

class AffixTest {
    @TempDir
    static Path gameDir;
    static Host host;

    @BeforeAll
    static void boot() {
        // An affix is written either as an object with id and params or, as with courage_in_battle
        // and test_custom, as a bare id string. test_custom is the id that
        // customHandlerRegisteredThroughTheApiIsCalled registers its own handler under.
        host = TestGame.start(gameDir, Map.of("affixes", """
                {"talents": [
                  {"id": "explode", "affixes": [{"id": "explode_on_death", "params": {"radius": 3}}]},
                  {"id": "last_stand", "affixes": [{"id": "last_stand", "params": {"duration": 5}}]},
                  {"id": "peak", "affixes": [{"id": "peak_form",
                    "params": {"health_ratio": 0.5, "duration": 40, "amplifier": 2, "cooldown": 2000}}]},
                  {"id": "aura", "affixes": [{"id": "healing_aura",
                    "params": {"radius": 4, "heal_amount": 6, "duration": 30, "amplifier": 1, "cooldown": 60000}}]},
                  {"id": "run", "affixes": [{"id": "nigerundayo", "params": {"radius": 4, "speed_duration": 30,
                    "speed_amplifier": 2, "stun_duration": 10, "cooldown": 60000}}]},
                  {"id": "berserk", "affixes": [{"id": "berserk", "params": {"health_threshold": 0.5, "duration": 50,
                    "strength_amplifier": 1, "speed_amplifier": 2, "haste_amplifier": 3, "cooldown": 60000}}]},
                  {"id": "mirror", "affixes": [{"id": "heart_mirror", "params": {"amount": 6, "cooldown": 2000}}]},
                  {"id": "courage", "affixes": ["courage_in_battle"]},
                  {"id": "divine", "affixes": [{"id": "divinity", "params": {"t": 1.5, "h": 2, "s": 1}}]},
                  {"id": "custom", "affixes": ["test_custom"]}
                ]}"""), "playeraffixes");
        host.join("Dev", 4);
    }

    /** Each test starts as a freshly respawned player without talents. */
    @BeforeEach
    void freshPlayer() {
        // Respawning first gives a fresh player, then the reset drops whatever the previous test
        // unlocked.
        host.server.m_6846_().respawn(host.player());
        host.command("/talent reset Dev");
    }

    /**
     * Returns host.player() after the command, since a respawn replaces the player object and
     * callers need the current one.
     */
    private static ServerPlayer unlock(String talent) {
        host.command("/talent unlock Dev playeraffixes:" + talent);
        return host.player();
    }

    /**
     * Uses a damage source that last stand holds against; the last-stand tests call a different
     * source directly for damage that bypasses the hold.
     */
    private static void hurt(LivingEntity entity, float amount) {
        entity.m_6469_(entity.m_269291_().m_269264_(), amount);
    }

    /**
     * Places the zombie dx blocks along x at the player's height and z, so its distance to the
     * player is exactly dx.
     */
    private static Zombie zombieAt(ServerPlayer player, double dx) {
        Zombie zombie = new Zombie(player.m_9236_());
        zombie.m_6034_(player.m_20185_() + dx, player.m_20186_(), player.m_20189_());
        player.m_9236_().m_7967_(zombie);
        return zombie;
    }

    /**
     * Compares the remaining duration in ticks, so it has to run before any tick counts the effect
     * down.
     */
    private static void assertEffect(LivingEntity entity, MobEffect effect, int duration) {
        assertEquals(duration, entity.m_21124_(effect).m_19557_());
    }

    @Test
    void explodeOnDeathBlastsTheSurroundingsWithItsRadius() {
        ServerPlayer player = unlock("explode");
        // The newest entry in the level's explosion record must report the radius 3 from the
        // params.
        hurt(player, 100);
        assertTrue(player.m_21224_());
        assertTrue(player.m_9236_().explosions.get(player.m_9236_().explosions.size() - 1).endsWith("radius 3.0 (MOB)"));
    }

    @Test
    void lastStandHoldsAtOneHealthAgainstAllButBypassDamageWhichEndsTheCountdownThatWouldKill() {
        ServerPlayer player = unlock("last_stand");
        // 30 damage would kill. Last stand holds at 1 and starts a countdown of duration 5 ticks.
        hurt(player, 30);
        assertEquals(1, player.m_21223_());
        assertTrue(player.chat.contains("Last Stand activated! Survive the countdown..."));
        // Further ordinary damage during the countdown is absorbed: after 4 ticks health is still
        // 1, and the fifth tick kills.
        hurt(player, 5);
        host.tick(4);
        assertEquals(1, player.m_21223_());
        host.tick(1);
        assertTrue(player.m_21224_());

        // On a fresh life the hold triggers again. The 0.5 from the bypassing source then takes 1
        // to 0.5, and the player is still alive after 5 ticks.
        player = host.server.m_6846_().respawn(player);
        hurt(player, 30);
        player.m_6469_(player.m_269291_().m_269341_(), 0.5f);
        host.tick(5);
        assertEquals(0.5f, player.m_21223_());
    }

    @Test
    void lastStandIsReArmedByRespawnAndByTalentResetWhichAlsoStopsTheCountdown() {
        ServerPlayer player = unlock("last_stand");
        hurt(player, 30);
        // Kills through the bypassing source during the countdown; the respawned player must be
        // held at 1 again.
        player.m_6469_(player.m_269291_().m_269341_(), Float.MAX_VALUE);
        player = host.server.m_6846_().respawn(player);
        hurt(player, 30);
        assertEquals(1, player.m_21223_());
        host.tick(3);
        // A reset three ticks into the countdown stops it. After re-unlocking and waiting 5 more
        // ticks the player is alive and is held at 1 again.
        host.command("/talent reset Dev");
        unlock("last_stand");
        host.tick(5);
        hurt(player, 30);
        assertEquals(1, player.m_21223_());
    }

    @Test
    void loggingOutDuringTheLastStandCountdownKills() {
        ServerPlayer player = unlock("last_stand");
        hurt(player, 30);
        // Logging out mid-countdown kills the old player object, and the player logged back in is
        // dead as well.
        host.server.m_6846_().logout(player);
        ServerPlayer relogged = host.server.m_6846_().login("Dev", host.client);
        assertTrue(player.m_21224_());
        assertTrue(relogged.m_21224_());
    }

    @Test
    void peakFormRestoresHealthWithResistanceThenWaitsForItsCooldown() throws InterruptedException {
        ServerPlayer player = unlock("peak");
        // With health_ratio 0.5 the save restores 10, half of 20, and the effect lasts the
        // configured 40 ticks.
        hurt(player, 30);
        assertEquals(10, player.m_21223_());
        assertEffect(player, MobEffects.f_19606_, 40);
        // A second lethal hit inside the 2000 ms cooldown is not saved.
        hurt(player, 30);
        assertTrue(player.m_21224_());

        player = host.server.m_6846_().respawn(player);
        // The cooldown outlasts death and respawn, so the test waits the full 2000 ms of real time
        // before peak form saves again.
        Thread.sleep(2000);
        hurt(player, 30);
        assertEquals(10, player.m_21223_());
    }

    @Test
    void healingAuraSavesThePlayerAndHealsThePlayersAround() {
        // Two extra players log in without a client. Far is moved 20 blocks away, outside radius
        // 4, and both are hurt to 10 before Dev's save.
        ServerPlayer friend = host.server.m_6846_().login("Friend", null);
        ServerPlayer farAway = host.server.m_6846_().login("Far", null);
        farAway.m_6034_(20, 0, 0);
        hurt(friend, 10);
        hurt(farAway, 10);
        ServerPlayer player = unlock("aura");
        hurt(player, 30);
        // Dev ends at 7, and the nearby friend gains heal_amount 6 to reach 16, while Far stays at
        // 10.
        assertEquals(7, player.m_21223_());
        assertEffect(player, MobEffects.f_19605_, 30);
        assertEquals(List.of(16f, 10f), List.of(friend.m_21223_(), farAway.m_21223_()));
        hurt(player, 30);
        assertTrue(player.m_21224_());
        // Logs both extra players out so later tests see only Dev.
        host.server.m_6846_().logout(friend);
        host.server.m_6846_().logout(farAway);
    }

    @Test
    void nigerundayoSpeedsThePlayerAndStunsNearbyMobsForItsDuration() {
        ServerPlayer player = unlock("run");
        // Zombies at 2 and 10 blocks lie on either side of radius 4, so only the near one is
        // stunned.
        Zombie near = zombieAt(player, 2);
        Zombie far = zombieAt(player, 10);
        hurt(player, 30);
        assertEquals(1, player.m_21223_());
        assertEffect(player, MobEffects.f_19596_, 30);
        assertEffect(near, MobEffects.f_19597_, 10);
        assertEffect(near, MobEffects.f_19603_, 10);
        assertNull(far.m_21124_(MobEffects.f_19597_));
        // Ten ticks, the stun_duration, are enough for the near zombie's effect to run out.
        host.tick(10);
        assertNull(near.m_21124_(MobEffects.f_19597_));
    }

    @Test
    void berserkEmpowersOnlyOnceHealthDropsUnderItsThreshold() {
        ServerPlayer player = unlock("berserk");
        // 5 damage leaves 15, above health_threshold 0.5 × 20 = 10, so nothing triggers. Another 6
        // brings it to 9, below the threshold, and all three effects get duration 50.
        hurt(player, 5);
        assertNull(player.m_21124_(MobEffects.f_19600_));
        hurt(player, 6);
        assertEffect(player, MobEffects.f_19600_, 50);
        assertEffect(player, MobEffects.f_19596_, 50);
        assertEffect(player, MobEffects.f_19598_, 50);
    }

    @Test
    void heartMirrorShieldsThenRefillsOnlyAfterItsCooldown() throws InterruptedException {
        ServerPlayer player = unlock("mirror");
        host.tick(1);
        // One tick after the unlock the mirror gives a shield of amount 6. A 4-damage hit uses 4
        // of it and leaves health at 20.
        assertEquals(6, player.m_6103_());
        hurt(player, 4);
        assertEquals(List.of(2f, 20f), List.of(player.m_6103_(), player.m_21223_()));
        // Within the 2000 ms cooldown the shield stays at 2; after sleeping the cooldown out, the
        // next tick refills it to 6.
        host.tick(1);
        assertEquals(2, player.m_6103_());
        Thread.sleep(2000);
        host.tick(1);
        assertEquals(6, player.m_6103_());
    }

    @Test
    void courageInBattleGivesSpeedWhenHurt() {
        ServerPlayer player = unlock("courage");
        // courage_in_battle is given without params, and the speed still lasts 200 ticks.
        hurt(player, 1);
        assertEffect(player, MobEffects.f_19596_, 200);
    }

    @Test
    void divinityMultipliesHitsAndEverySeventhBurstsThenCoolsDown() throws InterruptedException {
        ServerPlayer player = unlock("divine");
        Zombie zombie = zombieAt(player, 1);
        List<Float> dealt = new ArrayList<>();
        // Nine hits of 1 from the player, with the zombie's health read around each. With t 1.5
        // the first six deal 1.5, the seventh bursts for 3, and the eighth, right after it, deals
        // a plain 1. A one-second sleep before the ninth lets the multiplier return.
        for (int hit = 0; hit < 9; hit++) {
            if (hit == 8) Thread.sleep(1000);
            float before = zombie.m_21223_();
            zombie.m_6469_(player.m_269291_().m_269075_(player), 1);
            dealt.add(before - zombie.m_21223_());
        }
        assertEquals(List.of(1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 3f, 1f, 1.5f), dealt);
    }

    @Test
    void customHandlerRegisteredThroughTheApiIsCalled() {
        List<String> calls = new ArrayList<>();
        // Registers the handler before the unlock. Each of its four callbacks appends to calls, so
        // the list records the order of calls.
        PlayerAffixesApi.getTalentApi().registerAffixHandler("test_custom", new IAffixHandler() {
            public void onLivingHurt(LivingHurtEvent e, ServerPlayer p, TalentNode.AffixData d, boolean attacker) {
                calls.add("hurt " + attacker);
            }

            public void onLivingDeath(LivingDeathEvent e, ServerPlayer p, TalentNode.AffixData d) {
                calls.add("death");
            }

            public void onPlayerTick(TickEvent.PlayerTickEvent e, ServerPlayer p, TalentNode.AffixData d) {
                calls.add("tick");
            }

            public void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent e, ServerPlayer p, TalentNode.AffixData d) {
                calls.add("respawn");
            }
        });
        ServerPlayer player = unlock("custom");
        hurt(player, 1);
        zombieAt(player, 1).m_6469_(player.m_269291_().m_269075_(player), 1);
        host.tick(1);
        hurt(player, 100);
        host.server.m_6846_().respawn(player);
        // The player's own hurt arrives with attacker false and the hit on the zombie with true.
        // The lethal hit is reported as hurt before death, and respawn comes last.
        assertEquals(List.of("hurt false", "hurt true", "tick", "hurt false", "death", "respawn"), calls);
    }
}
