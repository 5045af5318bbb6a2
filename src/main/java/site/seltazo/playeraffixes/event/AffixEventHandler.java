/*
 * Applies talent affixes on the server by reacting to death, hurt, tick, respawn, logout and
 * talent-reset events for server players. Built-in affixes are handled inline, and each one reads
 * its parameters from the player's AffixData with a default. The death, hurt, tick and respawn
 * events then pass the affix data of the player's unlocked talents to registered IAffixHandlers
 * through triggerCustomHandlers. Time cooldowns live in the in-memory AFFIX_COOLDOWNS map as
 * wall-clock end times. Last-stand state lives in the capability's persistent tag: onLivingHurt
 * sets it, onPlayerTick counts it down and kills at the end, and death, respawn, logout and reset
 * clear it.
 */
package site.seltazo.playeraffixes.event;

import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import site.seltazo.playeraffixes.api.IAffixHandler;
import site.seltazo.playeraffixes.talent.AffixRegistry;
import site.seltazo.playeraffixes.talent.PlayerTalentCapability;
import site.seltazo.playeraffixes.talent.TalentEffectHandler;
import site.seltazo.playeraffixes.talent.TalentNode;
import site.seltazo.playeraffixes.talent.TalentTreeManager;

public class AffixEventHandler {

    // 存储玩家词条冷却时间的 Map
    // 结构：UUID(Player) -> Map<String(AffixId), Long(EndTime)>
    // 仅服务端使用，无需同步
    private static final java.util.Map<java.util.UUID, java.util.Map<String, Long>> AFFIX_COOLDOWNS = new java.util.HashMap<>();

    /**
     * Returns false when the player has no map or no entry for the affix; otherwise it compares
     * the stored end time with the current wall-clock time. Expired entries stay in the map and
     * simply stop matching.
     */
    private static boolean isOnCooldown(java.util.UUID uuid, String affixId) {
        if (!AFFIX_COOLDOWNS.containsKey(uuid)) {
            return false;
        }
        java.util.Map<String, Long> playerCooldowns = AFFIX_COOLDOWNS.get(uuid);
        return playerCooldowns.containsKey(affixId) && System.currentTimeMillis() < playerCooldowns.get(affixId);
    }

