package site.seltazo.playeraffixes.api;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;

/**
 * Interface for accessing player talent data.
 */
public interface IPlayerTalentData {

    /**
     * Checks if a talent is unlocked.
     *
     * @param talentId The talent ID
     * @return True if unlocked
     */
    boolean isTalentUnlocked(String talentId);

    /**
     * Gets all unlocked talent IDs.
     *
     * @return Set of unlocked talent IDs
     */
    Set<String> getUnlockedTalents();

    /**
     * Checks if player has a specific affix.
     *
     * @param affixId The affix ID
     * @return True if player has the affix
     */
    boolean hasAffix(String affixId);

    /**
     * Gets the selected starting talent ID.
     *
     * @return Starting talent ID
     */
    String getSelectedStartingTalent();

    /**
     * Checks if player has selected a starting talent.
     *
     * @return True if starting talent is selected
     */
    boolean hasSelectedStartingTalent();

    /**
     * Gets the persistent data compound tag for mods to store custom data.
     *
     * @return CompoundTag for storing custom mod data
     */
    CompoundTag getPersistentData();

}
