package site.seltazo.playeraffixes.talent;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.slf4j.Logger;

/**
 * Represents a talent node in the talent tree, parsed from JSON.
 *
 * <p>Naming convention: {@code name} and {@code description} fall back to
 * {@code talent.<namespace>.<shortId>.name} / {@code .desc} when omitted. An explicit
 * {@code name} may be either a localization key (contains {@code .}, no {@code §}, not
 * starting with a space, {@code [} or {@code (}) or a literal display string —
 * {@link #getDisplayName()} resolves both. Talents are identified and connected by their full
 * namespaced id; bare ids are qualified against the file's namespace.</p>
 */
public class TalentNode {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Full namespaced id, e.g. {@code playeraffixes:warrior_strike}. */
    private final String id;
    /** Owning page id; defaults to {@code main}. */
    private final String page;
    /** Display name text, falling back to {@code talent.<namespace>.<shortId>.name}. */
    private final String name;
    /** Description text, falling back to {@code talent.<namespace>.<shortId>.desc}. */
    private final String description;
    private final String icon; // Item ID or texture path
    private final int x;
    private final int y;
    private final boolean isStartingTalent;

    private final List<String> prerequisites; // Prerequisite talent ids (namespaced)
    private final List<ItemCost> itemCosts; // Items required to unlock
    private final int xpLevelCost; // Experience levels required to unlock
    private final List<String> connections; // Connected talent ids (namespaced)

    private final String frameType; // Defaults to "square"
    private final List<AttributeModifierData> attributeModifiers;
    private final List<EffectData> effects;
    private final List<AffixData> affixes;

    // Profession requirements
    private final List<ProfessionRequirement> professionRequirements;

    // Scale factor for the profession-level attribute bonus; 0 when absent.
    private final double professionAttributeScale;

    // Cached icon item and texture identifier (lazy loaded)
    private transient ItemStack cachedIconItem = null;
    private transient ResourceLocation cachedIconTexture = null;
    /**
     * Kept apart from the two caches because a failed resolution leaves both null. Without this
     * flag, every getter call would try the resolution again.
     */
    private transient boolean iconParsed = false;

    /**
     * A null list argument becomes a fresh empty list and a null frameType becomes square, so the
     * list getters never return null. Non-null lists are stored as given, not copied. A null or
     * empty page becomes main. id, name, description and icon are stored as passed.
     */
    public TalentNode(String id, String page, String name, String description, String icon, int x, int y,
                      boolean isStartingTalent, List<String> prerequisites, List<ItemCost> itemCosts,
                      int xpLevelCost, List<String> connections, String frameType,
                      List<AttributeModifierData> attributeModifiers, List<EffectData> effects,
                      List<AffixData> affixes, List<ProfessionRequirement> professionRequirements,
                      double professionAttributeScale) {
        this.id = id;
        this.page = (page == null || page.isEmpty()) ? TalentPage.DEFAULT_ID : page;
        this.name = name;
        this.description = description;
        this.icon = icon;
        this.x = x;
        this.y = y;
        this.isStartingTalent = isStartingTalent;
        this.prerequisites = prerequisites != null ? prerequisites : new ArrayList<>();
        this.itemCosts = itemCosts != null ? itemCosts : new ArrayList<>();
        this.xpLevelCost = xpLevelCost;
        this.connections = connections != null ? connections : new ArrayList<>();
        this.frameType = frameType != null ? frameType : "square";
        this.attributeModifiers = attributeModifiers != null ? attributeModifiers : new ArrayList<>();
        this.effects = effects != null ? effects : new ArrayList<>();
        this.affixes = affixes != null ? affixes : new ArrayList<>();
        this.professionRequirements = professionRequirements != null ? professionRequirements : new ArrayList<>();
        this.professionAttributeScale = professionAttributeScale;
    }

