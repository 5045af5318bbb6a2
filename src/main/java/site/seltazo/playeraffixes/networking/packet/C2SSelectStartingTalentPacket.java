/*
 * Handles a player's one-time choice of starting talent on the server. The talent id arrives as a
 * plain string. handle looks the id up in TalentTreeManager and rejects unknown ids and
 * non-starting talents with a warning. If the player's talent capability is present and no
 * starting talent was chosen yet, it records the choice, unlocks the talent, applies its effects
 * and syncs the full talent state back with S2CSyncTalentsPacket. Rejections send no reply to the
 * client.
 */
package site.seltazo.playeraffixes.networking.packet;

import com.mojang.logging.LogUtils;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

import site.seltazo.playeraffixes.networking.ModNetworking;
import site.seltazo.playeraffixes.talent.PlayerTalentCapability;
import site.seltazo.playeraffixes.talent.PlayerTalentData;
import site.seltazo.playeraffixes.talent.TalentEffectHandler;
import site.seltazo.playeraffixes.talent.TalentNode;
import site.seltazo.playeraffixes.talent.TalentTreeManager;

public class C2SSelectStartingTalentPacket {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Raw id from the client; it is acted on only after the lookup and the isStartingTalent check
     * in handle pass.
     */
    private final String talentId;

    public C2SSelectStartingTalentPacket(String talentId) {
        this.talentId = talentId;
    }

    public static void encode(C2SSelectStartingTalentPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130070_(packet.talentId);
    }

    public static C2SSelectStartingTalentPacket decode(FriendlyByteBuf buffer) {
        return new C2SSelectStartingTalentPacket(buffer.m_130277_());
    }

    public static void handle(C2SSelectStartingTalentPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;

            TalentTreeManager manager = TalentTreeManager.getInstance();
            TalentNode node = manager.getTalent(packet.talentId);

            if (node == null) {
                LOGGER.warn("Player {} tried to select unknown talent: {}", player.m_7755_().getString(), packet.talentId);
                return;
            }

            // Verify it's actually a starting talent
            if (!node.isStartingTalent()) {
                LOGGER.warn("Player {} tried to select non-starting talent as starting: {}", player.m_7755_().getString(), packet.talentId);
                return;
            }

            // If the capability is absent, the whole selection is skipped without a log or reply.
            PlayerTalentCapability.get(player).ifPresent((PlayerTalentData talentData) -> {
                // A player gets one starting talent. A second selection, even of the same id,
                // returns silently.
                if (talentData.hasSelectedStartingTalent()) {
                    return;
                }

                // The choice is stored and the talent unlocked before the sync packet is built, so
                // the client receives both.
                talentData.setSelectedStartingTalent(packet.talentId);
                talentData.unlockTalent(packet.talentId);
                LOGGER.info("Player {} selected starting talent: {}", player.m_7755_().getString(), packet.talentId);

                TalentEffectHandler.applyTalentEffects(player, node);

                ModNetworking.sendToPlayer(new S2CSyncTalentsPacket(talentData), player);
            });
        });
        context.setPacketHandled(true);
    }
}
