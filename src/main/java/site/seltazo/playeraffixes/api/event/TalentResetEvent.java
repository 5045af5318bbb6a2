package site.seltazo.playeraffixes.api.event;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;

/**
 * Fired when a player's talents are being reset.
 */
public class TalentResetEvent extends TalentEvent {

    public TalentResetEvent(Player player) {
        super(player);
    }

    /**
     * Fired before the player's talents are reset.
     * This event is cancelable.
     */
    @Cancelable
    public static class Pre extends TalentResetEvent {

        public Pre(Player player) {
            super(player);
        }

    }

    /**
     * Fired after the player's talents have been reset.
     */
    public static class Post extends TalentResetEvent {

        public Post(Player player) {
            super(player);
        }

    }

}
