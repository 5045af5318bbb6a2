/*
 * Common abstract parent for the mod's talent events, passing the player straight through to
 * PlayerEvent.
 */
package site.seltazo.playeraffixes.api.event;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * Base class for all talent-related events.
 */
public abstract class TalentEvent extends PlayerEvent {

    public TalentEvent(Player player) {
        super(player);
    }

}
