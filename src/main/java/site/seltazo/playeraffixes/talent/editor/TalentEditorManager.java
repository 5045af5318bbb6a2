/*
 * Keeps a folder of JSON talent documents under the config directory, and lets the in-game editor
 * list, load and save them. Loading parses one file, or builds a starting document from the live
 * talent pages when the file is missing or broken. Saving parses the posted JSON, checks its
 * namespace and file name, repairs the document in place while collecting warnings, and writes it
 * to disk. It then reloads the config layer of TalentTreeManager and resyncs clients through
 * TalentSync, in that order. The listing, default-name, load and store-read methods first run a
 * one-time move of the old datapack folder into the store, guarded by a shared static flag.
 */
package site.seltazo.playeraffixes.talent.editor;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

import site.seltazo.playeraffixes.networking.TalentSync;
import site.seltazo.playeraffixes.talent.TalentPage;
import site.seltazo.playeraffixes.talent.TalentTreeManager;

/**
 * Custodian of the on-disk talent store written by the editor.
 *
 * <h3>Store location</h3>
 * Talents are written into <strong>{@code <configDir>/playeraffixes/talents/}</strong>.
 * <strong>One or more {@code .json} files</strong> make up the store, and every save
 * rewrites <em>only</em> the file it was saved to – saving a different document leaves the
 * others untouched. Each file is one namespace / document.
 *
 * After a save the config layer of {@link TalentTreeManager} is reloaded so the new content
 * is live immediately.
 */
