package site.seltazo.playeraffixes.api.event;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;

/**
 * Fired when a player unlocks a talent.
 */
public class TalentUnlockEvent extends TalentEvent {

    /**
     * Set once in the constructor; Pre and Post carry the same id.
     */
    private final String talentId;

    public TalentUnlockEvent(Player player, String talentId) {
        super(player);
        this.talentId = talentId;
    }

    public String getTalentId() {
        return talentId;
    }

    /**
     * Fired before a talent is unlocked.
     * This event is cancelable.
     */
    @Cancelable
    public static class Pre extends TalentUnlockEvent {

        public Pre(Player player, String talentId) {
            super(player, talentId);
        }

    }

    /**
     * Fired after a talent is unlocked.
     */
    public static class Post extends TalentUnlockEvent {

        public Post(Player player, String talentId) {
            super(player, talentId);
        }

    }

}