    /** Parse from JSON (page from the JSON's own {@code page} field, defaulting to {@code main}). */
    public static TalentNode fromJson(JsonObject json, String namespace) {
        String page = json.has("page") ? json.get("page").getAsString() : TalentPage.DEFAULT_ID;
        return fromJson(json, namespace, page);
    }

    /**
     * Parse from JSON with an explicit owning page (used when nodes are nested inside a
     * page file, so they inherit that page). The {@code page} field of the JSON is ignored.
     */
    public static TalentNode fromJson(JsonObject json, String namespace, String pageId) {
        // id is required, and a missing id field fails the parse with an exception. It is
        // qualified first so the fallback keys below carry the namespace. For example,
        // warrior_strike in namespace playeraffixes yields
        // talent.playeraffixes.warrior_strike.name.
        String id = qualify(json.get("id").getAsString(), namespace);
        // The colon becomes a dot to form the key. An id that already has its own namespace keeps
        // it, so other:x yields talent.other.x.desc.
        String keyId = id.replace(':', '.');
        String name = json.has("name") ? json.get("name").getAsString() : "talent." + keyId + ".name";
        String description = json.has("description") ? json.get("description").getAsString() : "talent." + keyId + ".desc";
        // An omitted icon falls back to this item id.
        String icon = json.has("icon") ? json.get("icon").getAsString() : "minecraft:barrier";

        int x = json.has("x") ? json.get("x").getAsInt() : 0;
        int y = json.has("y") ? json.get("y").getAsInt() : 0;
        boolean isStartingTalent = json.has("isStartingTalent") && json.get("isStartingTalent").getAsBoolean();

        List<String> prerequisites = new ArrayList<>();
        if (json.has("prerequisites")) {
            JsonArray prereqArray = json.getAsJsonArray("prerequisites");
            for (JsonElement elem : prereqArray) {
                // Qualified at parse time so the entries compare equal to the full ids of other
                // nodes. Connections below follow the same rule.
                prerequisites.add(qualify(elem.getAsString(), namespace));
            }
        }

        List<ItemCost> itemCosts = new ArrayList<>();
        if (json.has("itemCost")) {
            JsonArray costArray = json.getAsJsonArray("itemCost");
            for (JsonElement elem : costArray) {
                JsonObject costObj = elem.getAsJsonObject();
                String itemId = costObj.get("item").getAsString();
                // count defaults to 1. Zero or negative values are kept as given.
                int count = costObj.has("count") ? costObj.get("count").getAsInt() : 1;
                itemCosts.add(new ItemCost(itemId, count));
            }
        }

        // 0 when absent, meaning no level cost.
        int xpLevelCost = json.has("xpLevelCost") ? json.get("xpLevelCost").getAsInt() : 0;

        List<String> connections = new ArrayList<>();
        if (json.has("connections")) {
            JsonArray connArray = json.getAsJsonArray("connections");
            for (JsonElement elem : connArray) {
                connections.add(qualify(elem.getAsString(), namespace));
            }
        }

        List<AttributeModifierData> attributeModifiers = new ArrayList<>();
        if (json.has("attributeModifiers")) {
            JsonArray attrArray = json.getAsJsonArray("attributeModifiers");
            for (JsonElement elem : attrArray) {
                JsonObject attrObj = elem.getAsJsonObject();
                String attribute = attrObj.get("attribute").getAsString();
                double amount = attrObj.get("amount").getAsDouble();
                // Any string other than multiply_base or multiply_total, in any case, later maps
                // to ADDITION in getOperationEnum.
                String operation = attrObj.has("operation") ? attrObj.get("operation").getAsString() : "add";
                attributeModifiers.add(new AttributeModifierData(attribute, amount, operation));
            }
        }

        List<EffectData> effects = new ArrayList<>();
        if (json.has("effects")) {
            JsonArray effectArray = json.getAsJsonArray("effects");
            for (JsonElement elem : effectArray) {
                JsonObject effectObj = elem.getAsJsonObject();
                String effect = effectObj.get("effect").getAsString();
                int amplifier = effectObj.has("amplifier") ? effectObj.get("amplifier").getAsInt() : 0;
                effects.add(new EffectData(effect, amplifier));
            }
        }

        List<AffixData> affixes = new ArrayList<>();
        if (json.has("affixes")) {
            JsonArray affixArray = json.getAsJsonArray("affixes");
            for (JsonElement elem : affixArray) {
                // A bare string gives an affix with empty params, and an object must carry id.
                // Entries of any other JSON type, such as arrays or null, are skipped without
                // error.
                if (elem.isJsonPrimitive()) {
                    affixes.add(new AffixData(elem.getAsString(), new HashMap<>()));
                } else if (elem.isJsonObject()) {
                    JsonObject affixObj = elem.getAsJsonObject();
                    String affixId = affixObj.get("id").getAsString();
                    Map<String, Double> params = new HashMap<>();
                    if (affixObj.has("params")) {
                        JsonObject paramsObj = affixObj.getAsJsonObject("params");
                        for (Map.Entry<String, JsonElement> entry : paramsObj.entrySet()) {
                            // Every param value must be numeric; a non-numeric value fails the
                            // parse.
                            params.put(entry.getKey(), entry.getValue().getAsDouble());
                        }
                    }
                    affixes.add(new AffixData(affixId, params));
                }
            }
        }

        String frameType = json.has("frameType") ? json.get("frameType").getAsString() : "square";

        // Profession requirements: prefer the {@code professionRequirements} array; fall back to the
        // single {@code requiredProfession}/{@code requiredProfessionLevel} pair.
        List<ProfessionRequirement> professionRequirements = new ArrayList<>();
        // When this array is present, the single requiredProfession pair is ignored entirely, even
        // if it is set.
        if (json.has("professionRequirements")) {
            JsonArray profArray = json.getAsJsonArray("professionRequirements");
            for (JsonElement elem : profArray) {
                JsonObject profObj = elem.getAsJsonObject();
                String profId = profObj.has("profession") ? profObj.get("profession").getAsString() : null;
                int level = profObj.has("level") ? profObj.get("level").getAsInt() : 0;
                // Entries with neither a profession nor a positive level are dropped. In this form
                // an empty profession string is kept as an empty string, not turned into null.
                if (profId != null || level > 0) {
                    professionRequirements.add(new ProfessionRequirement(profId, level));
                }
            }
        } else if (json.has("requiredProfession") || json.has("requiredProfessionLevel")) {
            // Only in the single-field form does an empty profession string count as absent.
            String profId = json.has("requiredProfession") && !json.get("requiredProfession").getAsString().isEmpty()
                    ? json.get("requiredProfession").getAsString() : null;
            int level = json.has("requiredProfessionLevel") ? json.get("requiredProfessionLevel").getAsInt() : 0;
            if (profId != null || level > 0) {
                professionRequirements.add(new ProfessionRequirement(profId, level));
            }
        }

        // Level-scaled attribute bonus factor, 0 when absent.
        double professionAttributeScale = json.has("professionAttributeScale")
                ? json.get("professionAttributeScale").getAsDouble() : 0.0;

        // pageId is passed through as is; the constructor turns null or empty into main.
        return new TalentNode(id, pageId, name, description, icon, x, y, isStartingTalent,
                prerequisites, itemCosts, xpLevelCost, connections, frameType,
                attributeModifiers, effects, affixes, professionRequirements, professionAttributeScale);
    }