    /**
     * Stores now plus durationMs and replaces any earlier end time. Durations are wall-clock
     * milliseconds, not ticks: the peak_form default of 600000 means ten minutes.
     */
    private static void setCooldown(java.util.UUID uuid, String affixId, long durationMs) {
        AFFIX_COOLDOWNS.computeIfAbsent(uuid, k -> new java.util.HashMap<>())
                .put(affixId, System.currentTimeMillis() + durationMs);
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // 处理 "explode_on_death" (爆炸死亡)
            TalentNode.AffixData explodeData = TalentEffectHandler.getAffixData(player, "explode_on_death");
            if (explodeData != null) {
                Level level = player.m_9236_();
                if (!level.f_46443_) {
                    // Falls back to a radius of 4.0 when the affix data has no radius parameter.
                    float radius = (float) explodeData.getParam("radius", 4.0);
                    // 触发爆炸 (Level.ExplosionInteraction.MOB 是否破坏方块受 mobGriefing 规则控制)
                    level.m_254849_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), radius, Level.ExplosionInteraction.MOB);
                }
            }

            // 死亡时清理绝地反击计时器
            PlayerTalentCapability.get(player).ifPresent(cap -> {
                CompoundTag data = cap.getPersistentData();
                // Removing the countdown here stops onPlayerTick from counting down, and later
                // killing, a player who has already died.
                data.m_128473_("last_stand_timer");
            });

            // 处理 "heart_mirror" (心之镜) 的状态重置
            java.util.Map<String, Long> playerCooldowns = AFFIX_COOLDOWNS.get(player.m_20148_());
            if (playerCooldowns != null) {
                // Dropping the heart_mirror end time makes the shield available again without
                // waiting out its cooldown.
                playerCooldowns.remove("heart_mirror");
            }

            // Custom handlers run after the built-in death effects.
            triggerCustomHandlers(player, (handler, data) -> handler.onLivingDeath(event, player, data));
        }
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // 1. 受到伤害时的处理（防御类词条）
        if (event.getEntity() instanceof ServerPlayer player) {
            // Without the capability, none of the built-in defensive affixes below run.
            PlayerTalentCapability.get(player).ifPresent(cap -> {
                CompoundTag data = cap.getPersistentData();

                // 处理 "last_stand" (绝地反击)
                // 状态：正在倒数计时
                if (data.m_128451_("last_stand_timer") > 0) {
                    // 倒计时期间，只有带该伤害标签的伤害能穿透，其余伤害一律取消
                    if (!event.getSource().m_269533_(DamageTypeTags.f_268738_)) {
                        // The return only leaves this lambda. The remaining built-in checks are
                        // skipped for this hit, but the defensive custom handlers after the lambda
                        // still run on the cancelled event.
                        event.setCanceled(true);
                        return;
                    }
                    // 穿透伤害结束倒计时
                    data.m_128473_("last_stand_timer");
                }

                // 战斗勇气：受伤时获得速度效果
                if (TalentEffectHandler.hasAffix(player, "courage_in_battle")) {
                    // Applied on every hit that gets past the countdown check and before any
                    // lethal check, so the player gets it even when a lethal affix then cancels
                    // the hit.
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 200, 0));
                }

                // 如果这一击致死
                if (player.m_21223_() - event.getAmount() <= 0) {
                    // The lethal affixes below are tried in a fixed order: peak_form,
                    // healing_aura, nigerundayo, last_stand. The first one that is present and off
                    // cooldown (or unused, for last_stand) cancels the hit and returns, so a later
                    // one is used only when the earlier ones are missing or cooling down.
                    java.util.UUID uuid = player.m_20148_();

                    // --- 1. 神明降临 (Peak Form) (致命) ---
                    TalentNode.AffixData peakFormData = TalentEffectHandler.getAffixData(player, "peak_form");
                    if (peakFormData != null && !isOnCooldown(uuid, "peak_form")) {
                        event.setCanceled(true);
                        double healthRatio = peakFormData.getParam("health_ratio", 0.5);
                        // Health becomes a share of max health; for example, max 20 with the
                        // default ratio 0.5 gives 10.
                        player.m_21153_((float) (player.m_21233_() * healthRatio));

                        // The double parameters are cast to int, so fractional values are
                        // truncated.
                        int duration = (int) peakFormData.getParam("duration", 1200.0);
                        int amplifier = (int) peakFormData.getParam("amplifier", 1.0);
                        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, duration, amplifier));

                        // The cooldown parameter is in milliseconds because it goes straight to
                        // setCooldown.
                        long cooldown = (long) peakFormData.getParam("cooldown", 600000.0);
                        setCooldown(uuid, "peak_form", cooldown);

                        sendActivationMessage(player, "peak_form");
                        return;
                    }

                    // --- 2. 愈战愈勇 (Healing Aura) (致命) ---
                    TalentNode.AffixData healingAuraData = TalentEffectHandler.getAffixData(player, "healing_aura");
                    if (healingAuraData != null && !isOnCooldown(uuid, "healing_aura")) {
                        event.setCanceled(true);
                        // Leaves the player at 1 health instead of restoring a share of max
                        // health.
                        player.m_21153_(1.0F);

                        int duration = (int) healingAuraData.getParam("duration", 200.0);
                        int amplifier = (int) healingAuraData.getParam("amplifier", 1.0);
                        player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, duration, amplifier));

                        double radius = healingAuraData.getParam("radius", 8.0);
                        float healAmount = (float) healingAuraData.getParam("heal_amount", 10.0);

                        net.minecraft.world.phys.AABB area = player.m_20191_().m_82400_(radius);
                        // Each ServerPlayer returned for the player's bounding box, grown by
                        // radius, receives heal_amount.
                        List<ServerPlayer> nearbyPlayers = player.m_9236_().m_45976_(ServerPlayer.class, area);
                        for (ServerPlayer p : nearbyPlayers) {
                            p.m_5634_(healAmount);
                        }

                        long cooldown = (long) healingAuraData.getParam("cooldown", 300000.0);
                        setCooldown(uuid, "healing_aura", cooldown);

                        sendActivationMessage(player, "healing_aura");
                        return;
                    }

                    // --- 3. ni ger un da yo (致命) ---
                    TalentNode.AffixData nigerundayoData = TalentEffectHandler.getAffixData(player, "nigerundayo");
                    if (nigerundayoData != null && !isOnCooldown(uuid, "nigerundayo")) {
                        event.setCanceled(true);
                        player.m_21153_(1.0F);

                        int speedDuration = (int) nigerundayoData.getParam("speed_duration", 200.0);
                        int speedAmplifier = (int) nigerundayoData.getParam("speed_amplifier", 2.0);

                        player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, speedDuration, speedAmplifier));

                        double radius = nigerundayoData.getParam("radius", 8.0);
                        int stunDuration = (int) nigerundayoData.getParam("stun_duration", 100.0);

                        net.minecraft.world.phys.AABB area = player.m_20191_().m_82400_(radius);
                        // The filter drops every Player, so only non-player living entities
                        // receive the two effects.
                        List<LivingEntity> nearbyEntities = player.m_9236_().m_6443_(LivingEntity.class, area, e -> !(e instanceof Player));
                        for (LivingEntity e : nearbyEntities) {
                            e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, stunDuration, 9)); // 减速 10级
                            // (byte) 200 wraps to -56, so this effect is applied with amplifier
                            // -56.
                            e.m_7292_(new MobEffectInstance(MobEffects.f_19603_, stunDuration, (byte) 200)); // 负等级跳跃提升 (阻止跳跃)
                        }

                        long cooldown = (long) nigerundayoData.getParam("cooldown", 600000.0);
                        setCooldown(uuid, "nigerundayo", cooldown);

                        sendActivationMessage(player, "nigerundayo");
                        return;
                    }

                    // --- 4. 绝地反击 (Last Stand) (致命) ---
                    // 条件：【未使用过】
                    TalentNode.AffixData lastStandData = TalentEffectHandler.getAffixData(player, "last_stand");
                    // Gated by the used_last_stand flag rather than a cooldown, so it fires once
                    // until a respawn or a talent reset clears the flag.
                    if (lastStandData != null && !data.m_128471_("used_last_stand")) {
                        event.setCanceled(true);
                        player.m_21153_(1.0F); // 锁血1

                        // 开启倒数计时
                        int duration = (int) lastStandData.getParam("duration", 60.0);
                        // Starts the countdown that onPlayerTick decrements and that the damage
                        // check above reads; the default of 60 ticks is about three seconds at 20
                        // ticks per second.
                        data.m_128405_("last_stand_timer", duration);
                        data.m_128379_("used_last_stand", true);

                        sendActivationMessage(player, "last_stand");
                        return;
                    }
                }

                // --- 5. 英勇 (Berserk) (非致命 - 残血触发) ---
                TalentNode.AffixData berserkData = TalentEffectHandler.getAffixData(player, "berserk");
                // Reached on non-lethal hits and on lethal hits where no lethal affix fired. It
                // triggers when predicted health drops below the threshold share of max health:
                // health 8, damage 3 and max 20 give 0.25, which is under the default 0.30.
                if (berserkData != null && !isOnCooldown(player.m_20148_(), "berserk")) {
                    float healthThreshold = (float) berserkData.getParam("health_threshold", 0.30);
                    // 预测伤害后是否进入虚弱状态
                    float healthPercent = (player.m_21223_() - event.getAmount()) / player.m_21233_();

                    if (healthPercent < healthThreshold) {
                        int duration = (int) berserkData.getParam("duration", 1200.0);
                        // The amplifier parameters default to 0, which is the first effect level.
                        player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, duration, (int)berserkData.getParam("strength_amplifier", 0.0)));
                        player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, duration, (int)berserkData.getParam("speed_amplifier", 0.0)));
                        player.m_7292_(new MobEffectInstance(MobEffects.f_19598_, duration, (int)berserkData.getParam("haste_amplifier", 0.0)));

                        long cooldown = (long) berserkData.getParam("cooldown", 300000.0);
                        setCooldown(player.m_20148_(), "berserk", cooldown);

                        sendActivationMessage(player, "berserk");
                    }
                }
            });

            // 触发防御类自定义 Handler
            triggerCustomHandlers(player, (handler, data) -> handler.onLivingHurt(event, player, data, false));
        }

        // 2. 造成伤害时的处理（攻击类词条）
        if (event.getSource().m_7639_() instanceof ServerPlayer attacker) {
            // 触发攻击类自定义 Handler
            triggerCustomHandlers(attacker, (handler, data) -> handler.onLivingHurt(event, attacker, data, true));
        }
    }

    private static void sendActivationMessage(ServerPlayer player, String affixKey) {
        // The key is built from the affix id; for example, peak_form gives
        // message.playeraffixes.peak_form_activated, shown in gold.
        net.minecraft.network.chat.Component msg = net.minecraft.network.chat.Component.m_237115_("message.playeraffixes." + affixKey + "_activated")
                .m_130938_(style -> style.m_131140_(net.minecraft.ChatFormatting.GOLD).m_131136_(true));
        player.m_213846_(msg);
    }

    @SubscribeEvent
    public static void onPlayerTick(net.minecraftforge.event.TickEvent.PlayerTickEvent event) {
        // Limiting this to the END phase and to server players makes it run once per tick for each
        // server player.
        if (event.phase == net.minecraftforge.event.TickEvent.Phase.END && event.player instanceof ServerPlayer player) {
            java.util.UUID uuid = player.m_20148_();

            PlayerTalentCapability.get(player).ifPresent(cap -> {
                CompoundTag data = cap.getPersistentData();

                // 1. 处理绝地反击 (Last Stand) 倒数
                if (data.m_128441_("last_stand_timer")) {
                    // timeLeft holds the value from before this tick's decrement. With duration 60
                    // the stored value falls 60, 59 and so on; on the tick it reads 1 it is set to
                    // 0, and the check below then removes it and kills the player. A stored 0 is
                    // left in place, and a negative value is removed.
                    int timeLeft = data.m_128451_("last_stand_timer");
                    if (timeLeft > 0) {
                        data.m_128405_("last_stand_timer", timeLeft - 1);
                    } else if (timeLeft == 0 && data.m_128471_("used_last_stand") && player.m_21223_() <= 1.1f) {
                        // 已用过绝地反击且仍以残血存活，无需处理
                    } else if (timeLeft < 0) {
                        // 清除异常计时
                        data.m_128473_("last_stand_timer");
                    }

                    // 处死时间到
                    if (timeLeft == 1) {
                        // 倒数归零，玩家立即死亡
                        data.m_128473_("last_stand_timer");
                        // The timer is removed before the damage, so the countdown check in
                        // onLivingHurt does not cancel this hit.
                        player.m_6469_(player.m_269291_().m_269341_(), Float.MAX_VALUE);
                    }
                }
            });

            // 2. 处理心之镜 (Heart Mirror) (周期性护盾)
            TalentNode.AffixData heartMirrorData = TalentEffectHandler.getAffixData(player, "heart_mirror");
            // The shield is applied only when the current value is below amount, and the cooldown
            // starts only then. While the value stays at or above amount, it is checked each tick
            // with no cooldown. For example, amount 10 with 4 present sets it to 10 and blocks it
            // for 600000 ms.
            if (heartMirrorData != null && !isOnCooldown(uuid, "heart_mirror")) {
                float amount = (float) heartMirrorData.getParam("amount", 10.0);
                if (player.m_6103_() < amount) {
                    player.m_7911_(amount);
                    long cooldown = (long) heartMirrorData.getParam("cooldown", 600000.0);
                    setCooldown(uuid, "heart_mirror", cooldown);
                    sendActivationMessage(player, "heart_mirror");
                }
            }

            // 触发自定义 Handler
            triggerCustomHandlers(player, (handler, data) -> handler.onPlayerTick(event, player, data));
        }
    }

    @SubscribeEvent
    public static void onPlayerRespawn(net.minecraftforge.event.entity.player.PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // 重置绝地反击状态
            PlayerTalentCapability.get(player).ifPresent(cap -> {
                // Clearing both keys makes last_stand usable again after each respawn.
                cap.getPersistentData().m_128473_("used_last_stand");
                cap.getPersistentData().m_128473_("last_stand_timer");
            });

            // 触发自定义 Handler
            triggerCustomHandlers(player, (handler, data) -> handler.onPlayerRespawn(event, player, data));
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // 处理绝地反击 (Last Stand) 下线惩罚
            PlayerTalentCapability.get(player).ifPresent(cap -> {
                CompoundTag data = cap.getPersistentData();
                // Logging out during the countdown kills the player before they leave, so logging
                // out does not escape it.
                if (data.m_128451_("last_stand_timer") > 0) {
                    data.m_128473_("last_stand_timer");
                    player.m_6469_(player.m_269291_().m_269341_(), Float.MAX_VALUE);
                }
            });
        }
    }

    @SubscribeEvent
    public static void onTalentReset(site.seltazo.playeraffixes.api.event.TalentResetEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PlayerTalentCapability.get(player).ifPresent(cap -> {
                // A talent reset clears the same last_stand state that a respawn does.
                cap.getPersistentData().m_128473_("used_last_stand");
                cap.getPersistentData().m_128473_("last_stand_timer");
            });
        }
    }

    /**
     * Walks the unlocked talents, skips ids the manager no longer knows and affixes with no
     * registered handler, and calls action once for each remaining affix. If several unlocked
     * talents carry the same affix id, its handler is called once for each, with that talent's
     * AffixData.
     */
    private static void triggerCustomHandlers(ServerPlayer player, BiConsumer<IAffixHandler, TalentNode.AffixData> action) {
        PlayerTalentCapability.get(player).ifPresent(cap -> {
            for (String talentId : cap.getUnlockedTalents()) {
                TalentNode node = TalentTreeManager.getInstance().getTalent(talentId);
                if (node != null) {
                    for (TalentNode.AffixData affixData : node.getAffixes()) {
                        IAffixHandler handler = AffixRegistry.getHandler(affixData.getId());
                        if (handler != null) {
                            action.accept(handler, affixData);
                        }
                    }
                }
            }
        });
    }
}
