/*
 * Raises a player's outgoing damage on each counted hit and, on the seventh, also applies a burst
 * factor and starts a cooldown; per-player hit counts and cooldown deadlines persist across calls
 * in two UUID-keyed maps.
 */
package site.seltazo.playeraffixes.talent.affix;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

import site.seltazo.playeraffixes.api.IAffixHandler;
import site.seltazo.playeraffixes.talent.TalentNode;

public class DivinityAffixHandler implements IAffixHandler {

    private final Map<UUID, Integer> hitCounts = new HashMap<>();
    private final Map<UUID, Long> cooldowns = new HashMap<>();

    @Override
    public void onLivingHurt(LivingHurtEvent event, ServerPlayer player, TalentNode.AffixData affixData, boolean isAttacker) {
        if (!isAttacker) return;

        UUID uuid = player.m_20148_();
        long currentTime = System.currentTimeMillis();

        // 读取动态参数
        double damageMultiplier = affixData.getParam("t", 1.2);
        double burstMultiplier = affixData.getParam("h", 2.0);
        // Seconds become milliseconds, so the default 10.0 gives 10000.
        long cooldownMillis = (long) (affixData.getParam("s", 10.0) * 1000L);

        // While cooling down, damage is left unchanged and hits are not counted.
        if (cooldowns.containsKey(uuid) && currentTime < cooldowns.get(uuid)) {
            return;
        }

        int count = hitCounts.getOrDefault(uuid, 0) + 1;
        float damage = event.getAmount();
        // With defaults, 10 damage becomes 10 × 1.2 × 2.0 = 24.
        if (count >= 7) {
            event.setAmount((float)(damage * damageMultiplier * burstMultiplier));
            // Resetting restarts the seven-hit cycle after the cooldown.
            hitCounts.put(uuid, 0);
            cooldowns.put(uuid, currentTime + cooldownMillis);
            player.m_213846_(Component.m_237113_("§6§l神化爆发!§r 造成了巨额伤害并进入冷却。"));
        } else {
            event.setAmount((float)(damage * damageMultiplier));
            hitCounts.put(uuid, count);
        }
    }
}
