/*
 * Reports the outcome of a talent editor save to the client: a success flag, a chat component and
 * an optional document. The fields are written as a boolean, the component, then a presence flag
 * and the document only when it is non-null. decode reads them back in that order. handle passes
 * all three to ClientPacketHandler.handleEditorResult on the client dist.
 */
package site.seltazo.playeraffixes.networking.packet;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import site.seltazo.playeraffixes.networking.ClientPacketHandler;

/**
 * Outcome of a talent editor save: a success flag, a message component and an
 * optional document for the editor.
 */
public class S2CTalentEditorResultPacket {

    private static final int MAX_JSON_LENGTH = 4 * 1024 * 1024;

    private final boolean success;
    private final Component message;
    private final String documentJson;

    public S2CTalentEditorResultPacket(boolean success, Component message, String documentJson) {
        this.success = success;
        // A null message is replaced with m_237119_(), so encode always has a component to write.
        this.message = message == null ? Component.m_237119_() : message;
        // May stay null; C2SSaveTalentEditorPacket passes null when it refuses for lack of
        // permission.
        this.documentJson = documentJson;
    }

    public static void encode(S2CTalentEditorResultPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBoolean(packet.success);
        buffer.m_130083_(packet.message);
        buffer.writeBoolean(packet.documentJson != null);
        if (packet.documentJson != null) {
            buffer.m_130072_(packet.documentJson, MAX_JSON_LENGTH);
        }
    }

    public static S2CTalentEditorResultPacket decode(FriendlyByteBuf buffer) {
        boolean success = buffer.readBoolean();
        Component message = buffer.m_130238_();
        // The flag is read first, so a missing document decodes as null and no string is read.
        String documentJson = buffer.readBoolean() ? buffer.m_130136_(MAX_JSON_LENGTH) : null;
        return new S2CTalentEditorResultPacket(success, message, documentJson);
    }

    public static void handle(S2CTalentEditorResultPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientPacketHandler.handleEditorResult(packet.success, packet.message, packet.documentJson)
        ));
        context.setPacketHandled(true);
    }
}
