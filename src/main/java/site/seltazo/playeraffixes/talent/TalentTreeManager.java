/*
 * Loads talent trees from JSON resources in the talent_trees directory during a resource reload,
 * merges them with pages from the talent editor store, and answers questions about pages, talents
 * and whether a player may unlock them. apply() parses each file into pages and folds fragments
 * that share a page id into one builder. reloadConfigLayer() then lays the editor pages on top,
 * and rebuild() recomputes the merged pages, the talents and the sorted starting-talent list.
 * unlockTalent and resetTalents change a player's capability data between cancellable Pre events
 * and Post events, then sync the data to the client. On the client, applyClientData replaces the
 * merged view with pages received from the server.
 */
package site.seltazo.playeraffixes.talent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;

import org.slf4j.Logger;

import site.seltazo.playeraffixes.api.IAffixHandler;
import site.seltazo.playeraffixes.api.IPlayerTalentData;
import site.seltazo.playeraffixes.api.ITalentApi;
import site.seltazo.playeraffixes.api.event.TalentResetEvent;
import site.seltazo.playeraffixes.api.event.TalentUnlockEvent;
import site.seltazo.playeraffixes.compat.classbioarsenal.ClassBioArsenalChecker;
import site.seltazo.playeraffixes.compat.classbioarsenal.ClassBioArsenalCompat;
import site.seltazo.playeraffixes.event.ModEvents;
import site.seltazo.playeraffixes.networking.ModNetworking;
import site.seltazo.playeraffixes.networking.packet.S2CSyncTalentsPacket;
import site.seltazo.playeraffixes.talent.editor.TalentEditorManager;

public class TalentTreeManager extends SimpleJsonResourceReloadListener implements ITalentApi {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String DIRECTORY = "talent_trees";

    /**
     * Every constructor call overwrites this field, so getInstance() returns the most recently
     * constructed manager.
     */
    private static TalentTreeManager INSTANCE;

    // Layered page store:
    //   datapackPages -- rebuilt on every reload from the datapack pass below.
    //   configPages   -- loaded from the talent editor store; reloaded at the tail
    //                    of apply() so a reload keeps editor changes.
    // pages/talents are the merged view built by rebuild(): a config page replaces
    // the datapack page with the same id.
    private final Map<String, TalentPage> datapackPages = new LinkedHashMap<>();
    private final Map<String, TalentPage> configPages = new LinkedHashMap<>();
    private final Map<String, TalentPage> pages = new LinkedHashMap<>();
    /**
     * Keyed only by talent id across all merged pages, so one id maps to exactly one node even
     * when several pages define it.
     */
    private final Map<String, TalentNode> talents = new HashMap<>();
    /**
     * Holds the starting talents among the nodes in talents, sorted by id; a node that has been
     * replaced in talents is removed from here too.
     */
    private final List<TalentNode> startingTalents = new ArrayList<>();

    public TalentTreeManager() {
        super(GSON, DIRECTORY);
        INSTANCE = this;
    }