    /** Qualify an id with {@code namespace} when it has no explicit namespace. */
    public static String qualify(String id, String namespace) {
        // A null id yields an empty string and is not qualified. Ids containing a colon, or a null
        // or empty namespace, leave the id unchanged. For example, strike with playeraffixes gives
        // playeraffixes:strike.
        if (id == null) return "";
        return (id.contains(":") || namespace == null || namespace.isEmpty()) ? id : namespace + ":" + id;
    }

    /**
     * Convert to JSON. Ids are written fully qualified.
     */
    public JsonObject toJson() {
        // name and description are written even when they hold the fallback keys, so re-parsing
        // yields the same strings. Empty lists and a zero scale are omitted, and the parser reads
        // them back as the same defaults.
        JsonObject json = new JsonObject();

        json.addProperty("id", id);
        json.addProperty("page", page);
        json.addProperty("name", name);
        json.addProperty("description", description);
        json.addProperty("icon", icon);
        json.addProperty("x", x);
        json.addProperty("y", y);
        json.addProperty("frameType", frameType);
        json.addProperty("isStartingTalent", isStartingTalent);
        json.addProperty("xpLevelCost", xpLevelCost);

        if (!prerequisites.isEmpty()) {
            JsonArray prereqArray = new JsonArray();
            prerequisites.forEach(prereqArray::add);
            json.add("prerequisites", prereqArray);
        }

        if (!connections.isEmpty()) {
            JsonArray connArray = new JsonArray();
            connections.forEach(connArray::add);
            json.add("connections", connArray);
        }

        if (!itemCosts.isEmpty()) {
            JsonArray costArray = new JsonArray();
            for (ItemCost cost : itemCosts) {
                JsonObject costObj = new JsonObject();
                costObj.addProperty("item", cost.getItemId());
                costObj.addProperty("count", cost.getCount());
                costArray.add(costObj);
            }
            json.add("itemCost", costArray);
        }

        if (!attributeModifiers.isEmpty()) {
            JsonArray attrArray = new JsonArray();
            for (AttributeModifierData modifier : attributeModifiers) {
                JsonObject attrObj = new JsonObject();
                attrObj.addProperty("attribute", modifier.getAttribute());
                attrObj.addProperty("amount", modifier.getAmount());
                attrObj.addProperty("operation", modifier.getOperation());
                attrArray.add(attrObj);
            }
            json.add("attributeModifiers", attrArray);
        }

        if (!effects.isEmpty()) {
            JsonArray effectArray = new JsonArray();
            for (EffectData effect : effects) {
                JsonObject effectObj = new JsonObject();
                effectObj.addProperty("effect", effect.getEffect());
                effectObj.addProperty("amplifier", effect.getAmplifier());
                effectArray.add(effectObj);
            }
            json.add("effects", effectArray);
        }

        if (!affixes.isEmpty()) {
            JsonArray affixArray = new JsonArray();
            for (AffixData affix : affixes) {
                JsonObject affixObj = new JsonObject();
                affixObj.addProperty("id", affix.getId());
                // params is written only when non-empty. A bare-string affix therefore comes back
                // as an object with only id, which parses to the same data.
                if (!affix.getParams().isEmpty()) {
                    JsonObject paramsObj = new JsonObject();
                    affix.getParams().forEach(paramsObj::addProperty);
                    affixObj.add("params", paramsObj);
                }
                affixArray.add(affixObj);
            }
            json.add("affixes", affixArray);
        }

        // Always written in array form, so a node parsed from the single requiredProfession pair
        // is normalized.
        if (!professionRequirements.isEmpty()) {
            JsonArray profArray = new JsonArray();
            for (ProfessionRequirement req : professionRequirements) {
                JsonObject profObj = new JsonObject();
                // An empty profession id is omitted. On re-parse such an entry with level 0 is
                // then dropped, because profession reads as null.
                if (req.getProfessionId() != null && !req.getProfessionId().isEmpty()) {
                    profObj.addProperty("profession", req.getProfessionId());
                }
                profObj.addProperty("level", req.getLevel());
                profArray.add(profObj);
            }
            json.add("professionRequirements", profArray);
        }

        if (professionAttributeScale != 0.0) {
            json.addProperty("professionAttributeScale", professionAttributeScale);
        }

        return json;
    }

