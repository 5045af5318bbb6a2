package site.seltazo.playeraffixes.api;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

import site.seltazo.playeraffixes.talent.TalentNode;

/**
 * Interface for affix and spell handlers.
 * Implement this interface to add custom affix behavior.
 */
public interface IAffixHandler {

    /**
     * Called when a player with this affix is involved in a hurt event.
     *
     * @param event The hurt event
     * @param player The player with the affix
     * @param affixData The affix data
     * @param isAttacker True if the player is dealing the damage, false if taking it
     */
    default void onLivingHurt(LivingHurtEvent event, ServerPlayer player, TalentNode.AffixData affixData, boolean isAttacker) {
    }

    /**
     * Called when a player with this affix dies.
     *
     * @param event The death event
     * @param player The player who died
     * @param affixData The affix data
     */
    default void onLivingDeath(LivingDeathEvent event, ServerPlayer player, TalentNode.AffixData affixData) {
    }

    /**
     * Called each tick for a player with this affix.
     *
     * @param event The tick event
     * @param player The player
     * @param affixData The affix data
     */
    default void onPlayerTick(TickEvent.PlayerTickEvent event, ServerPlayer player, TalentNode.AffixData affixData) {
    }

    /**
     * Called when a player respawns.
     *
     * @param event The respawn event
     * @param player The player
     * @param affixData The affix data
     */
    default void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event, ServerPlayer player, TalentNode.AffixData affixData) {
    }

}
