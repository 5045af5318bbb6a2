package site.seltazo.playeraffixes.event;

import com.mojang.logging.LogUtils;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

import site.seltazo.playeraffixes.command.TalentCommand;
import site.seltazo.playeraffixes.networking.ModNetworking;
import site.seltazo.playeraffixes.networking.TalentSync;
import site.seltazo.playeraffixes.networking.packet.S2CSyncTalentsPacket;
import site.seltazo.playeraffixes.talent.PlayerTalentCapability;
import site.seltazo.playeraffixes.talent.PlayerTalentData;
import site.seltazo.playeraffixes.talent.TalentEffectHandler;
import site.seltazo.playeraffixes.talent.TalentTreeManager;

/**
 * Handlers here run on the Forge runtime bus; capability registration lives in the nested class on
 * the mod bus.
 */
@Mod.EventBusSubscriber(modid = "playeraffixes")
public class ModEvents {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Key of the talent data backup in the player's persistent NBT. */
    private static final String TALENT_BACKUP_TAG = "playeraffixes_talent_backup";

    @SubscribeEvent
    public static void onAddReloadListeners(AddReloadListenerEvent event) {
        // Lets every datapack reload rebuild the talent tree through the manager.
        event.addListener(TalentTreeManager.getInstance());
        LOGGER.info("Registered TalentTreeManager reload listener");
    }

    /** Register /talent commands. */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        TalentCommand.register(event.getDispatcher());
        LOGGER.info("Registered talent commands");
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Only the server-side player is handled; it holds the data that gets synced and backed
        // up.
        if (event.getEntity() instanceof ServerPlayer player) {
            // Sends the tree definition before the player's progress, so the client has pages
            // before unlocked ids arrive.
            TalentSync.syncTalentTreeTo(player);
            PlayerTalentCapability.get(player).ifPresent(data -> {
                // Takes a backup at login so later recovery has a copy of the data as loaded.
                writeTalentBackup(player, data);
            });
            TalentEffectHandler.applyAllTalentEffects(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Player ticks fire in both START and END phases; keeping only END runs the check once per
        // tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (event.player instanceof ServerPlayer player) {
            // Tick talent effects every second (20 ticks)
            if (player.f_19797_ % 20 == 0) {
                TalentEffectHandler.tickTalentEffects(player);
            }
        }
    }

    /**
     * Copy talent data when a player is cloned (e.g. after death).
     */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        Player oldPlayer = event.getOriginal();
        oldPlayer.reviveCaps(); // Re-attach capabilities for old player so we can read from them

        PlayerTalentCapability.get(oldPlayer).ifPresent(oldData ->
            PlayerTalentCapability.get(event.getEntity()).ifPresent(newData -> {
                // Copies on every clone, after death and otherwise, so talents are kept either
                // way.
                newData.copyFrom(oldData);
                LOGGER.debug("Copied talent data on player clone (wasDeath={}): {}",
                        event.isWasDeath(), newData.getUnlockedTalents());
            })
        );

        // Reverses the reviveCaps call above once reading is done.
        oldPlayer.invalidateCaps();
    }

    /**
     * On respawn, restore talent data from the persistent backup if it is empty,
     * re-sync it to the client, refresh the backup and reapply talent effects.
     */
    @SubscribeEvent
    @SuppressWarnings("deprecation")
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Recovery must run before the sync and the backup, or the client and the backup would
            // both receive an empty set.
            recoverTalentDataIfEmpty(player);
            PlayerTalentCapability.get(player).ifPresent(d -> {
                ModNetworking.sendToPlayer(new S2CSyncTalentsPacket(d), player);
                // Writing the backup before recovery would replace a good backup with empty data.
                writeTalentBackup(player, d);
            });

            TalentEffectHandler.applyAllTalentEffects(player);
        }
    }

    /**
     * After a dimension change, restore talent data from the persistent backup if it
     * is empty, re-sync it to the client, refresh the backup and reapply talent effects.
     */
    @SubscribeEvent
    @SuppressWarnings("deprecation")
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            LOGGER.debug("Player {} changed dimension {} -> {}, unlocked talents: {}",
                    player.m_7755_().getString(), event.getFrom(), event.getTo(),
                    PlayerTalentCapability.get(player).map(d -> d.getUnlockedTalents().toString()).orElse("<capability missing>"));

            PlayerTalentCapability.get(player).ifPresent(d -> {
                // Safety net: if capability was cleared during transition, restore from persistent backup.
                recoverTalentDataIfEmpty(player);
                ModNetworking.sendToPlayer(new S2CSyncTalentsPacket(d), player);
                writeTalentBackup(player, d);
            });

            TalentEffectHandler.applyAllTalentEffects(player);
        }
    }

    // ===== Talent data backup & recovery =====

    /** Write a backup of talent data to the player's persistent NBT. */
    @SuppressWarnings("deprecation")
    public static void writeTalentBackup(ServerPlayer player, PlayerTalentData data) {
        // Replaces any earlier backup under the same key.
        player.getPersistentData().m_128365_(TALENT_BACKUP_TAG, data.serializeNBT());
    }

    /**
     * If the player's capability is empty but a persistent backup exists, restore it.
     * @return true if recovery was performed
     */
    @SuppressWarnings("deprecation")
    public static boolean recoverTalentDataIfEmpty(ServerPlayer player) {
        CompoundTag backup = player.getPersistentData().m_128469_(TALENT_BACKUP_TAG);
        // A backup without an UnlockedTalents entry counts as absent, so nothing is restored.
        if (!backup.m_128441_("UnlockedTalents")) {
            return false;
        }
        // Returns false when the player has no talent capability.
        return PlayerTalentCapability.get(player).map(data -> {
            // Only a fully empty set is treated as lost; data with any talent is never
            // overwritten.
            if (!data.getUnlockedTalents().isEmpty()) {
                return false; // Data still present, no recovery needed
            }
            data.deserializeNBT(backup);
            LOGGER.warn("Restored talent data for {} from the persistent backup ({} talents)",
                    player.m_7755_().getString(), data.getUnlockedTalents().size());
            return true;
        }).orElse(false);
    }

    /**
     * Mod bus events: capability registration happens during the mod loading
     * lifecycle, not on the runtime event bus.
     */
    @Mod.EventBusSubscriber(modid = "playeraffixes", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static class ModBusEvents {
        /**
         * Runs on the mod bus during loading, before any player capability can be attached.
         */
        @SubscribeEvent
        public static void onRegisterCapabilities(RegisterCapabilitiesEvent event) {
            PlayerTalentCapability.register(event);
            LOGGER.info("Registered PlayerTalentData capability");
        }
    }
}