    /** Parse the icon once: either a texture icon or an item icon. */
    private void parseIcon() {
        if (iconParsed) return;
        // The flag is set before resolving. If TalentIcons throws, later calls do not retry, and
        // the getters fall back as if nothing resolved.
        iconParsed = true;
        // Exactly one cache can be filled. hasItemIcon is false for texture icons and for item
        // icons that resolve to null.
        if (TalentIcons.isTextureIcon(icon)) {
            cachedIconTexture = TalentIcons.textureFor(icon);
        } else {
            cachedIconItem = TalentIcons.itemFor(icon);
        }
    }

    /** True when the icon resolved to an item. */
    public boolean hasItemIcon() {
        parseIcon();
        return cachedIconItem != null;
    }

    /**
     * Get the icon item stack (parsed from JSON).
     * Returns the resolved item if the icon is an item;
     * otherwise returns a fallback item stack (use getIconTexture for texture icons).
     */
    public ItemStack getIconItem() {
        parseIcon();
        // The fallback is built fresh on each call, while a resolved icon is one shared stack
        // returned every time.
        return cachedIconItem != null ? cachedIconItem : new ItemStack(Items.f_42127_);
    }

    /**
     * Get the icon texture identifier (parsed from JSON).
     * Only returns a texture if the icon is a texture icon.
     * Returns null if the icon is an item ID.
     */
    public ResourceLocation getIconTexture() {
        parseIcon();
        return cachedIconTexture;
    }

