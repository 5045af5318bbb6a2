/*
 * Builds the mod's single network channel, binds each of its seven packet types to an id,
 * direction, encoder, decoder and handler, and offers helpers for sending. Ids come from a shared
 * counter in registration order, so client and server must both run register() once, in this same
 * order, for a packet id to mean the same type on each side. Both version checks demand an exact
 * match with the protocol string, so mismatched installs cannot use the channel.
 */
package site.seltazo.playeraffixes.networking;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import site.seltazo.playeraffixes.networking.packet.C2SSaveTalentEditorPacket;
import site.seltazo.playeraffixes.networking.packet.C2SSelectStartingTalentPacket;
import site.seltazo.playeraffixes.networking.packet.C2SUnlockTalentPacket;
import site.seltazo.playeraffixes.networking.packet.S2COpenTalentEditorPacket;
import site.seltazo.playeraffixes.networking.packet.S2CSyncTalentTreePacket;
import site.seltazo.playeraffixes.networking.packet.S2CSyncTalentsPacket;
import site.seltazo.playeraffixes.networking.packet.S2CTalentEditorResultPacket;

public class ModNetworking {
    /**
     * Both acceptance predicates compare with equals, so any other value on the remote side is
     * refused.
     */
    private static final String PROTOCOL_VERSION = "3";

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("playeraffixes", "talent_network"),
            () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals,
            PROTOCOL_VERSION::equals
    );

    /**
     * Ids run 0 to 6 in the order of the calls in register(): C2SUnlockTalentPacket gets 0,
     * C2SSelectStartingTalentPacket 1, S2CSyncTalentsPacket 2, up to S2CTalentEditorResultPacket
     * at 6.
     */
    private static int packetId = 0;

    /**
     * Post-increment returns the current value and then advances, so the first packet gets 0.
     */
    private static int nextId() {
        return packetId++;
    }

    /**
     * The order of these blocks is part of the protocol: moving or inserting one shifts every
     * later id and breaks compatibility with a peer built the other way.
     */
    public static void register() {
        // Client -> Server
        CHANNEL.messageBuilder(C2SUnlockTalentPacket.class, nextId(), NetworkDirection.PLAY_TO_SERVER)
                .encoder(C2SUnlockTalentPacket::encode)
                .decoder(C2SUnlockTalentPacket::decode)
                .consumerMainThread(C2SUnlockTalentPacket::handle)
                .add();

        // consumerMainThread runs the handler on the game's main thread rather than the network
        // thread, so handlers may touch world and player state directly.
        CHANNEL.messageBuilder(C2SSelectStartingTalentPacket.class, nextId(), NetworkDirection.PLAY_TO_SERVER)
                .encoder(C2SSelectStartingTalentPacket::encode)
                .decoder(C2SSelectStartingTalentPacket::decode)
                .consumerMainThread(C2SSelectStartingTalentPacket::handle)
                .add();

        // Server -> Client
        CHANNEL.messageBuilder(S2CSyncTalentsPacket.class, nextId(), NetworkDirection.PLAY_TO_CLIENT)
                .encoder(S2CSyncTalentsPacket::encode)
                .decoder(S2CSyncTalentsPacket::decode)
                .consumerMainThread(S2CSyncTalentsPacket::handle)
                .add();

        CHANNEL.messageBuilder(S2CSyncTalentTreePacket.class, nextId(), NetworkDirection.PLAY_TO_CLIENT)
                .encoder(S2CSyncTalentTreePacket::encode)
                .decoder(S2CSyncTalentTreePacket::decode)
                .consumerMainThread(S2CSyncTalentTreePacket::handle)
                .add();

        // In-game full-tree editor.
        CHANNEL.messageBuilder(S2COpenTalentEditorPacket.class, nextId(), NetworkDirection.PLAY_TO_CLIENT)
                .encoder(S2COpenTalentEditorPacket::encode)
                .decoder(S2COpenTalentEditorPacket::decode)
                .consumerMainThread(S2COpenTalentEditorPacket::handle)
                .add();

        CHANNEL.messageBuilder(C2SSaveTalentEditorPacket.class, nextId(), NetworkDirection.PLAY_TO_SERVER)
                .encoder(C2SSaveTalentEditorPacket::encode)
                .decoder(C2SSaveTalentEditorPacket::decode)
                .consumerMainThread(C2SSaveTalentEditorPacket::handle)
                .add();

        CHANNEL.messageBuilder(S2CTalentEditorResultPacket.class, nextId(), NetworkDirection.PLAY_TO_CLIENT)
                .encoder(S2CTalentEditorResultPacket::encode)
                .decoder(S2CTalentEditorResultPacket::decode)
                .consumerMainThread(S2CTalentEditorResultPacket::handle)
                .add();
    }

    // Convenience methods
    public static void sendToServer(Object packet) {
        // Only meaningful on the client, which has a server connection to send over.
        CHANNEL.sendToServer(packet);
    }

    public static void sendToPlayer(Object packet, ServerPlayer player) {
        // Targets just this one player's connection.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    public static void sendToAllPlayers(Object packet) {
        // Reaches every player connected to the server.
        CHANNEL.send(PacketDistributor.ALL.noArg(), packet);
    }
}
