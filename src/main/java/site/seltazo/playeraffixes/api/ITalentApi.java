package site.seltazo.playeraffixes.api;

import java.util.Collection;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import site.seltazo.playeraffixes.talent.TalentNode;

/**
 * Main API interface for accessing the talent system.
 */
public interface ITalentApi {

    /**
     * Gets talent data for a player.
     *
     * @param player The player
     * @return Player talent data
     */
    IPlayerTalentData getTalentData(Player player);

    /**
     * Gets a talent node by ID.
     *
     * @param talentId The talent ID
     * @return Talent node
     */
    TalentNode getTalent(String talentId);

    /**
     * Gets all registered talents.
     *
     * @return Collection of all talents
     */
    Collection<TalentNode> getAllTalents();

    /**
     * Unlocks a talent for a player.
     *
     * @param player The player
     * @param talentId The talent ID
     */
    void unlockTalent(ServerPlayer player, String talentId);

    /**
     * Resets all talents for a player.
     *
     * @param player The player
     */
    void resetTalents(ServerPlayer player);

    /**
     * Registers a custom affix handler.
     *
     * @param affixId The affix ID
     * @param handler The affix handler
     */
    void registerAffixHandler(String affixId, IAffixHandler handler);

}
