/*
 * Syncs a player's unlocked talent ids and chosen starting talent from server to client. On the
 * wire this is an int count and that many strings, then a boolean flag followed by the starting
 * talent only when it is non-null. decode reads the same layout in the same order into a new
 * HashSet. handle forwards both values to ClientPacketHandler.handleSyncTalents on the client
 * dist.
 */
package site.seltazo.playeraffixes.networking.packet;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import site.seltazo.playeraffixes.networking.ClientPacketHandler;
import site.seltazo.playeraffixes.talent.PlayerTalentData;

public class S2CSyncTalentsPacket {

    private final Set<String> unlockedTalents;
    private final String selectedStartingTalent;

    public S2CSyncTalentsPacket(PlayerTalentData data) {
        // The set from getUnlockedTalents is held as returned and read when encode runs.
        this.unlockedTalents = data.getUnlockedTalents();
        this.selectedStartingTalent = data.getSelectedStartingTalent();
    }

    public S2CSyncTalentsPacket(Set<String> unlockedTalents, String selectedStartingTalent) {
        this.unlockedTalents = unlockedTalents;
        this.selectedStartingTalent = selectedStartingTalent;
    }

    public static void encode(S2CSyncTalentsPacket packet, FriendlyByteBuf buffer) {
        // Example: {"a","b"} with no starting talent writes 2, the two ids, then false.
        buffer.writeInt(packet.unlockedTalents.size());
        for (String talent : packet.unlockedTalents) {
            buffer.m_130070_(talent);
        }
        buffer.writeBoolean(packet.selectedStartingTalent != null);
        if (packet.selectedStartingTalent != null) {
            buffer.m_130070_(packet.selectedStartingTalent);
        }
    }

    public static S2CSyncTalentsPacket decode(FriendlyByteBuf buffer) {
        int size = buffer.readInt();
        Set<String> talents = new HashSet<>();
        // Duplicate ids collapse in the set, and iteration order is not kept.
        for (int i = 0; i < size; i++) {
            talents.add(buffer.m_130277_());
        }
        String startingTalent = null;
        // A false flag leaves the starting talent null, so a null sent from the server arrives as
        // null.
        if (buffer.readBoolean()) {
            startingTalent = buffer.m_130277_();
        }
        return new S2CSyncTalentsPacket(talents, startingTalent);
    }

    public static void handle(S2CSyncTalentsPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientPacketHandler.handleSyncTalents(packet.unlockedTalents, packet.selectedStartingTalent)
        ));
        context.setPacketHandled(true);
    }
}
