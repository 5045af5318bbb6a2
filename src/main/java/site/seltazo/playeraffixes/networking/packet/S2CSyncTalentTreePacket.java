/*
 * Sends the whole talent tree to the client as one JSON string. The list constructor serialises
 * each TalentPage with toJson into a "pages" array under a root object. The string constructor is
 * the one decode uses. On the client, handle passes the string unparsed to
 * ClientPacketHandler.handleSyncTalentTree.
 */
package site.seltazo.playeraffixes.networking.packet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

import site.seltazo.playeraffixes.networking.ClientPacketHandler;
import site.seltazo.playeraffixes.talent.TalentPage;

public class S2CSyncTalentTreePacket {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Plain Gson without pretty printing keeps the payload compact.
     */
    private static final Gson GSON = new GsonBuilder().create();

    private final String talentDataJson;

    /**
     * encode and decode both pass this cap.
     */
    private static final int MAX_JSON_LENGTH = 4 * 1024 * 1024;

    public S2CSyncTalentTreePacket(List<TalentPage> pages) {
        JsonObject root = new JsonObject();
        JsonArray pagesArray = new JsonArray();
        // Pages keep their list order in the array. An empty list still yields {"pages":[]}.
        for (TalentPage page : pages) {
            pagesArray.add(page.toJson());
        }
        root.add("pages", pagesArray);
        this.talentDataJson = GSON.toJson(root);
    }

    public S2CSyncTalentTreePacket(String talentDataJson) {
        this.talentDataJson = talentDataJson;
    }

    public static void encode(S2CSyncTalentTreePacket packet, FriendlyByteBuf buffer) {
        buffer.m_130072_(packet.talentDataJson, MAX_JSON_LENGTH);
    }

    public static S2CSyncTalentTreePacket decode(FriendlyByteBuf buffer) {
        return new S2CSyncTalentTreePacket(buffer.m_130136_(MAX_JSON_LENGTH));
    }

    public static void handle(S2CSyncTalentTreePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientPacketHandler.handleSyncTalentTree(packet.talentDataJson)
        ));
        context.setPacketHandled(true);
    }
}