    // Getters
    public String getId() { return id; }

    public String getPage() { return page; }

    public String getName() { return name; }

    public String getDescription() { return description; }

    public String getIcon() { return icon; }

    public int getX() { return x; }

    public int getY() { return y; }

    public boolean isStartingTalent() { return isStartingTalent; }

    public List<String> getPrerequisites() { return prerequisites; }

    public List<ItemCost> getItemCosts() { return itemCosts; }

    public int getXpLevelCost() { return xpLevelCost; }

    public List<String> getConnections() { return connections; }

    public String getFrameType() { return frameType; }

    public List<AttributeModifierData> getAttributeModifiers() { return attributeModifiers; }

    public List<EffectData> getEffects() { return effects; }

    public List<AffixData> getAffixes() { return affixes; }

    /** Gets the parameterized data of a specific affix, or null if not present. */
    public AffixData getAffixData(String affixId) {
        // Returns the first exact match, so a later duplicate id is never seen. Affix ids are not
        // namespace-qualified by the parser.
        for (AffixData data : affixes) {
            if (data.getId().equals(affixId)) {
                return data;
            }
        }
        return null;
    }

    public List<ProfessionRequirement> getProfessionRequirements() { return professionRequirements; }

    /** Get the level-scaled attribute scale factor; 0 when not set. */
    public double getProfessionAttributeScale() { return professionAttributeScale; }

    /** Heuristic: does this string look like a lang key rather than a literal display string? */
    public static boolean isLocalizationKey(String text) {
        // A string with a dot counts as a key unless it has a section sign or starts with a space,
        // [ or (. Examples: talent.playeraffixes.strike.name is a key, Strike is literal, (1.5x
        // damage) is literal. Plain text like Deals 1.5 damage is treated as a key.
        return text != null && !text.isEmpty() && !text.contains("§") && text.contains(".")
                && !text.startsWith(" ") && !text.startsWith("[") && !text.startsWith("(");
    }

    /** Displayable name: resolves a lang-key-shaped {@code name}, otherwise uses it literally. */
    public Component getDisplayName() {
        return isLocalizationKey(name)
                ? Component.m_237115_(name)
                : Component.m_237113_(name);
    }

    /** Displayable description: resolves a lang-key-shaped {@code description}, otherwise literal. */
    public Component getDisplayDescription() {
        return isLocalizationKey(description)
                ? Component.m_237115_(description)
                : Component.m_237113_(description);
    }