    /**
     * Creates an instance lazily if none has been constructed; that instance has empty maps until
     * apply or reloadConfigLayer runs.
     */
    public static TalentTreeManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new TalentTreeManager();
        }
        return INSTANCE;
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> resources, ResourceManager resourceManager, ProfilerFiller profiler) {
        // Only the datapack layer is cleared here, so pages dropped from datapacks disappear on
        // reload while configPages is left untouched until reloadConfigLayer.
        datapackPages.clear();
        LOGGER.info("Loading talent trees from datapacks...");

        List<Map.Entry<ResourceLocation, JsonElement>> entries = new ArrayList<>(resources.entrySet());
        // Sorting by resource location makes the merge order independent of map iteration. For
        // example, a:x is absorbed before b:y, so a duplicate warning names the location that
        // sorts later.
        entries.sort(Map.Entry.comparingByKey());

        // Merge page fragments contributed by different files into one builder per page id.
        Map<String, TalentPage.Builder> builders = new LinkedHashMap<>();
        // Tracks talent ids already seen so duplicates across files can be reported.
        Set<String> seenTalentIds = new HashSet<>();

        for (Map.Entry<ResourceLocation, JsonElement> entry : entries) {
            ResourceLocation location = entry.getKey();
            String namespace = location.m_135827_();

            // Each file has its own try block, so a bad file only logs an error. Any pages that
            // file had absorbed before the failure stay in their builders.
            try {
                JsonObject json = entry.getValue().getAsJsonObject();

                if (json.has("pages") && json.get("pages").isJsonArray()) {
                    // Multi-page file format: { "pages": [ { id, name, talents: [...] }, ... ] }
                    for (JsonElement pageElement : json.getAsJsonArray("pages")) {
                        // Entries in the pages array that are not objects are skipped without a
                        // warning.
                        if (pageElement.isJsonObject()) {
                            TalentPage page = TalentPage.fromJson(pageElement.getAsJsonObject(), namespace);
                            absorb(builders, page, location, seenTalentIds);
                        }
                    }
                } else if (json.has("talents")) {
                    // Legacy single-page file format: { "page": "main", "pageName": "...", "talents": [...] }
                    TalentPage page = TalentPage.fromJson(legacyPageJson(json), namespace);
                    absorb(builders, page, location, seenTalentIds);
                } else {
                    LOGGER.warn("Talent file {} has neither 'pages' nor 'talents'; ignored", location);
                    // Skips the success log, so only files that contributed pages are reported as
                    // loaded.
                    continue;
                }

                LOGGER.info("Loaded talent tree from: {}", location);

            } catch (Exception e) {
                LOGGER.error("Failed to load talent tree from {}: {}", location, e.getMessage());
            }
        }

        // The builders map keeps insertion order, so datapackPages lists pages in the order their
        // ids were first seen across the sorted files.
        for (Map.Entry<String, TalentPage.Builder> entry : builders.entrySet()) {
            datapackPages.put(entry.getKey(), entry.getValue().build());
        }

        int talentCount = countTalents(datapackPages);
        LOGGER.info("Loaded {} page(s) / {} talent(s) from datapacks", datapackPages.size(), talentCount);

        // Re-apply the editor's store layer on top of the fresh datapack layer so
        // a reload never silently drops editor changes.
        reloadConfigLayer();
    }

    // Adapts a legacy single-page file (page fields at the file root) into the
    // multi-page page object shape so both formats share fromJson + the merge path.
    private static JsonObject legacyPageJson(JsonObject fileJson) {
        JsonObject page = new JsonObject();
        // A legacy file without page defaults to the id main, so several such files merge into a
        // single main page.
        page.addProperty("id", fileJson.has("page") ? fileJson.get("page").getAsString() : "main");
        copy(fileJson, page, "pageName", "name");
        copy(fileJson, page, "pageIcon", "icon");
        copy(fileJson, page, "background", "background");
        copy(fileJson, page, "backgroundMode", "backgroundMode");
        copy(fileJson, page, "backgroundWidth", "backgroundWidth");
        copy(fileJson, page, "backgroundHeight", "backgroundHeight");
        copy(fileJson, page, "pageVisibleWhenLocked", "visibleWhenLocked");
        copy(fileJson, page, "pagePrerequisites", "prerequisites");
        // If talents is present but not an array, this call throws and apply's catch logs the
        // whole file as failed.
        page.add("talents", fileJson.getAsJsonArray("talents"));
        return page;
    }

    private static void copy(JsonObject from, JsonObject to, String fromKey, String toKey) {
        // Copies the element as it is; keys missing in the source stay missing in the target.
        if (from.has(fromKey)) to.add(toKey, from.get(fromKey));
    }

    // Folds one parsed page into its builder, warning on talent ids that have
    // already been seen.
    private static void absorb(Map<String, TalentPage.Builder> builders, TalentPage page,
                               ResourceLocation location, Set<String> seenTalentIds) {
        // The first fragment with a given id creates that id's builder; later fragments with the
        // same id are absorbed into it.
        builders.computeIfAbsent(page.getId(), TalentPage.Builder::new).absorb(page);
        for (TalentNode node : page.getTalents()) {
            // Set.add returns false for an id already seen, including repeats within one file.
            // This only warns, because rebuild later decides which node wins.
            if (!seenTalentIds.add(node.getId())) {
                LOGGER.warn("Talent {} is defined more than once across datapacks (last seen in {})",
                        node.getId(), location);
            }
        }
    }

    // Re-reads the editor store, replacing the configPages layer and rebuilding
    // the merged page/talent maps. Returns the config layer's talent count.
    public int reloadConfigLayer() {
        // The store is read before configPages is cleared, so if readStore throws, the previous
        // config layer and merged view stay in place.
        TalentEditorManager.StoreContent content = TalentEditorManager.readStore();
        configPages.clear();

        Map<String, TalentPage.Builder> builders = new LinkedHashMap<>();
        for (TalentPage page : content.pages()) {
            // Store pages that share an id are merged exactly like datapack fragments.
            builders.computeIfAbsent(page.getId(), TalentPage.Builder::new).absorb(page);
        }
        for (Map.Entry<String, TalentPage.Builder> entry : builders.entrySet()) {
            configPages.put(entry.getKey(), entry.getValue().build());
        }

        // The merged view is rebuilt before counting. The value returned counts only the config
        // layer, not the merged talents.
        rebuild();

        int talentCount = countTalents(configPages);
        LOGGER.info("Talent editor store loaded {} page(s) / {} talent(s) from {}",
                configPages.size(), talentCount, TalentEditorManager.storeRoot());
        return talentCount;
    }

    // Recomputes the merged pages/talents maps from the two layers. A config page
    // replaces the datapack page with the same id; pages that exist only in the
    // datapack layer are carried over unchanged. The talents map is keyed purely by
    // id, so when two pages define the same id the page iterated later wins.
    private void rebuild() {
        pages.clear();
        pages.putAll(datapackPages);
        // The config layer is put second so it overrides pages with the same id. Overriding an
        // existing key in a LinkedHashMap keeps its position, so a replaced page stays where the
        // datapack page was and config-only pages are appended after it.
        pages.putAll(configPages);

        talents.clear();
        startingTalents.clear();
        for (TalentPage page : pages.values()) {
            for (TalentNode node : page.getTalents()) {
                // put returns the node being replaced. Removing that node from startingTalents
                // stops it appearing twice; for example, if pages A and B both define a starting
                // talent x, only B's node stays.
                TalentNode previous = talents.put(node.getId(), node);
                if (previous != null) {
                    startingTalents.remove(previous);
                    LOGGER.warn("Talent {} is defined on both page '{}' and page '{}'; the later page wins",
                            node.getId(), previous.getPage(), node.getPage());
                }
                if (node.isStartingTalent()) startingTalents.add(node);
            }
        }
        // Sorting by id keeps the starting list order independent of page order and of any
        // overrides.
        startingTalents.sort(Comparator.comparing(TalentNode::getId));
    }

    private static int countTalents(Map<String, TalentPage> pageMap) {
        int count = 0;
        for (TalentPage page : pageMap.values()) count += page.getTalents().size();
        return count;
    }

    public Collection<TalentPage> getPages() {
        // Returns a read-only view of the live map rather than a snapshot, so it reflects later
        // rebuilds.
        return Collections.unmodifiableCollection(pages.values());
    }

    public TalentPage getPage(String pageId) {
        return pages.get(pageId);
    }

    /**
     * A page is unlocked once every one of its prerequisite talents is unlocked.
     * Unknown pages or missing player data count as unlocked.
     */
    public boolean isPageUnlocked(String pageId, PlayerTalentData playerData) {
        TalentPage page = pages.get(pageId);
        // Example: a page with prerequisites [a, b] where the player has only a returns false at
        // b. Unknown pages and null data both return true.
        if (page == null || playerData == null) return true;
        for (String prereq : page.getPrerequisites()) {
            if (!playerData.isTalentUnlocked(prereq)) return false;
        }
        return true;
    }

    public boolean isPageVisible(String pageId, PlayerTalentData playerData) {
        TalentPage page = pages.get(pageId);
        // Unknown pages are invisible here, even though isPageUnlocked treats them as unlocked.
        if (page == null) return false;
        // A page flagged visibleWhenLocked is shown while its prerequisites are unmet. Null player
        // data also yields true, because isPageUnlocked returns true for it.
        return page.isVisibleWhenLocked() || isPageUnlocked(pageId, playerData);
    }

    public String getPageOfTalent(String talentId) {
        TalentNode talent = talents.get(talentId);
        return talent == null ? null : talent.getPage();
    }

    @Override
    public TalentNode getTalent(String id) {
        return talents.get(id);
    }

    @Override
    public Collection<TalentNode> getAllTalents() {
        return Collections.unmodifiableCollection(talents.values());
    }

    public List<TalentNode> getStartingTalents() {
        return Collections.unmodifiableList(startingTalents);
    }

    public boolean hasTalent(String id) {
        return talents.containsKey(id);
    }

    public boolean canUnlock(Player player, PlayerTalentData playerData, String talentId) {
        TalentNode talent = getTalent(talentId);
        if (talent == null) return false;
        // playerData must be non-null; it is dereferenced here without a check.
        if (playerData.isTalentUnlocked(talentId)) return false;
        // A talent can only be taken on a page that is itself unlocked.
        if (!isPageUnlocked(talent.getPage(), playerData)) return false;
        // A starting talent skips talent prerequisites and profession requirements. It can be
        // taken only while the player has not yet selected a starting talent.
        if (talent.isStartingTalent()) {
            return !playerData.hasSelectedStartingTalent();
        }

        for (String prereq : talent.getPrerequisites()) {
            if (!playerData.isTalentUnlocked(prereq)) return false;
        }

        // ClassBioArsenal profession requirements — OR logic (any one met is enough)
        if (ClassBioArsenalChecker.isLoaded()) {
            List<TalentNode.ProfessionRequirement> reqs = talent.getProfessionRequirements();
            if (!reqs.isEmpty()) {
                boolean anyMet = false;
                for (TalentNode.ProfessionRequirement req : reqs) {
                    if (ClassBioArsenalCompat.meetsProfessionRequirement(
                            player, req.getProfessionId(), req.getLevel())) {
                        anyMet = true;
                        break;
                    }
                }
                return anyMet;
            }
        }

        return true;
    }

    public Map<String, TalentNode> getTalentsMap() {
        return Collections.unmodifiableMap(talents);
    }

    @Override
    public IPlayerTalentData getTalentData(Player player) {
        // Returns null when the player has no talent capability attached.
        return PlayerTalentCapability.get(player).orElse(null);
    }

    @Override
    public void unlockTalent(ServerPlayer player, String talentId) {
        TalentNode talent = getTalent(talentId);
        // An unknown id returns silently, before any event is posted.
        if (talent == null) return;

        PlayerTalentCapability.get(player).ifPresent(playerData -> {

            // Before the event, only existence and the already-unlocked state are checked; the
            // page, prerequisite and profession checks in canUnlock are not run here.
            if (playerData.isTalentUnlocked(talentId)) return;

            // post returns true when a listener cancels the Pre event; the data is then left
            // unchanged and no Post event fires.
            if (MinecraftForge.EVENT_BUS.post(new TalentUnlockEvent.Pre(player, talentId))) {
                return;
            }

            playerData.unlockTalent(talentId);
            if (talent.isStartingTalent()) {
                // Recording the selection makes canUnlock refuse every other starting talent
                // afterwards.
                playerData.setSelectedStartingTalent(talentId);
            }

            TalentEffectHandler.applyTalentEffects(player, talent);

            // The sync is sent after the data and effects change so the client receives the new
            // state, and the Post event fires last.
            ModNetworking.sendToPlayer(new S2CSyncTalentsPacket(playerData), player);
            MinecraftForge.EVENT_BUS.post(new TalentUnlockEvent.Post(player, talentId));
            LOGGER.info("Unlocked talent {} for player {} via API", talentId, player.m_7755_().getString());
        });
    }

    @Override
    public void resetTalents(ServerPlayer player) {
        PlayerTalentCapability.get(player).ifPresent(playerData -> {

            if (MinecraftForge.EVENT_BUS.post(new TalentResetEvent.Pre(player))) {
                return;
            }

            // Effects are removed while the data still lists the unlocked talents. After that the
            // data is cleared, and the backup is written from the already reset data.
            TalentEffectHandler.removeAllTalentEffects(player);
            playerData.reset();
            ModEvents.writeTalentBackup(player, playerData);

            ModNetworking.sendToPlayer(new S2CSyncTalentsPacket(playerData), player);
            MinecraftForge.EVENT_BUS.post(new TalentResetEvent.Post(player));
            LOGGER.info("Reset all talents for player {} via API", player.m_7755_().getString());
        });
    }

    @Override
    public void registerAffixHandler(String affixId, IAffixHandler handler) {
        // Only the handler is stored in AffixRegistry; this manager keeps no copy.
        AffixRegistry.register(affixId, handler);
        LOGGER.info("Registered custom affix handler for: {}", affixId);
    }

    public void applyClientData(List<TalentPage> pageList) {
        // Client-side replacement of the merged view. The datapack and config layers are not
        // touched, and pages are keyed by their own ids in list order.
        pages.clear();
        for (TalentPage page : pageList) {
            pages.put(page.getId(), page);
        }

        talents.clear();
        startingTalents.clear();
        for (TalentPage page : pages.values()) {
            for (TalentNode node : page.getTalents()) {
                // put returns the node being replaced, or null; removing null is a no-op. As in
                // rebuild, a later page wins, but no warning is logged.
                startingTalents.remove(talents.put(node.getId(), node));
                if (node.isStartingTalent()) {
                    startingTalents.add(node);
                }
            }
        }
        startingTalents.sort(Comparator.comparing(TalentNode::getId));
        LOGGER.info("Applied {} page(s) / {} talent(s) from server", pages.size(), talents.size());
    }
}
