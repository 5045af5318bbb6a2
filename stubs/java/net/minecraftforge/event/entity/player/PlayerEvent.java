// Stand-in for Forge's PlayerEvent and the player lifecycle events the mod handles.
package net.minecraftforge.event.entity.player;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingEvent;

public class PlayerEvent extends LivingEvent {
    public PlayerEvent(Player player) {
        super(player);
    }

    @Override
    public Player getEntity() {
        return (Player) super.getEntity();
    }

    public static class PlayerLoggedInEvent extends PlayerEvent {
        public PlayerLoggedInEvent(Player player) {
            super(player);
        }
    }

    public static class PlayerLoggedOutEvent extends PlayerEvent {
        public PlayerLoggedOutEvent(Player player) {
            super(player);
        }
    }

    /**
     * No isEndConquered flag, which Forge's event has to tell leaving the End apart from a respawn
     * after death.
     */
    public static class PlayerRespawnEvent extends PlayerEvent {
        public PlayerRespawnEvent(Player player) {
            super(player);
        }
    }

    /**
     * From and to are ResourceLocations here; Forge's event gives ResourceKey<Level> values.
     */
    public static class PlayerChangedDimensionEvent extends PlayerEvent {
        private final ResourceLocation from;
        private final ResourceLocation to;

        public PlayerChangedDimensionEvent(Player player, ResourceLocation from, ResourceLocation to) {
            super(player);
            this.from = from;
            this.to = to;
        }

        public ResourceLocation getFrom() {
            return from;
        }

        public ResourceLocation getTo() {
            return to;
        }
    }

    public static class Clone extends PlayerEvent {
        private final Player original;
        private final boolean wasDeath;

        public Clone(Player player, Player original, boolean wasDeath) {
            super(player);
            this.original = original;
            this.wasDeath = wasDeath;
        }

        public Player getOriginal() {
            return original;
        }

        public boolean isWasDeath() {
            return wasDeath;
        }
    }
}