    /**
     * Inner class for item cost data.
     */
    public static class ItemCost {
        private final String itemId;
        private final int count;
        /**
         * Built once with count and never invalidated. The same mutable stack is returned on every
         * call, so changes to it show in later results.
         */
        private transient ItemStack cachedStack = null; // Lazy-parsed item stack

        public ItemCost(String itemId, int count) {
            this.itemId = itemId;
            this.count = count;
        }

        public String getItemId() { return itemId; }
        public int getCount() { return count; }

        /**
         * Get the ItemStack for this cost item (cached lazy-parsed).
         */
        public ItemStack getItemStack() {
            if (cachedStack == null) {
                ResourceLocation itemRL = ResourceLocation.m_135820_(itemId);
                // A null location falls back to the same item that triggers the warning below.
                // Unparseable ids are therefore logged along with unregistered ones.
                Item item = itemRL != null ? BuiltInRegistries.f_257033_.m_7745_(itemRL) : Items.f_41852_;
                // Because the stack is cached, this warns at most once per ItemCost instance.
                if (item == Items.f_41852_ && LOGGER.isWarnEnabled()) {
                    LOGGER.warn("Talent cost references an unknown item id: '{}'", itemId);
                }
                cachedStack = new ItemStack(item, count);
            }
            return cachedStack;
        }
    }

    /**
     * Inner class for attribute modifier data.
     */
    public static class AttributeModifierData {
        private final String attribute;
        private final double amount;
        private final String operation;

        public AttributeModifierData(String attribute, double amount, String operation) {
            this.attribute = attribute;
            this.amount = amount;
            this.operation = operation;
        }

        public String getAttribute() { return attribute; }
        public double getAmount() { return amount; }
        public String getOperation() { return operation; }

        /**
         * Convert operation string to AttributeModifier.Operation.
         */
        public AttributeModifier.Operation getOperationEnum() {
            // Matching is case-insensitive. The parser's default add, and any unrecognized string,
            // fall to the default branch.
            return switch (operation.toLowerCase()) {
                case "multiply_base" -> AttributeModifier.Operation.MULTIPLY_BASE;
                case "multiply_total" -> AttributeModifier.Operation.MULTIPLY_TOTAL;
                default -> AttributeModifier.Operation.ADDITION;
            };
        }
    }

    /**
     * Inner class for effect data.
     */
    public static class EffectData {
        private final String effect;
        private final int amplifier;

        public EffectData(String effect, int amplifier) {
            this.effect = effect;
            this.amplifier = amplifier;
        }

        public String getEffect() { return effect; }
        public int getAmplifier() { return amplifier; }
    }

    /**
     * Inner class for profession requirement data.
     * Represents a requirement for a specific profession at a certain level.
     */
    public static class ProfessionRequirement {
        /**
         * Null when the JSON gave only a positive level.
         */
        private final String professionId;  // Profession ID (may be null)
        private final int level;           // Minimum profession level requirement

        public ProfessionRequirement(String professionId, int level) {
            this.professionId = professionId;
            this.level = level;
        }

        public String getProfessionId() { return professionId; }
        public int getLevel() { return level; }
    }

    /**
     * Parameterized affix reference. Allows {@code affixes} entries as a bare id string
     * or an object with id+params to configure the affix differently per talent.
     */
    public static class AffixData {
        private final String id;
        private final Map<String, Double> params;

        public AffixData(String id, Map<String, Double> params) {
            this.id = id;
            // A null params map becomes an empty map; a non-null map is stored as given.
            this.params = params != null ? params : new HashMap<>();
        }

        public String getId() { return id; }
        public Map<String, Double> getParams() { return params; }

        /** Get a named parameter, or the default value if absent. */
        public double getParam(String key, double defaultValue) {
            return params.getOrDefault(key, defaultValue);
        }
    }
}
