package site.seltazo.playeraffixes.talent;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * A talent page: a named tree/category of talents, parsed from a page JSON file.
 *
 * <p>{@value #DEFAULT_ID} is special: talents that omit a page live on the
 * page with that id. Pages with the same id can be merged field by field
 * (see {@link Builder#absorb}).</p>
 */
public final class TalentPage {
    /** The default page id; also what page-less talents fall back to. */
    public static final String DEFAULT_ID = "main";
    /**
     * Builder.absorb treats these exact values as unset. A page that explicitly names the default
     * icon or background cannot override an earlier page's custom one.
     */
    public static final String DEFAULT_BACKGROUND = "playeraffixes:textures/gui/talent_tree_bg.png";
    public static final String DEFAULT_ICON = "minecraft:knowledge_book";

    private final String id;
    private final String name;
    private final String icon;
    private final String background;
    /** Background drawing mode; defaults to {@code stretch}. */
    private final String backgroundMode;
    /** Intrinsic pixel size of the background texture. Defaults 256x256. */
    private final int backgroundWidth;
    private final int backgroundHeight;
    /** Prerequisite ids for this page (namespaced). */
    private final List<String> prerequisites;
    /** Whether the tab is shown while locked. */
    private final boolean visibleWhenLocked;
    /** The talents on this page. */
    private final List<TalentNode> talents;

    /**
     * Null or empty strings fall back to the defaults, and widths or heights of 0 or less become
     * 256. Both lists are copied, so later changes to the arguments do not reach the page.
     */
    public TalentPage(String id, String name, String icon, String background, String backgroundMode,
                      int backgroundWidth, int backgroundHeight,
                      List<String> prerequisites, boolean visibleWhenLocked, List<TalentNode> talents) {
        this.id = (id == null || id.isEmpty()) ? DEFAULT_ID : id;
        this.name = name == null ? "" : name;
        this.icon = (icon == null || icon.isEmpty()) ? DEFAULT_ICON : icon;
        this.background = (background == null || background.isEmpty()) ? DEFAULT_BACKGROUND : background;
        this.backgroundMode = (backgroundMode == null || backgroundMode.isEmpty()) ? "stretch" : backgroundMode;
        this.backgroundWidth = backgroundWidth <= 0 ? 256 : backgroundWidth;
        this.backgroundHeight = backgroundHeight <= 0 ? 256 : backgroundHeight;
        this.prerequisites = prerequisites == null ? new ArrayList<>() : new ArrayList<>(prerequisites);
        this.visibleWhenLocked = visibleWhenLocked;
        this.talents = talents == null ? new ArrayList<>() : new ArrayList<>(talents);
    }

    /**
     * Parse a page JSON file. Page prerequisites and nested talent ids
     * are namespaced against {@code namespace}, and each nested talent inherits this
     * page's id (its own {@code page} field is ignored).
     */
    public static TalentPage fromJson(JsonObject json, String namespace) {
        String id = json.has("id") ? json.get("id").getAsString() : DEFAULT_ID;
        List<String> prerequisites = new ArrayList<>();
        if (json.has("prerequisites")) {
            JsonArray array = json.getAsJsonArray("prerequisites");
            for (JsonElement element : array) {
                prerequisites.add(TalentNode.qualify(element.getAsString(), namespace));
            }
        }
        List<TalentNode> nodes = new ArrayList<>();
        if (json.has("talents")) {
            for (JsonElement element : json.getAsJsonArray("talents")) {
                // Every nested talent takes this page's id, whatever its own page field says.
                nodes.add(TalentNode.fromJson(element.getAsJsonObject(), namespace, id));
            }
        }
        return new TalentPage(id,
                json.has("name") ? json.get("name").getAsString() : defaultNameKey(id),
                json.has("icon") ? json.get("icon").getAsString() : DEFAULT_ICON,
                json.has("background") ? json.get("background").getAsString() : DEFAULT_BACKGROUND,
                json.has("backgroundMode") ? json.get("backgroundMode").getAsString() : "stretch",
                json.has("backgroundWidth") ? json.get("backgroundWidth").getAsInt() : 256,
                json.has("backgroundHeight") ? json.get("backgroundHeight").getAsInt() : 256,
                prerequisites,
                !json.has("visibleWhenLocked") || json.get("visibleWhenLocked").getAsBoolean(),
                nodes);
    }

    /** Serialize in the page-file format, including the nested talents. */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("name", name);
        json.addProperty("icon", icon);
        json.addProperty("background", background);
        json.addProperty("backgroundMode", backgroundMode);
        json.addProperty("backgroundWidth", backgroundWidth);
        json.addProperty("backgroundHeight", backgroundHeight);
        json.addProperty("visibleWhenLocked", visibleWhenLocked);
        if (!prerequisites.isEmpty()) {
            JsonArray array = new JsonArray();
            prerequisites.forEach(array::add);
            json.add("prerequisites", array);
        }
        // talents is always written, even when empty, unlike prerequisites.
        JsonArray array = new JsonArray();
        for (TalentNode node : talents) {
            array.add(node.toJson());
        }
        json.add("talents", array);
        return json;
    }

    /**
     * Fallback name lang key, {@code talentpage.playeraffixes.<id>}. Missing keys degrade
     * to the bare id via {@link #getDisplayName()}.
     */
    public static String defaultNameKey(String id) {
        return "talentpage.playeraffixes." + id;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getIcon() { return icon; }
    public String getBackground() { return background; }
    public String getBackgroundMode() { return backgroundMode; }
    public int getBackgroundWidth() { return backgroundWidth; }
    public int getBackgroundHeight() { return backgroundHeight; }
    public List<String> getPrerequisites() { return Collections.unmodifiableList(prerequisites); }
    public boolean isVisibleWhenLocked() { return visibleWhenLocked; }
    public List<TalentNode> getTalents() { return Collections.unmodifiableList(talents); }

    /** Displayable name: resolved lang key or literal name when present, the bare id otherwise. */
    public Component getDisplayName() {
        if (TalentNode.isLocalizationKey(name)) {
            Component resolved = Component.m_237115_(name);
            // A translation equal to the key itself means the key is missing, so the bare id is
            // shown instead.
            return resolved.getString().equals(name) ? Component.m_237113_(id) : resolved;
        }
        // An empty name also falls back to the id.
        return Component.m_237113_(name.isEmpty() ? id : name);
    }

    /**
     * Merge for same-id pages: each later page overrides the fields it sets,
     * while prerequisites union and nested talents are all kept.
     * {@code visibleWhenLocked} ANDs (one opinion hiding a tab wins).
     */
    public static final class Builder {
        private final String id;
        private String name;
        private String icon;
        private String background;
        private String backgroundMode;
        private int backgroundWidth = 256;
        private int backgroundHeight = 256;
        private final List<String> prerequisites = new ArrayList<>();
        /**
         * Null until the first page is absorbed, so that page's value is taken as is rather than
         * ANDed with a default.
         */
        private Boolean visibleWhenLocked;
        private final List<TalentNode> talents = new ArrayList<>();

        public Builder(String id) {
            this.id = (id == null || id.isEmpty()) ? DEFAULT_ID : id;
        }

        public Builder absorb(TalentPage page) {
            if (page == null) return this;
            // Parsing fills omitted fields with their defaults, so a default value counts as not set.
            if (page.name != null && !page.name.isEmpty() && !page.name.equals(defaultNameKey(page.id))) name = page.name;
            if (page.icon != null && !page.icon.isEmpty() && !page.icon.equals(DEFAULT_ICON)) icon = page.icon;
            // Mode and size move with the background. A page that sets only backgroundMode or size
            // while keeping the default background changes none of them.
            if (page.background != null && !page.background.isEmpty() && !page.background.equals(DEFAULT_BACKGROUND)) {
                background = page.background;
                backgroundMode = page.backgroundMode;
                backgroundWidth = page.backgroundWidth;
                backgroundHeight = page.backgroundHeight;
            }
            for (String prerequisite : page.prerequisites) {
                // Prerequisites are a union in first-seen order. Talents below are appended
                // without any id check, so same-id talents from two pages are all kept.
                if (!prerequisites.contains(prerequisite)) prerequisites.add(prerequisite);
            }
            // For example, absorbing true, then false, then true leaves false.
            visibleWhenLocked = visibleWhenLocked == null ? page.visibleWhenLocked
                    : visibleWhenLocked && page.visibleWhenLocked;
            talents.addAll(page.talents);
            return this;
        }

        public TalentPage build() {
            // Fields no page set are passed as null, and the constructor fills their defaults.
            // With nothing absorbed, visibleWhenLocked is true.
            return new TalentPage(id, name == null ? defaultNameKey(id) : name, icon, background, backgroundMode,
                    backgroundWidth, backgroundHeight, prerequisites,
                    visibleWhenLocked == null || visibleWhenLocked, talents);
        }
    }
}
