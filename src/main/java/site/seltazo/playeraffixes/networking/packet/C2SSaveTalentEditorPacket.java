/*
 * Carries an edited talent document from the editor client to the server and applies it there.
 * decode rebuilds the packet from the buffer. handle defers the work with enqueueWork, drops
 * packets that have no sending player, and refuses senders that fail the
 * TalentEditorManager.EDITOR_PERMISSION_LEVEL check. Otherwise it passes the JSON to
 * TalentEditorManager.save. Both a refusal and a save answer the sender with one
 * S2CTalentEditorResultPacket.
 */
package site.seltazo.playeraffixes.networking.packet;

import com.mojang.logging.LogUtils;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

import site.seltazo.playeraffixes.networking.ModNetworking;
import site.seltazo.playeraffixes.talent.editor.TalentEditorManager;

/**
 * Save request from the in-game talent editor GUI carrying the edited document
 * JSON. Only players with permission level 2 may save; the server answers with
 * an S2CTalentEditorResultPacket.
 */
public class C2SSaveTalentEditorPacket {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Cap on the document length, passed to both the write in encode and the read in decode: 4 *
     * 1024 * 1024 = 4,194,304. The editor and tree packets below use the same value.
     */
    private static final int MAX_JSON_LENGTH = 4 * 1024 * 1024;

    private final String documentJson;

    public C2SSaveTalentEditorPacket(String documentJson) {
        // A null document is replaced by "{}", so encode never receives null.
        this.documentJson = documentJson == null ? "{}" : documentJson;
    }

    public static void encode(C2SSaveTalentEditorPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130072_(packet.documentJson, MAX_JSON_LENGTH);
    }

    public static C2SSaveTalentEditorPacket decode(FriendlyByteBuf buffer) {
        return new C2SSaveTalentEditorPacket(buffer.m_130136_(MAX_JSON_LENGTH));
    }

    public static void handle(C2SSaveTalentEditorPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // enqueueWork defers the body to the main thread, while setPacketHandled below runs at
        // once, before the queued work.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Without a sending player there is nothing to check permission against, so the packet
            // is dropped with no reply.
            if (player == null) {
                return;
            }
            // Only players with permission level 2 may save the talent document.
            if (!player.m_20310_(TalentEditorManager.EDITOR_PERMISSION_LEVEL)) {
                LOGGER.warn("Player {} tried to use the talent editor without permission",
                        player.m_7755_().getString());
                // The refusal passes a null document, so the result packet writes its document
                // flag as false and sends no JSON.
                ModNetworking.sendToPlayer(new S2CTalentEditorResultPacket(false,
                        Component.m_237115_("message.playeraffixes.editor.no_permission"), null), player);
                return;
            }

            // The reply mirrors the save result: its success flag, its message and whatever
            // document it returned.
            TalentEditorManager.Result result = TalentEditorManager.save(player.m_20194_(), packet.documentJson);
            ModNetworking.sendToPlayer(
                    new S2CTalentEditorResultPacket(result.success, result.message, result.documentJson),
                    player);
        });
        context.setPacketHandled(true);
    }
}
