package site.seltazo.playeraffixes.talent.editor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

import site.seltazo.playeraffixes.talent.TalentNode;
import site.seltazo.playeraffixes.talent.TalentPage;

/**
 * A multi-page talent tree being authored in the editor.
 *
 * <p>A single JSON document can group several named pages, each carrying its own node
 * positions, per-item costs, and prerequisite/connection links. The mutable {@link Page} /
 * {@link Entry} records store only the authored fields; identifiers are handled in one
 * of two explicit spaces:</p>
 * <ul>
 *   <li><b>relative</b> — namespace-less ids as authored in the document
 *       (e.g. {@code "main"}, {@code "starter"});</li>
 *   <li><b>full</b> — {@code namespace:id} forms — used when converting to
 *       {@link TalentPage} / {@link TalentNode}.</li>
 * </ul>
 */
public class TalentEditorDocument {

    /**
     * Used only by toTalentPages, to report entries that could not be converted.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Also used by namespaceOf as the namespace of a bare id, so ids without a colon count as
     * belonging to this namespace.
     */
    public static final String DEFAULT_NAMESPACE = "playeraffixes";
    public static final String DEFAULT_FILE_NAME = "editor";
    public static final String DEFAULT_BACKGROUND = "playeraffixes:textures/gui/talent_tree_bg.png";
    public static final String DEFAULT_ICON = "minecraft:knowledge_book";

    /**
     * The first value of each of these immutable lists ("square", "add", "stretch") is also the
     * default that Page, Entry and the JSON readers use for the matching field.
     */
    public static final List<String> FRAME_TYPES = List.of(
            "square", "circle", "diamond", "hexagon", "octagon",
            "small_square", "small_circle", "small_diamond", "small_hexagon", "small_octagon");
    public static final List<String> OPERATIONS = List.of("add", "multiply_base", "multiply_total");
    public static final List<String> BACKGROUND_MODES = List.of("stretch", "tile", "center");

    /**
     * Shared pretty-printing instance; it only turns already-built JsonObjects into text for
     * toJson and toTreeJsonString.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private String namespace;
    private String fileName;
    /**
     * List order is the tab order written to JSON and returned by toTalentPages; movePage is the
     * only method here that reorders it.
     */
    private final List<Page> pages = new ArrayList<>();

    public TalentEditorDocument() {
        this(DEFAULT_NAMESPACE, DEFAULT_FILE_NAME);
    }

