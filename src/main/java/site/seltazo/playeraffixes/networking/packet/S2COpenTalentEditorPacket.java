/*
 * Carries the talent document JSON from server to client to open the editor there. handle queues
 * the work and, through DistExecutor.unsafeRunWhenOn with Dist.CLIENT, calls
 * ClientPacketHandler.handleOpenTalentEditor only on the client dist.
 */
package site.seltazo.playeraffixes.networking.packet;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import site.seltazo.playeraffixes.networking.ClientPacketHandler;

/**
 * Sends the talent document to a client so it can open the talent editor.
 */
public class S2COpenTalentEditorPacket {

    private static final int MAX_JSON_LENGTH = 4 * 1024 * 1024;

    private final String documentJson;

    public S2COpenTalentEditorPacket(String documentJson) {
        // A null document is sent as "{}", as in C2SSaveTalentEditorPacket.
        this.documentJson = documentJson == null ? "{}" : documentJson;
    }

    public static void encode(S2COpenTalentEditorPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130072_(packet.documentJson, MAX_JSON_LENGTH);
    }

    public static S2COpenTalentEditorPacket decode(FriendlyByteBuf buffer) {
        return new S2COpenTalentEditorPacket(buffer.m_130136_(MAX_JSON_LENGTH));
    }

    public static void handle(S2COpenTalentEditorPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The nested supplier defers touching ClientPacketHandler until the client dist is
        // confirmed.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientPacketHandler.handleOpenTalentEditor(packet.documentJson)
        ));
        context.setPacketHandled(true);
    }
}