public final class TalentEditorManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Store folder: {@code config/<this>/} holds <em>one or more</em> {@code .json} talent files. */
    public static final String STORE_FOLDER = "playeraffixes/talents";

    /**
     * Resolved against the game directory, not the config directory; the migration scans only its
     * data subfolder.
     */
    private static final String LEGACY_PACK_FOLDER = "playeraffixes_talents";

    /** Minimum vanilla permission level that may open/edit/save the editor (OP level 2). */
    public static final int EDITOR_PERMISSION_LEVEL = 2;

    /**
     * Cap on the talents kept in one saved document, counted across all of its pages in page
     * order; readStore does not apply it across files.
     */
    private static final int MAX_TALENTS = 1024;

    /** Namespace values are file-safe tokens only. */
    private static final Pattern NAMESPACE_PATTERN = Pattern.compile("[a-z0-9_.-]{1,64}");
    /** A document's file name: store-relative, lowercase, no spaces/paths, no extension. */
    private static final Pattern FILE_NAME_PATTERN = Pattern.compile("[a-z0-9_.-]{1,64}");
    /**
     * Used for page, talent and affix ids: '/' is allowed but ':' is not, so these ids carry no
     * namespace prefix.
     */
    private static final Pattern SHORT_ID_PATTERN = Pattern.compile("[a-z0-9/._-]{1,128}");
    /**
     * Used for namespaced values such as item, effect and attribute ids, backgrounds and icons: it
     * adds ':' and allows up to 160 characters.
     */
    private static final Pattern REFERENCE_PATTERN = Pattern.compile("[a-z0-9/._:-]{1,160}");

    /**
     * Volatile so every thread sees the flag once it is set; it is set before the migration work
     * starts, so a failed or partial run is not repeated in the same process.
     */
    private static volatile boolean legacyMigrationDone;

    /**
     * Static-only holder; never instantiated.
     */
    private TalentEditorManager() {
    }

    /* =========================================================== */
    /*  Store paths                                           */
    /* =========================================================== */

    /**
     * Folder that holds the talent files
     * ({@code <configDir>/playeraffixes/talents}).
     */
    public static Path storeRoot() {
        // The config directory is looked up on every call; nothing is cached.
        return FMLPaths.CONFIGDIR.get().resolve(STORE_FOLDER);
    }

    /** Path of one document's file: {@code <storeRoot>/<fileName>.json}. */
    public static Path documentPath(String fileName) {
        // No check happens here; load and save run the name through FILE_NAME_PATTERN before
        // calling this.
        return storeRoot().resolve(fileName + ".json");
    }

    /**
     * The {@code .json} files currently in the store, as fileNames (sorted, no path, no
     * extension). Non-recursive. Empty when the store folder does not exist yet.
     */
    public static List<String> listDocuments() {
        List<String> names = new ArrayList<>();
        Path root = storeRoot();
        if (!Files.isDirectory(root)) {
            return names;
        }
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(root, "*.json")) {
            for (Path path : stream) {
                String name = path.getFileName().toString();
                // Drops the five-character extension, e.g. "editor.json" becomes "editor".
                names.add(name.substring(0, name.length() - ".json".length()));
            }
        } catch (IOException e) {
            // On an I/O error the names collected so far are still sorted and returned.
            LOGGER.warn("Could not list the talent editor store {}: {}", root, e.toString());
        }
        // Sorting keeps the result independent of directory order, so defaultFileName picks the
        // alphabetically first file, e.g. ["alpha", "editor"] gives "alpha".
        Collections.sort(names);
        return names;
    }

    /**
     * The document the editor opens on: the first existing store file, or {@code "editor"} when the
     * store is still empty. Migrates the old generated datapack once on demand, so the answer
     * already reflects it.
     */
    public static String defaultFileName() {
        // Runs before listing so that files moved from the old datapack can already be chosen.
        migrateLegacyStore();
        List<String> files = listDocuments();
        // "editor" is the same fallback that load uses for unusable names.
        return files.isEmpty() ? "editor" : files.get(0);
    }

    /* =========================================================== */
    /*  Legacy migration                                          */
    /* =========================================================== */

    /**
     * Migrates documents from the older generated-datapack store
     * ({@code <gameDir>/playeraffixes_talents/data/*\/talent_trees/}) into the config store, at
     * most once per process. A migrated file becomes one <em>document</em> (named
     * {@code <datapackNamespace>_<file>}), so every former file stays its own
     * file. Existing config files are never overwritten; the old folder itself
     * is left untouched.
     */
    private static void migrateLegacyStore() {
        if (legacyMigrationDone) {
            return;
        }
        // Set before the folder check, so a missing legacy folder also counts as done.
        legacyMigrationDone = true;
        Path legacyData = FMLPaths.GAMEDIR.get().resolve(LEGACY_PACK_FOLDER).resolve("data");
        if (!Files.isDirectory(legacyData)) {
            return;
        }
        int copied = 0;
        // Every child of data is treated as a namespace; an entry without a talent_trees directory
        // inside is skipped.
        try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(legacyData)) {
            for (Path namespaceDir : namespaces) {
                Path treeDir = namespaceDir.resolve("talent_trees");
                if (!Files.isDirectory(treeDir)) {
                    continue;
                }
                String datapackNamespace = namespaceDir.getFileName().toString();
                try (DirectoryStream<Path> files = Files.newDirectoryStream(treeDir, "*.json")) {
                    for (Path file : files) {
                        String name = file.getFileName().toString();
                        name = name.substring(0, name.length() - ".json".length());
                        // E.g. namespace folder "mypack" and file "warrior.json" give the document
                        // name "mypack_warrior".
                        String targetName = datapackNamespace + "_" + name;
                        Path target = documentPath(targetName);
                        // A name already in the store keeps the config copy; the legacy file is
                        // skipped, not merged.
                        if (Files.exists(target)) {
                            continue;
                        }
                        // A parse or conversion error here jumps to the outer catch, which ends
                        // the whole migration; files written before it stay in the store.
                        JsonObject root = JsonParser
                                .parseString(Files.readString(file, StandardCharsets.UTF_8))
                                .getAsJsonObject();
                        TalentEditorDocument document = TalentEditorDocument.fromJson(root);
                        // The namespace and file name inside the document are set to match its new
                        // place in the store.
                        document.setNamespace(datapackNamespace);
                        document.setFileName(targetName);
                        // Creates the store folder on the first migrated file.
                        Files.createDirectories(target.getParent());
                        Files.writeString(target, document.toJson(), StandardCharsets.UTF_8);
                        copied++;
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.warn("Could not migrate the old generated datapack at {}: {}", legacyData, e.toString());
            // Returning here skips the summary log, so a partial migration is reported only by the
            // warning.
            return;
        }
        if (copied > 0) {
            LOGGER.info("Migrated {} talent file(s) from {} into the config store {}",
                    copied, legacyData.getParent(), storeRoot());
        }
    }

    /* =========================================================== */
    /*  Load                                                 */
    /* =========================================================== */

    /**
     * Loads one document from the store for the editor. A missing or malformed file yields
     * a document pre-filled from the live talents (bootstrap), with the given
     * {@code fileName}, so the operator can always start editing.
     */
    public static TalentEditorDocument load(String fileName) {
        // Migration runs first so a migrated file can be opened by name.
        migrateLegacyStore();
        // Names with characters outside [a-z0-9_.-], or with "." or dot runs, fall back to
        // "editor", so the resolved path stays a single entry inside storeRoot.
        String safeName = isUsableFileName(fileName) ? fileName : "editor";
        Path path = documentPath(safeName);
        // A missing path or a directory fails this test and leads to the bootstrap document below.
        if (Files.isRegularFile(path)) {
            try {
                JsonObject root = JsonParser
                        .parseString(Files.readString(path, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                TalentEditorDocument document = TalentEditorDocument.fromJson(root);
                document.setFileName(safeName); // the file's name wins over the in-file marker
                return document;
            } catch (Exception e) {
                // Reached by unreadable files, invalid JSON, a root that is not an object
                // (getAsJsonObject throws) and errors from fromJson.
                LOGGER.warn("Could not read the talent editor file {}: {}", path, e.toString());
                // fall through to bootstrap – the broken file is preserved until the next save
            }
        }
        // Uses the fixed namespace "playeraffixes" and the requested file name; nothing is written
        // until the operator saves.
        TalentEditorDocument document = new TalentEditorDocument("playeraffixes", safeName);
        document.bootstrapFrom(TalentTreeManager.getInstance().getPages());
        return document;
    }

    /* =========================================================== */
    /*  Store read                                                */
    /* =========================================================== */

    /** Raw, unvalidated content of the whole store: the design pages of every file. */
    public record StoreContent(List<TalentPage> pages) {
    }

    /**
     * Reads every {@code .json} file in the store and returns all of its pages, in stable order.
     * Malformed and non-object files are skipped non-destructively (logged with the parser error).
     */
    public static StoreContent readStore() {
        migrateLegacyStore();
        List<TalentPage> pages = new ArrayList<>();

        // Files are read in sorted name order and each file's pages in document order, which gives
        // the stable page order.
        for (String fileName : listDocuments()) {
            Path path = documentPath(fileName);
            try {
                JsonObject root = JsonParser
                        .parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
                TalentEditorDocument document = TalentEditorDocument.fromJson(root);
                // Pages come straight from the file without sanitising, and unlike load the file's
                // own name is not written back into the document.
                pages.addAll(document.toTalentPages());
            } catch (Exception e) {
                // A bad file is logged at error level and skipped; the other files still
                // contribute their pages.
                LOGGER.error("Could not read the talent editor file {}: {}", path, e.toString());
            }
        }
        // Returns an unmodifiable snapshot, so callers cannot change the collected list.
        return new StoreContent(List.copyOf(pages));
    }

    /* =========================================================== */
    /*  Save                                                 */
    /* =========================================================== */

    public static final class Result {
        /**
         * True only when the file was written and the reload and resync ran.
         */
        public final boolean success;
        /**
         * Translatable chat feedback for the operator, built from the
         * message.playeraffixes.editor.* keys.
         */
        public final Component message;
        /** The sanitised document to display again; {@code null} on failure. */
        public final String documentJson;

        /**
         * Private, so instances come only from the two factories below.
         */
        private Result(boolean success, Component message, String documentJson) {
            this.success = success;
            this.message = message;
            this.documentJson = documentJson;
        }

        /**
         * Carries the JSON of the document as sanitised and written.
         */
        public static Result success(Component message, String documentJson) {
            return new Result(true, message, documentJson);
        }

        /**
         * A failure never carries document JSON.
         */
        public static Result failure(Component message) {
            return new Result(false, message, null);
        }
    }

    /**
     * Validates, sanitises and persists a document posted by the editor. On success the config
     * layer is rebuilt so the new content is live immediately, and {@link TalentSync} resyncs.
     *
     * @param server       current server (for the sync)
     * @param documentJson JSON produced by the editor UI
     */
    public static Result save(MinecraftServer server, String documentJson) {
        TalentEditorDocument document;
        try {
            // Any parse error becomes an invalid_json failure; String.valueOf turns a null
            // exception message into "null". Failures up to the write leave disk and live talents
            // unchanged.
            document = TalentEditorDocument.fromJson(documentJson);
        } catch (Exception e) {
            return Result.failure(Component.m_237110_(
                    "message.playeraffixes.editor.invalid_json", String.valueOf(e.getMessage())));
        }

        // Trimmed and lowercased before checking, e.g. " MyPack " becomes "mypack" and passes,
        // while "my pack" fails on the space.
        String namespace = document.getNamespace() == null ? "" : document.getNamespace().trim().toLowerCase(Locale.ROOT);
        String fileName = document.getFileName() == null ? "" : document.getFileName().trim().toLowerCase(Locale.ROOT);
        // isPathShaped also rejects values the pattern allows, e.g. "a..b" or ".".
        if (!NAMESPACE_PATTERN.matcher(namespace).matches() || isPathShaped(namespace)) {
            return Result.failure(Component.m_237110_("message.playeraffixes.editor.invalid_namespace", namespace));
        }
        if (!FILE_NAME_PATTERN.matcher(fileName).matches() || isPathShaped(fileName)) {
            return Result.failure(Component.m_237110_("message.playeraffixes.editor.invalid_file_name", fileName));
        }
        // The normalised values are written back so both the saved file and the returned JSON
        // carry them.
        document.setNamespace(namespace);
        document.setFileName(fileName);

        List<String> warnings = new ArrayList<>();
        // Mutates the document in place and only adds warnings; sanitising never makes the save
        // fail.
        sanitize(document, warnings);

        // The target comes from the document's own file name, so saving under a new name creates a
        // new file and leaves the old one in place.
        Path path = documentPath(fileName);
        try {
            // Lets the first save work before the store folder exists.
            Files.createDirectories(path.getParent());
            // With no open options, writeString creates the file or truncates and overwrites it.
            Files.writeString(path, document.toJson(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A failed write returns before the reload and resync, and the collected warnings are
            // not logged.
            LOGGER.error("Failed to write the talent editor file {}", path, e);
            return Result.failure(Component.m_237110_(
                    "message.playeraffixes.editor.write_failed", String.valueOf(e.getMessage())));
        }
        for (String warning : warnings) {
            LOGGER.warn("Talent editor sanitised something: {}", warning);
        }

        // Must follow the write so the rebuilt config layer reads the new file; the returned count
        // is reported as the talents the whole store now provides.
        int loaded = TalentTreeManager.getInstance().reloadConfigLayer();
        // Runs after the reload so clients receive the rebuilt content.
        TalentSync.resyncAfterReload(server);

        // Counted after sanitising, so it reflects the MAX_TALENTS cap.
        int fileTalents = totalTalents(document);
        LOGGER.info("Talent editor wrote {} page(s) / {} talent(s) to {}; the store now provides {} talent(s)",
                document.getPages().size(), fileTalents, path, loaded);
        // Both keys get path, page count, file talent count and store count; the warning variant
        // adds the number of warnings as a fifth argument.
        Component message = warnings.isEmpty()
                ? Component.m_237110_("message.playeraffixes.editor.saved",
                        displayPath(path), document.getPages().size(), fileTalents, loaded)
                : Component.m_237110_("message.playeraffixes.editor.saved_with_warnings",
                        displayPath(path), document.getPages().size(), fileTalents, loaded, warnings.size());
        // Sends back the sanitised form so the editor shows exactly what was stored.
        return Result.success(message, document.toJson());
    }

    /**
     * Sums talents over every page of the document.
     */
    private static int totalTalents(TalentEditorDocument document) {
        int total = 0;
        for (TalentEditorDocument.Page page : document.getPages()) {
            total += page.talents.size();
        }
        return total;
    }

    /**
     * A file name used as a single store-relative token: the usual slug rules (lowercase,
     * file-safe, no spaces/path parts) <em>and</em> a shape guard – {@code "."}, {@code ".."}
     * and dot runs must never resolve outside the store folder.
     */
    private static boolean isUsableFileName(String fileName) {
        // The null check comes first because the matcher would throw on null.
        return fileName != null
                && FILE_NAME_PATTERN.matcher(fileName).matches()
                && !isPathShaped(fileName);
    }

    /** {@code true} for values that name path segments (empty, {@code .}, {@code ..}, dot runs). */
    private static boolean isPathShaped(String value) {
        // E.g. ".", ".." and "a..b" give true, while "a.b" gives false.
        return value.isEmpty() || value.equals(".") || value.contains("..");
    }

    /** The store path relative to the game dir, for chat feedback ({@code config/playeraffixes/...}). */
    private static String displayPath(Path path) {
        // Both sides are made absolute and normalised so relativize compares like with like, e.g.
        // game dir /srv/mc and file /srv/mc/config/playeraffixes/talents/x.json give
        // config/playeraffixes/talents/x.json.
        Path root = FMLPaths.GAMEDIR.get().toAbsolutePath().normalize();
        Path absolute = path.toAbsolutePath().normalize();
        try {
            return root.relativize(absolute).toString();
        } catch (IllegalArgumentException e) {
            // relativize throws when no relative path exists, such as on a different root; the
            // absolute path is shown then.
            return absolute.toString();
        }
    }

    /* =========================================================== */
    /*  Sanitise                                              */
    /* =========================================================== */

    private static void sanitize(TalentEditorDocument document, List<String> warnings) {
        // Page ids must be unique among this document's pages; the talent set is shared by all
        // pages, so talent ids are unique across the whole document but not across files.
        Set<String> seenPageIds = new HashSet<>();
        Set<String> seenTalentIds = new HashSet<>();

        for (TalentEditorDocument.Page page : document.getPages()) {
            String originalPageId = page.id;
            // Repair comes first and an unrepairable id becomes "page", before uniqueness is
            // applied.
            String pageId = repairShortId(page.id);
            if (pageId.isEmpty()) {
                pageId = "page";
            }
            // E.g. two pages both named "main" become "main" and "main_2".
            pageId = uniqueId(pageId, seenPageIds);
            // Also warns for pure normalisation, e.g. "Main" becoming "main", and for a null
            // original id.
            if (!pageId.equals(originalPageId)) {
                warnings.add("renamed page id '" + originalPageId + "' to '" + pageId + "'");
            }
            page.id = pageId;

            if (page.name == null || page.name.isEmpty()) {
                page.name = TalentPage.defaultNameKey(pageId);
            }
            page.icon = cleanIcon(page.icon, "page '" + pageId + "'", warnings);

            // Backgrounds are only trimmed and lowercased, not repaired, so any stray character
            // leads to the default texture.
            String background = clean(page.background, REFERENCE_PATTERN);
            if (background.isEmpty()) {
                warnings.add("page '" + pageId + "' had an invalid background, using the default");
                background = "playeraffixes:textures/gui/talent_tree_bg.png";
            }
            page.background = background;
            if (!TalentEditorDocument.BACKGROUND_MODES.contains(page.backgroundMode)) {
                warnings.add("page '" + pageId + "' had invalid backgroundMode '" + page.backgroundMode
                        + "', using 'stretch'");
                page.backgroundMode = "stretch";
            }
            // E.g. 0 becomes 1 and 5000 becomes 4096.
            page.backgroundWidth = clamp(page.backgroundWidth, 1, 4096);
            page.backgroundHeight = clamp(page.backgroundHeight, 1, 4096);

            // Bad prerequisites are repaired, and those that repair to empty are dropped without a
            // warning.
            page.prerequisites.replaceAll(TalentEditorManager::repairReference);
            page.prerequisites.removeIf(String::isEmpty);

            sanitizeTalents(document, page, seenTalentIds, warnings);
        }

        // Guarantees the document always leaves with at least one page.
        if (document.getPages().isEmpty()) {
            warnings.add("the file had no usable page, an empty one was added");
            document.getPages().add(document.newPage());
        }

        int total = 0;
        for (TalentEditorDocument.Page page : document.getPages()) {
            total += page.talents.size();
        }
        // Keeps the earliest talents in page order: pages of 1000, 50 and 10 talents with
        // remaining 1024 keep 1000, then 24, then 0.
        if (total > MAX_TALENTS) {
            warnings.add("only the first " + MAX_TALENTS + " talents were kept");
            int remaining = MAX_TALENTS;
            for (TalentEditorDocument.Page page : document.getPages()) {
                if (remaining <= 0) {
                    page.talents.clear();
                    continue;
                }
                if (page.talents.size() > remaining) {
                    // Clearing the subList view removes the tail from the page's list in place.
                    page.talents.subList(remaining, page.talents.size()).clear();
                }
                remaining -= page.talents.size();
            }
        }
    }

    private static void sanitizeTalents(TalentEditorDocument document, TalentEditorDocument.Page page,
                                        Set<String> seenTalentIds, List<String> warnings) {
        Iterator<TalentEditorDocument.Entry> iterator = page.talents.iterator();
        while (iterator.hasNext()) {
            TalentEditorDocument.Entry entry = iterator.next();

            String originalId = entry.id;
            // E.g. "Fire Bolt!" becomes "fire bolt!", then "fire_bolt_", then "fire_bolt" once the
            // trailing underscore is stripped.
            String id = repairShortId(entry.id);
            if (id.isEmpty()) {
                id = "talent";
            }
            // Uses the set shared with earlier pages, so a duplicate on a later page gets a
            // numeric suffix.
            id = uniqueId(id, seenTalentIds);
            if (!id.equals(originalId)) {
                warnings.add("renamed talent id '" + originalId + "' to '" + id + "'");
            }
            entry.id = id;

            // An effectively final copy is needed because id is reassigned above and the lambdas
            // below cannot capture it.
            String talentId = id;
            if (entry.name == null || entry.name.isEmpty()) {
                // E.g. namespace "mypack" and id "fire_bolt" give "talent.mypack.fire_bolt.name";
                // the namespace was already normalised by save.
                entry.name = "talent." + document.getNamespace() + "." + id + ".name";
            }
            // A null description becomes empty, but an empty one is kept; names, by contrast, are
            // always filled in.
            if (entry.description == null) {
                entry.description = "";
            }
            entry.icon = cleanIcon(entry.icon, "talent '" + id + "'", warnings);
            if (!TalentEditorDocument.FRAME_TYPES.contains(entry.frameType)) {
                warnings.add("talent '" + talentId + "' had unknown frameType '" + entry.frameType
                        + "', using 'square'");
                entry.frameType = "square";
            }

            entry.x = clamp(entry.x, -100000, 100000);
            entry.y = clamp(entry.y, -100000, 100000);
            entry.xpLevelCost = clamp(entry.xpLevelCost, 0, 100000);
            // The double overload turns NaN into 0 before clamping.
            entry.professionAttributeScale = clamp(entry.professionAttributeScale, -1000D, 1000D);

            // Prerequisites and connections are repaired with the reference rules and silently
            // dropped when empty.
            entry.prerequisites.replaceAll(TalentEditorManager::repairReference);
            entry.prerequisites.removeIf(String::isEmpty);
            entry.connections.replaceAll(TalentEditorManager::repairReference);
            entry.connections.removeIf(String::isEmpty);

            // Each predicate both repairs its element in place and decides removal, so kept
            // elements leave in repaired form.
            entry.itemCosts.removeIf(cost -> {
                cost.item = repairReference(cost.item);
                if (cost.item.isEmpty()) {
                    warnings.add("talent '" + talentId + "' had an item cost without a valid item id; dropped");
                    return true;
                }
                cost.count = clamp(cost.count, 1, 100000);
                return false;
            });
            entry.attributeModifiers.removeIf(mod -> {
                mod.attribute = repairReference(mod.attribute);
                if (mod.attribute.isEmpty()) {
                    warnings.add("talent '" + talentId + "' had an attribute modifier without an attribute; dropped");
                    return true;
                }
                // An unknown operation is replaced with "add" instead of dropping the modifier.
                if (!TalentEditorDocument.OPERATIONS.contains(mod.operation)) {
                    warnings.add("talent '" + talentId + "' used operation '" + mod.operation
                            + "', using 'add'");
                    mod.operation = "add";
                }
                return false;
            });
            entry.effects.removeIf(effect -> {
                effect.effect = repairReference(effect.effect);
                if (effect.effect.isEmpty()) {
                    warnings.add("talent '" + talentId + "' had an effect without an effect id; dropped");
                    return true;
                }
                effect.amplifier = clamp(effect.amplifier, 0, 255);
                return false;
            });
            entry.affixes.removeIf(affix -> {
                // Affix ids follow the short-id rules, so ':' becomes '_', e.g. "mod:fire" becomes
                // "mod_fire".
                affix.id = repairShortId(affix.id);
                if (affix.id.isEmpty()) {
                    warnings.add("talent '" + talentId + "' had an affix without an id; dropped");
                    return true;
                }
                return false;
            });
            // A requirement is dropped, without a warning, only when it has no profession and its
            // clamped level is 0; e.g. a null profession with level 5 is kept.
            entry.professionRequirements.removeIf(req -> {
                if (req.profession != null) {
                    req.profession = repairReference(req.profession);
                }
                req.level = clamp(req.level, 0, 100000);
                return (req.profession == null || req.profession.isEmpty()) && req.level <= 0;
            });
        }
    }

    /**
     * Not repaired: the value must match the reference pattern as a whole, or after a "texture:"
     * prefix; null, empty or bad icons become minecraft:stone.
     */
    private static String cleanIcon(String icon, String owner, List<String> warnings) {
        String cleaned = icon == null ? "" : icon.trim().toLowerCase(Locale.ROOT);
        boolean valid = cleaned.startsWith("texture:")
                ? REFERENCE_PATTERN.matcher(cleaned.substring("texture:".length())).matches()
                : REFERENCE_PATTERN.matcher(cleaned).matches();
        if (!valid) {
            warnings.add(owner + " had an invalid icon, using minecraft:stone");
            return "minecraft:stone";
        }
        return cleaned;
    }

    /**
     * seen.add returns false for a taken id, and suffixes start at 2, e.g. "talent" taken gives
     * "talent_2", or "talent_3" if that is also taken; the chosen id is recorded.
     */
    private static String uniqueId(String id, Set<String> seen) {
        if (seen.add(id)) {
            return id;
        }
        int suffix = 2;
        String candidate;
        do {
            candidate = id + "_" + suffix++;
        } while (!seen.add(candidate));
        return candidate;
    }

    /**
     * The strict variant: it replaces no characters and returns empty on any mismatch.
     */
    private static String clean(String value, Pattern pattern) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim().toLowerCase(Locale.ROOT);
        return pattern.matcher(trimmed).matches() ? trimmed : "";
    }

    private static String repairShortId(String value) {
        if (value == null) {
            return "";
        }
        // Lowercases and replaces each character outside the short-id set with '_'.
        String repaired = value.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9/._-]", "_");
        // Collapses underscore runs and strips leading and trailing '.', '_', '/' and '-'; a
        // result over 128 characters becomes empty, not truncated.
        repaired = repaired.replaceAll("_+", "_").replaceAll("^[._/-]+", "").replaceAll("[._/-]+$", "");
        return SHORT_ID_PATTERN.matcher(repaired).matches() ? repaired : "";
    }

    private static String repairReference(String value) {
        if (value == null) {
            return "";
        }
        // Same steps as repairShortId, but ':' is kept and the limit is 160 characters.
        String repaired = value.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9/._:-]", "_");
        repaired = repaired.replaceAll("_+", "_").replaceAll("^[._/-]+", "").replaceAll("[._/-]+$", "");
        return REFERENCE_PATTERN.matcher(repaired).matches() ? repaired : "";
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double clamp(double value, double min, double max) {
        // Math.max and Math.min pass NaN through, so it is mapped to 0 here.
        if (Double.isNaN(value)) {
            return 0D;
        }
        return Math.max(min, Math.min(max, value));
    }
}
