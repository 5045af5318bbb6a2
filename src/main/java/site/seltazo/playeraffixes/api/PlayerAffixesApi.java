package site.seltazo.playeraffixes.api;

import site.seltazo.playeraffixes.talent.TalentTreeManager;

/**
 * Main API class for Player Affixes mod.
 * Provides access to the talent system and related functionality.
 *
 * This API can be used by other mods to interact with Player Affixes.
 */
public class PlayerAffixesApi {

    /**
     * Gets the main talent API instance.
     *
     * @return The talent API
     */
    public static ITalentApi getTalentApi() {
        // Delegates to TalentTreeManager.getInstance(), so every caller gets whatever ITalentApi
        // that method returns.
        return TalentTreeManager.getInstance();
    }

}
