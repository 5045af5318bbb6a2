/*
 * Client-side receivers for the mod's packets: they rebuild the local talent progress and the
 * talent tree from what the server sends, open the editor screen, and show the server's save
 * result. The methods are static and keep no state of their own; they write into the player's
 * capability data, the TalentTreeManager singleton or the open screen, so what they receive
 * replaces what the client held before.
 */
package site.seltazo.playeraffixes.networking;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.slf4j.Logger;

import site.seltazo.playeraffixes.client.screen.TalentEditorScreen;
import site.seltazo.playeraffixes.talent.PlayerTalentCapability;
import site.seltazo.playeraffixes.talent.PlayerTalentData;
import site.seltazo.playeraffixes.talent.TalentPage;
import site.seltazo.playeraffixes.talent.TalentTreeManager;

/**
 * Client-side packet handling.
 */
@OnlyIn(Dist.CLIENT)
public class ClientPacketHandler {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static void handleSyncTalents(Set<String> unlockedTalents, String selectedStartingTalent) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;

        // With no capability present the packet is dropped; otherwise the old set is cleared
        // first, so a talent the server no longer lists also disappears here.
        PlayerTalentCapability.get(mc.f_91074_).ifPresent(data -> {
            // Reset and re-apply all talents
            data.reset();
            for (String id : unlockedTalents) {
                data.unlockTalent(id);
            }
            // Restore the server-selected starting talent
            if (selectedStartingTalent != null) {
                data.setSelectedStartingTalent(selectedStartingTalent);
            }
        });
    }

    public static void handleSyncTalentTree(String talentDataJson) {
        try {
            // A malformed string or a non-object root throws into the catch below before
            // applyClientData runs, so the client keeps its previous tree.
            JsonObject root = JsonParser.parseString(talentDataJson).getAsJsonObject();
            List<TalentPage> pages = new ArrayList<>();
            // Two shapes are accepted: a "pages" array, one page per object entry with non-object
            // entries skipped, or the single-page form with top-level "talents". With neither key,
            // an empty page list is still applied.
            if (root.has("pages") && root.get("pages").isJsonArray()) {
                for (JsonElement pageElement : root.getAsJsonArray("pages")) {
                    if (pageElement.isJsonObject()) {
                        pages.add(TalentPage.fromJson(pageElement.getAsJsonObject(), null));
                    }
                }
            } else if (root.has("talents")) {
                // For example {"background":"x","talents":[...]} becomes a single page
                // {"background":"x","talents":[...]}; keys outside the four listed below are
                // dropped.
                JsonObject legacyPage = new JsonObject();
                // Preserve legacy display metadata when transforming single-page protocol
                // into the current multi-page representation.
                for (String key : new String[]{"background", "backgroundMode", "backgroundWidth", "backgroundHeight"}) {
                    if (root.has(key)) {
                        legacyPage.add(key, root.get(key));
                    }
                }
                // If "talents" is present but not an array, getAsJsonArray throws and the whole
                // update is abandoned in the catch.
                legacyPage.add("talents", root.getAsJsonArray("talents"));
                pages.add(TalentPage.fromJson(legacyPage, null));
            }
            TalentTreeManager.getInstance().applyClientData(pages);
            LOGGER.info("Received {} talent page(s) ({} talents) from server", pages.size(),
                    pages.stream().mapToInt(p -> p.getTalents().size()).sum());
        } catch (Exception e) {
            // Only the message is logged, without the stack trace.
            LOGGER.error("Failed to parse talent tree data from server: {}", e.getMessage());
        }
    }


    /** Open the in-game full-tree editor pre-filled with the current document. */
    public static void handleOpenTalentEditor(String documentJson) {
        Minecraft.m_91087_().m_91152_(new TalentEditorScreen(documentJson));
    }

    /** Apply the server's save result to an open editor, plus a chat status line. */
    public static void handleEditorResult(boolean success, Component message, String documentJson) {
        Minecraft mc = Minecraft.m_91087_();
        // The result reaches the editor only while it is still the current screen; the chat line
        // below is shown either way.
        if (mc.f_91080_ instanceof TalentEditorScreen screen) {
            screen.onServerResult(success, message, documentJson);
        }
        if (mc.f_91074_ != null) {
            // Green marks a successful save, red a rejected one.
            mc.f_91074_.m_5661_(message.m_6881_()
                    .m_130940_(success ? ChatFormatting.GREEN : ChatFormatting.RED), false);
        }
    }
}
