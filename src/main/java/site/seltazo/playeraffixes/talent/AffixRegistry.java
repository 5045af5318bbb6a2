/*
 * Keeps one static map from affix id strings to handlers, filled through register and read back by
 * single id or as a whole.
 */
package site.seltazo.playeraffixes.talent;

import java.util.HashMap;
import java.util.Map;

import site.seltazo.playeraffixes.api.IAffixHandler;

public class AffixRegistry {
    private static final Map<String, IAffixHandler> HANDLERS = new HashMap<>();

    public static void register(String affixId, IAffixHandler handler) {
        // A second register with the same id replaces the earlier handler.
        HANDLERS.put(affixId, handler);
    }

    public static IAffixHandler getHandler(String affixId) {
        // Returns null for an id that was never registered.
        return HANDLERS.get(affixId);
    }

    public static Map<String, IAffixHandler> getAllHandlers() {
        // Hands out the backing map itself, so changes made through it change the registry.
        return HANDLERS;
    }
}
