package site.seltazo.playeraffixes.networking;

import java.util.ArrayList;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import site.seltazo.playeraffixes.networking.packet.S2CSyncTalentTreePacket;
import site.seltazo.playeraffixes.networking.packet.S2CSyncTalentsPacket;
import site.seltazo.playeraffixes.talent.PlayerTalentCapability;
import site.seltazo.playeraffixes.talent.TalentEffectHandler;
import site.seltazo.playeraffixes.talent.TalentTreeManager;

/**
 * Server-side sync helpers for the talent tree definition and per-player progress.
 */
public final class TalentSync {
    /**
     * Static helpers only, never instantiated.
     */
    private TalentSync() {
    }

    /** Push the current tree definition AND the player's own progress to a single client. */
    public static void syncTalentTreeTo(ServerPlayer player) {
        // A null player is ignored, so callers need no check.
        if (player == null) {
            return;
        }
        TalentTreeManager manager = TalentTreeManager.getInstance();
        // The page list is copied before going into the packet; the pages themselves are shared.
        ModNetworking.sendToPlayer(new S2CSyncTalentTreePacket(new ArrayList<>(manager.getPages())), player);
        PlayerTalentCapability.get(player)
                .ifPresent(data -> ModNetworking.sendToPlayer(new S2CSyncTalentsPacket(data), player));
    }

    /**
     * After a datapack reload, push the refreshed tree to every online player and reapply
     * their talent effects.
     */
    public static void resyncAfterReload(MinecraftServer server) {
        if (server == null) {
            return;
        }
        // Each online player gets the tree and progress resent, then effects reapplied against the
        // reloaded definitions.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            syncTalentTreeTo(player);
            TalentEffectHandler.applyAllTalentEffects(player);
        }
    }
}
