// Stand-in for Minecraft's SharedSuggestionProvider: what a command source offers to completion, and the suggest helper.
package net.minecraft.commands;

import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

public interface SharedSuggestionProvider {
    /** Where a candidate may be split into parts that can be typed on their own. */
    String PART_SEPARATORS = ":_/.";

    Collection<String> getOnlinePlayerNames();
    boolean m_6761_(int level);

    /** suggest: the candidates that fit what is typed (ignoring case). */
    static CompletableFuture<Suggestions> m_82981_(Stream<String> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemainingLowerCase();
        candidates.filter(candidate -> fits(candidate.toLowerCase(Locale.ROOT), typed)).forEach(builder::suggest);
        return builder.buildFuture();
    }

    /** True when the candidate, or one of its parts after a ':', '_', '/' or '.', begins with the typed text. */
    private static boolean fits(String candidate, String typed) {
        if (candidate.startsWith(typed)) return true;
        for (int i = 0; i < candidate.length(); i++) {
            if (PART_SEPARATORS.indexOf(candidate.charAt(i)) >= 0 && candidate.startsWith(typed, i + 1)) return true;
        }
        return false;
    }
}