    public TalentEditorDocument(String namespace, String fileName) {
        this.namespace = namespace;
        this.fileName = fileName;
        // Seeds a default "main" page so a new document is never empty; fromJson clears this seed
        // before it parses pages.
        pages.add(new Page());
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Returns the live list, not a copy, so callers that add, remove or reorder pages change this
     * document directly.
     */
    public List<Page> getPages() {
        return pages;
    }

    /**
     * Returns the page with the given (relative) id, or {@code null} if there is none.
     *
     * @param id relative page id
     * @return matching page or {@code null}
     */
    public Page getPage(String id) {
        // Linear scan that returns the first match, so with duplicate ids the later pages cannot
        // be reached this way; a null argument matches nothing.
        for (Page page : pages) {
            if (page.id.equals(id)) return page;
        }
        return null;
    }

    /**
     * Returns the fully-qualified form of an entry's relative id using this document's
     * namespace, e.g. an entry with id {@code "main"} yields {@code "playeraffixes:main"}.
     *
     * @param entry entry with a relative (namespace-less) id
     * @return fully-qualified identifier
     */
    public String fullId(Entry entry) {
        // Concatenates without checking the entry id, so the namespace is always prepended, even
        // if the id already contains a colon.
        return namespace + ":" + entry.id;
    }

    /**
     * Returns the relative form of a (possibly fully-qualified) talent id in this
     * document's namespace, e.g. {@code relativize("playeraffixes:main") -> "main"}.
     * Ids belonging to other namespaces are returned unchanged.
     *
     * @param id possibly fully-qualified id
     * @return relative id
     */
    public String relativize(String id) {
        // Only an exact namespace-plus-colon prefix is removed, e.g. "other:main" stays unchanged;
        // null passes through as null.
        String prefix = namespace + ":";
        return id != null && id.startsWith(prefix) ? id.substring(prefix.length()) : id;
    }

    /**
     * Creates a fresh page with an unused id; the page is not added to the document.
     *
     * @return newly created page
     */
    public Page newPage() {
        // The remaining fields keep the Page defaults (default icon, default background,
        // "stretch", 256 by 256, visible when locked).
        Page page = new Page();
        page.id = uniquePageId("page");
        page.name = "";
        return page;
    }

    /**
     * Produces a page id starting with {@code base} that is not already in use.
     *
     * @param base base identifier
     * @return unique relative page id
     */
    public String uniquePageId(String base) {
        // Tries the base first and then appends numbers starting at 2, e.g. with "page" and
        // "page_2" taken the result is "page_3"; "page_1" is never produced.
        String candidate = base;
        int suffix = 2;
        while (getPage(candidate) != null) {
            candidate = base + "_" + suffix++;
        }
        return candidate;
    }

    /**
     * Moves a page up or down in the tab order.
     *
     * @param index page index
     * @param delta {@code -1} for up, {@code +1} for down
     */
    public void movePage(int index, int delta) {
        // Any index or target outside the list makes the call do nothing. Delta is not limited to
        // one step: with pages [A, B, C], movePage(0, 2) removes A and inserts it at 2, giving [B,
        // C, A].
        int target = index + delta;
        if (index < 0 || index >= pages.size() || target < 0 || target >= pages.size()) return;
        Page page = pages.remove(index);
        pages.add(target, page);
    }

    /**
     * Replaces the current pages with one page per supplied {@link TalentPage}, keeping
     * only the talents whose namespace matches this document.
     *
     * @param sourcePages pages from the loaded tree
     */
    public void bootstrapFrom(Collection<TalentPage> sourcePages) {
        // Existing pages are discarded first; only the pages rebuilt from the sources remain.
        pages.clear();
        for (TalentPage source : sourcePages) {
            List<Entry> entries = new ArrayList<>();
            for (TalentNode node : source.getTalents()) {
                // namespaceOf treats a bare id as DEFAULT_NAMESPACE, so bare ids are kept only
                // when this document uses that namespace; e.g. "other:bar" is skipped in a
                // "playeraffixes" document.
                if (!namespace.equals(namespaceOf(node.getId()))) continue;
                entries.add(Entry.fromTalentNode(node, namespace));
            }
            // Pages without talents in this namespace are skipped, except the "main" page.
            if (entries.isEmpty() && !"main".equals(source.getId())) continue;

            Page page = new Page();
            // The page id is copied as written, while the page prerequisites below are made
            // relative with relativize.
            page.id = source.getId();
            page.name = source.getName();
            page.icon = source.getIcon();
            page.background = source.getBackground();
            page.backgroundMode = source.getBackgroundMode();
            page.backgroundWidth = source.getBackgroundWidth();
            page.backgroundHeight = source.getBackgroundHeight();
            page.visibleWhenLocked = source.isVisibleWhenLocked();
            for (String prerequisite : source.getPrerequisites()) {
                page.prerequisites.add(relativize(prerequisite));
            }
            page.talents.addAll(entries);
            pages.add(page);
        }
        // Keeps the at-least-one-page rule when the sources are empty or every source page was
        // skipped.
        if (pages.isEmpty()) {
            pages.add(new Page());
        }
    }

    /**
     * Extracts the namespace portion of a possibly fully-qualified id, defaulting to
     * {@link #DEFAULT_NAMESPACE} when the id is bare.
     *
     * @param id possibly fully-qualified id
     * @return namespace
     */
    private static String namespaceOf(String id) {
        // Splits at the first colon, so "a:b:c" gives "a"; null or a colonless id gives
        // DEFAULT_NAMESPACE.
        int colon = id == null ? -1 : id.indexOf(':');
        return colon < 0 ? DEFAULT_NAMESPACE : id.substring(0, colon);
    }

    /** Serializes only the tree structure, without editor-only metadata. */
    public JsonObject toTreeJson() {
        JsonObject root = new JsonObject();
        JsonArray pageArray = new JsonArray();
        // Pages are written in list order, and each page writes its talents through Entry.toJson.
        for (Page page : pages) pageArray.add(page.toJson());
        root.add("pages", pageArray);
        return root;
    }

    /** Serializes the full editor document, including editor-only project metadata. */
    public JsonObject toDocumentJson() {
        // Builds on the tree JSON, so the document form is the tree form plus the namespace and
        // fileName keys that fromJson reads back.
        JsonObject root = toTreeJson();
        root.addProperty("namespace", namespace);
        root.addProperty("fileName", fileName);
        return root;
    }

    /**
     * Serializes the full editor document to a pretty-printed JSON string.
     *
     * @return JSON text
     */
    public String toJson() {
        return GSON.toJson(toDocumentJson());
    }

    /**
     * Serializes only the tree structure to a pretty-printed JSON string.
     *
     * @return JSON text with the {@code pages} tree schema
     */
    public String toTreeJsonString() {
        return GSON.toJson(toTreeJson());
    }

    /**
     * Parses a document from a JSON string.
     *
     * @param json JSON text
     * @return parsed document
     */
    public static TalentEditorDocument fromJson(String json) {
        // Gson throws on malformed text, and getAsJsonObject throws if the root value is not a
        // JSON object; neither is caught here.
        return fromJson(JsonParser.parseString(json).getAsJsonObject());
    }

    /**
     * Parses a document from a JSON object. Supports both the multi-page
     * {@code {"pages": [...]}} layout and the single-page layout (root-level
     * {@code page} / {@code talents}), which is wrapped into a one-page document.
     *
     * @param root JSON root
     * @return parsed document
     */
    public static TalentEditorDocument fromJson(JsonObject root) {
        // Starts from the default constructor's state, then overwrites the namespace and file name
        // and drops the seeded page, so only parsed pages remain.
        TalentEditorDocument document = new TalentEditorDocument();
        document.namespace = str(root, "namespace", DEFAULT_NAMESPACE);
        document.fileName = str(root, "fileName", DEFAULT_FILE_NAME);
        document.pages.clear();

        // The "pages" array takes precedence. Elements that are not objects are skipped, and if
        // "pages" exists but is not an array, parsing falls through to the single-page check.
        if (root.has("pages") && root.get("pages").isJsonArray()) {
            for (JsonElement element : root.getAsJsonArray("pages")) {
                if (element.isJsonObject()) {
                    document.pages.add(Page.fromJson(element.getAsJsonObject(), document.namespace));
                }
            }
        } else if (root.has("talents")) {
            Page page = new Page();
            page.id = str(root, "page", "main");
            // The default name is derived from the page id, so the id has to be read first.
            page.name = str(root, "pageName", TalentPage.defaultNameKey(page.id));
            page.icon = str(root, "pageIcon", DEFAULT_ICON);
            page.background = str(root, "background", DEFAULT_BACKGROUND);
            page.backgroundMode = str(root, "backgroundMode", "stretch");
            page.backgroundWidth = integer(root, "backgroundWidth", 256);
            page.backgroundHeight = integer(root, "backgroundHeight", 256);
            page.visibleWhenLocked = bool(root, "pageVisibleWhenLocked", true);
            for (JsonElement element : array(root, "pagePrerequisites")) {
                if (element.isJsonPrimitive()) {
                    // Prerequisites lose the document namespace, but talent entries are read as
                    // written, with no namespace stripping.
                    page.prerequisites.add(Page.stripNamespace(element.getAsString(), document.namespace));
                }
            }
            for (JsonElement element : array(root, "talents")) {
                if (element.isJsonObject()) {
                    page.talents.add(Entry.fromJson(element.getAsJsonObject()));
                }
            }
            document.pages.add(page);
        }

        // Covers JSON with neither layout, or a "pages" array without any object element, by
        // adding one default page.
        if (document.pages.isEmpty()) {
            document.pages.add(new Page());
        }
        return document;
    }

    /**
     * Takes the other document's Page objects themselves rather than copies, so afterwards both
     * documents share the same pages and edits through either one are visible in both.
     */
    public void replaceContents(TalentEditorDocument other) {
        this.namespace = other.namespace;
        this.fileName = other.fileName;
        this.pages.clear();
        this.pages.addAll(other.pages);
    }

    /**
     * Converts every page into a {@link TalentPage} with fully-qualified ids. Entries
     * that fail conversion are skipped and logged.
     *
     * @return fully-qualified pages in document order
     */
    public List<TalentPage> toTalentPages() {
        List<TalentPage> result = new ArrayList<>();
        for (Page page : pages) {
            List<TalentNode> nodes = new ArrayList<>();
            for (Entry entry : page.talents) {
                try {
                    // Each entry round-trips through its node JSON and TalentNode.fromJson with
                    // this namespace and the page id. A RuntimeException skips and logs only that
                    // entry, so the rest of the page is still converted.
                    nodes.add(TalentNode.fromJson(entry.toJson(), namespace, page.id));
                } catch (RuntimeException e) {
                    LOGGER.error("Skipping talent '{}' of page '{}': {}", entry.id, page.id, e.toString());
                }
            }
            List<String> prerequisites = new ArrayList<>();
            for (String prerequisite : page.prerequisites) {
                // Page prerequisites are stored relative and are qualified again here, reversing
                // the stripping done when loading.
                prerequisites.add(TalentNode.qualify(prerequisite, namespace));
            }
            // The page id and visual fields pass through unchanged; only prerequisites and nodes
            // are converted.
            result.add(new TalentPage(
                    page.id, page.name, page.icon, page.background, page.backgroundMode,
                    page.backgroundWidth, page.backgroundHeight, prerequisites, page.visibleWhenLocked,
                    nodes));
        }
        return result;
    }

    /**
     * Returns the fallback for a null object, a missing key, a JSON null, an array or an object.
     * Any primitive is converted to its text, so the number 5 becomes "5".
     */
    static String str(JsonObject object, String key, String fallback) {
        if (object == null || !object.has(key)) return fallback;
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() || !element.isJsonPrimitive()
                ? fallback : element.getAsString();
    }

    /**
     * Any RuntimeException from getAsInt, such as a JSON null or text that is not a number, gives
     * the fallback instead of failing the whole parse.
     */
    static int integer(JsonObject object, String key, int fallback) {
        try {
            return object != null && object.has(key) ? object.get(key).getAsInt() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Same fallback rule as integer, applied to doubles; numeric strings like "1.5" still parse.
     */
    static double decimal(JsonObject object, String key, double fallback) {
        try {
            return object != null && object.has(key) ? object.get(key).getAsDouble() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * A JSON null gives the fallback, but a string is parsed, so any text other than "true"
     * (ignoring case) gives false rather than the fallback.
     */
    static boolean bool(JsonObject object, String key, boolean fallback) {
        try {
            return object != null && object.has(key) ? object.get(key).getAsBoolean() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Returns a fresh empty array when the key is missing or holds something that is not an array,
     * so callers can loop without null checks.
     */
    static JsonArray array(JsonObject object, String key) {
        if (object == null || !object.has(key)) return new JsonArray();
        JsonElement element = object.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }

    /**
     * One editable page (tab) of the tree.
     */
    public static class Page {
        /**
         * These defaults match the Page.fromJson fallbacks, except name: a new page has an empty
         * name, while parsing defaults to TalentPage.defaultNameKey of the id.
         */
        public String id = "main";
        public String name = "";
        public String icon = DEFAULT_ICON;
        public String background = DEFAULT_BACKGROUND;
        public String backgroundMode = "stretch";
        public int backgroundWidth = 256;
        public int backgroundHeight = 256;
        public boolean visibleWhenLocked = true;
        /**
         * Holds relative page ids: the loaders strip the namespace, and toTalentPages qualifies
         * them again.
         */
        public final List<String> prerequisites = new ArrayList<>();
        public final List<Entry> talents = new ArrayList<>();

        /**
         * Deep copy: the prerequisite strings go into a new list, and each entry is duplicated
         * with Entry.copy, so editing the copy leaves this page untouched.
         */
        public Page copy() {
            Page copy = new Page();
            copy.id = id;
            copy.name = name;
            copy.icon = icon;
            copy.background = background;
            copy.backgroundMode = backgroundMode;
            copy.backgroundWidth = backgroundWidth;
            copy.backgroundHeight = backgroundHeight;
            copy.visibleWhenLocked = visibleWhenLocked;
            copy.prerequisites.addAll(prerequisites);
            for (Entry entry : talents) copy.talents.add(entry.copy());
            return copy;
        }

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
            // Prerequisites are omitted when empty, but the talents array is always written, even
            // when it has no entries.
            if (!prerequisites.isEmpty()) {
                JsonArray array = new JsonArray();
                prerequisites.forEach(array::add);
                json.add("prerequisites", array);
            }
            JsonArray array = new JsonArray();
            for (Entry entry : talents) array.add(entry.toJson());
            json.add("talents", array);
            return json;
        }

        /**
         * The namespace is used only to strip prerequisite ids; talent entries are read as
         * written.
         */
        public static Page fromJson(JsonObject json, String namespace) {
            Page page = new Page();
            page.id = str(json, "id", "main");
            page.name = str(json, "name", TalentPage.defaultNameKey(page.id));
            page.icon = str(json, "icon", DEFAULT_ICON);
            page.background = str(json, "background", DEFAULT_BACKGROUND);
            page.backgroundMode = str(json, "backgroundMode", "stretch");
            page.backgroundWidth = integer(json, "backgroundWidth", 256);
            page.backgroundHeight = integer(json, "backgroundHeight", 256);
            page.visibleWhenLocked = bool(json, "visibleWhenLocked", true);
            for (JsonElement element : array(json, "prerequisites")) {
                if (element.isJsonPrimitive()) {
                    page.prerequisites.add(stripNamespace(element.getAsString(), namespace));
                }
            }
            for (JsonElement element : array(json, "talents")) {
                if (element.isJsonObject()) {
                    page.talents.add(Entry.fromJson(element.getAsJsonObject()));
                }
            }
            return page;
        }

        /**
         * Unlike Entry.stripNamespace, this has no null check; both callers pass strings taken
         * from getAsString.
         */
        private static String stripNamespace(String id, String namespace) {
            String prefix = namespace + ":";
            return id.startsWith(prefix) ? id.substring(prefix.length()) : id;
        }
    }

    /**
     * One editable talent node, using relative (namespace-less) identifiers.
     */
    public static class Entry {
        /**
         * Relative id, as authored; fullId adds the document namespace. x and y are the node
         * position, and numeric fields default to zero.
         */
        public String id = "";
        public String name = "";
        public String description = "";
        public String icon = "minecraft:stone";
        public int x;
        public int y;
        public String frameType = "square";
        public boolean startingTalent;
        public int xpLevelCost;
        public double professionAttributeScale;

        /**
         * Prerequisites and connections hold relative ids when built by fromTalentNode; fromJson
         * keeps them exactly as written.
         */
        public final List<String> prerequisites = new ArrayList<>();
        public final List<String> connections = new ArrayList<>();
        public final List<ItemCost> itemCosts = new ArrayList<>();
        public final List<AttributeMod> attributeModifiers = new ArrayList<>();
        public final List<Effect> effects = new ArrayList<>();
        public final List<Affix> affixes = new ArrayList<>();
        public final List<ProfessionReq> professionRequirements = new ArrayList<>();

        /**
         * Deep copy: each nested value object is rebuilt, and Affix.copy gives the copy its own
         * params map, so editing the copy cannot change this entry.
         */
        public Entry copy() {
            Entry copy = new Entry();
            copy.id = id;
            copy.name = name;
            copy.description = description;
            copy.icon = icon;
            copy.x = x;
            copy.y = y;
            copy.frameType = frameType;
            copy.startingTalent = startingTalent;
            copy.xpLevelCost = xpLevelCost;
            copy.professionAttributeScale = professionAttributeScale;
            copy.prerequisites.addAll(prerequisites);
            copy.connections.addAll(connections);
            for (ItemCost cost : itemCosts) copy.itemCosts.add(new ItemCost(cost.item, cost.count));
            for (AttributeMod mod : attributeModifiers) {
                copy.attributeModifiers.add(new AttributeMod(mod.attribute, mod.amount, mod.operation));
            }
            for (Effect effect : effects) copy.effects.add(new Effect(effect.effect, effect.amplifier));
            for (Affix affix : affixes) copy.affixes.add(affix.copy());
            for (ProfessionReq req : professionRequirements) {
                copy.professionRequirements.add(new ProfessionReq(req.profession, req.level));
            }
            return copy;
        }

        /** Serializes into the node JSON format. */
        public JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("id", id);
            json.addProperty("name", name);
            json.addProperty("description", description);
            json.addProperty("icon", icon);
            json.addProperty("x", x);
            json.addProperty("y", y);
            json.addProperty("frameType", frameType);
            json.addProperty("isStartingTalent", startingTalent);
            json.addProperty("xpLevelCost", xpLevelCost);

            if (!prerequisites.isEmpty()) {
                JsonArray array = new JsonArray();
                prerequisites.forEach(array::add);
                json.add("prerequisites", array);
            }
            if (!connections.isEmpty()) {
                JsonArray array = new JsonArray();
                connections.forEach(array::add);
                json.add("connections", array);
            }
            if (!itemCosts.isEmpty()) {
                JsonArray array = new JsonArray();
                for (ItemCost cost : itemCosts) {
                    JsonObject object = new JsonObject();
                    object.addProperty("item", cost.item);
                    object.addProperty("count", cost.count);
                    array.add(object);
                }
                json.add("itemCost", array);
            }
            if (!attributeModifiers.isEmpty()) {
                JsonArray array = new JsonArray();
                for (AttributeMod mod : attributeModifiers) {
                    JsonObject object = new JsonObject();
                    object.addProperty("attribute", mod.attribute);
                    object.addProperty("amount", mod.amount);
                    object.addProperty("operation", mod.operation);
                    array.add(object);
                }
                json.add("attributeModifiers", array);
            }
            if (!effects.isEmpty()) {
                JsonArray array = new JsonArray();
                for (Effect effect : effects) {
                    JsonObject object = new JsonObject();
                    object.addProperty("effect", effect.effect);
                    object.addProperty("amplifier", effect.amplifier);
                    array.add(object);
                }
                json.add("effects", array);
            }
            if (!affixes.isEmpty()) {
                JsonArray array = new JsonArray();
                for (Affix affix : affixes) {
                    JsonObject object = new JsonObject();
                    object.addProperty("id", affix.id);
                    if (!affix.params.isEmpty()) {
                        JsonObject params = new JsonObject();
                        // Each param becomes a numeric property; insertion order from the
                        // LinkedHashMap is kept in the output.
                        affix.params.forEach(params::addProperty);
                        object.add("params", params);
                    }
                    array.add(object);
                }
                json.add("affixes", array);
            }
            if (!professionRequirements.isEmpty()) {
                JsonArray array = new JsonArray();
                for (ProfessionReq req : professionRequirements) {
                    JsonObject object = new JsonObject();
                    // A null or empty profession is left out and only the level is written, so the
                    // "" produced by fromJson and fromTalentNode is written as an absent key.
                    if (req.profession != null && !req.profession.isEmpty()) {
                        object.addProperty("profession", req.profession);
                    }
                    object.addProperty("level", req.level);
                    array.add(object);
                }
                json.add("professionRequirements", array);
            }
            if (professionAttributeScale != 0) {
                json.addProperty("professionAttributeScale", professionAttributeScale);
            }
            return json;
        }

        /** Parses an entry from the node JSON format. */
        public static Entry fromJson(JsonObject json) {
            Entry entry = new Entry();
            entry.id = str(json, "id", "");
            entry.name = str(json, "name", "");
            entry.description = str(json, "description", "");
            entry.icon = str(json, "icon", "minecraft:stone");
            entry.x = integer(json, "x", 0);
            entry.y = integer(json, "y", 0);
            entry.frameType = str(json, "frameType", "square");
            entry.startingTalent = bool(json, "isStartingTalent", false);
            entry.xpLevelCost = integer(json, "xpLevelCost", 0);
            // A missing scale gives 0, which toJson omits, so the value round-trips as absent.
            entry.professionAttributeScale = decimal(json, "professionAttributeScale", 0);

            for (JsonElement element : array(json, "prerequisites")) {
                if (element.isJsonPrimitive()) entry.prerequisites.add(element.getAsString());
            }
            for (JsonElement element : array(json, "connections")) {
                if (element.isJsonPrimitive()) entry.connections.add(element.getAsString());
            }
            for (JsonElement element : array(json, "itemCost")) {
                if (!element.isJsonObject()) continue;
                JsonObject object = element.getAsJsonObject();
                // An item cost without a count defaults to 1, while a missing item id becomes "".
                entry.itemCosts.add(new ItemCost(str(object, "item", ""), integer(object, "count", 1)));
            }
            for (JsonElement element : array(json, "attributeModifiers")) {
                if (!element.isJsonObject()) continue;
                JsonObject object = element.getAsJsonObject();
                entry.attributeModifiers.add(new AttributeMod(
                        str(object, "attribute", ""),
                        decimal(object, "amount", 0),
                        str(object, "operation", "add")));
            }
            for (JsonElement element : array(json, "effects")) {
                if (!element.isJsonObject()) continue;
                JsonObject object = element.getAsJsonObject();
                entry.effects.add(new Effect(str(object, "effect", ""), integer(object, "amplifier", 0)));
            }
            for (JsonElement element : array(json, "affixes")) {
                // Affixes may be a bare id string or an object with an id and optional params; any
                // other element kind is ignored.
                if (element.isJsonPrimitive()) {
                    entry.affixes.add(new Affix(element.getAsString()));
                } else if (element.isJsonObject()) {
                    JsonObject object = element.getAsJsonObject();
                    Affix affix = new Affix(str(object, "id", ""));
                    // Missing or non-object params give an empty map. Each param is parsed
                    // separately, so a value that is not numeric, e.g. true, is dropped while the
                    // others are kept.
                    JsonObject params = object.has("params") && object.get("params").isJsonObject()
                            ? object.getAsJsonObject("params") : new JsonObject();
                    for (Map.Entry<String, JsonElement> param : params.entrySet()) {
                        try {
                            affix.params.put(param.getKey(), param.getValue().getAsDouble());
                        } catch (RuntimeException ignored) {
                            // keep other params
                        }
                    }
                    entry.affixes.add(affix);
                }
            }
            for (JsonElement element : array(json, "professionRequirements")) {
                if (!element.isJsonObject()) continue;
                JsonObject object = element.getAsJsonObject();
                entry.professionRequirements.add(new ProfessionReq(
                        str(object, "profession", ""),
                        integer(object, "level", 0)));
            }
            return entry;
        }

        /**
         * Builds an editable {@link Entry} from a parsed {@link TalentNode}, stripping the
         * supplied namespace from its identifiers.
         *
         * @param node      source node (fully-qualified ids)
         * @param namespace namespace to strip from identifiers
         * @return editable entry (relative ids)
         */
        public static Entry fromTalentNode(TalentNode node, String namespace) {
            Entry entry = new Entry();
            // Only the node id, prerequisites and connections lose the namespace; icon, item,
            // attribute, effect and affix ids are copied as-is.
            entry.id = stripNamespace(node.getId(), namespace);
            entry.name = node.getName();
            entry.description = node.getDescription();
            entry.icon = node.getIcon();
            entry.x = node.getX();
            entry.y = node.getY();
            entry.frameType = node.getFrameType();
            entry.startingTalent = node.isStartingTalent();
            entry.xpLevelCost = node.getXpLevelCost();
            entry.professionAttributeScale = node.getProfessionAttributeScale();

            for (String id : node.getPrerequisites()) {
                entry.prerequisites.add(stripNamespace(id, namespace));
            }
            for (String id : node.getConnections()) {
                entry.connections.add(stripNamespace(id, namespace));
            }
            for (TalentNode.ItemCost cost : node.getItemCosts()) {
                entry.itemCosts.add(new ItemCost(cost.getItemId(), cost.getCount()));
            }
            for (TalentNode.AttributeModifierData mod : node.getAttributeModifiers()) {
                entry.attributeModifiers.add(new AttributeMod(
                        mod.getAttribute(), mod.getAmount(), mod.getOperation()));
            }
            for (TalentNode.EffectData effect : node.getEffects()) {
                entry.effects.add(new Effect(effect.getEffect(), effect.getAmplifier()));
            }
            for (TalentNode.AffixData affix : node.getAffixes()) {
                Affix copy = new Affix(affix.getId());
                // Params are copied into this entry's own map rather than shared with the node.
                copy.params.putAll(affix.getParams());
                entry.affixes.add(copy);
            }
            for (TalentNode.ProfessionRequirement req : node.getProfessionRequirements()) {
                entry.professionRequirements.add(new ProfessionReq(
                        req.getProfessionId() == null ? "" : req.getProfessionId(), req.getLevel()));
            }
            return entry;
        }

        /**
         * Null ids pass through unchanged, and ids from other namespaces are kept whole.
         */
        private static String stripNamespace(String id, String namespace) {
            String prefix = namespace + ":";
            return id != null && id.startsWith(prefix) ? id.substring(prefix.length()) : id;
        }
    }

    /** A per-item cost ({@code item x count}). */
    public static class ItemCost {
        /**
         * Item id string as written in JSON; Entry.fromJson uses "" when it is missing and 1 when
         * the count is missing.
         */
        public String item;
        public int count;

        public ItemCost(String item, int count) {
            this.item = item;
            this.count = count;
        }
    }

    /** An attribute modifier as raw id + values. */
    public static class AttributeMod {
        /**
         * Operation defaults to "add" when parsed; the value is not checked against OPERATIONS
         * here.
         */
        public String attribute;
        public double amount;
        public String operation;

        public AttributeMod(String attribute, double amount, String operation) {
            this.attribute = attribute;
            this.amount = amount;
            this.operation = operation;
        }
    }

    /** A mob effect id with its amplifier. */
    public static class Effect {
        /**
         * Both fields are written to JSON as-is; a parsed amplifier defaults to 0.
         */
        public String effect;
        public int amplifier;

        public Effect(String effect, int amplifier) {
            this.effect = effect;
            this.amplifier = amplifier;
        }
    }

    /** An affix id with optional numeric parameters. */
    public static class Affix {
        public String id;
        /**
         * Insertion-ordered map, so params are written back in the order they were read or added;
         * entries that are not numeric never reach it from fromJson.
         */
        public final Map<String, Double> params = new LinkedHashMap<>();

        public Affix(String id) {
            this.id = id;
        }

        public Affix copy() {
            Affix copy = new Affix(id);
            copy.params.putAll(params);
            return copy;
        }
    }

    /** A profession level requirement of the talent. */
    public static class ProfessionReq {
        /**
         * May be "" when absent; Entry.toJson then writes only the level.
         */
        public String profession;
        public int level;

        public ProfessionReq(String profession, int level) {
            this.profession = profession;
            this.level = level;
        }
    }
}
