// Stand-in for Brigadier's Suggestions: the completion texts for the token starting at `start`.
package com.mojang.brigadier.suggestion;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private final int start;
    private final List<String> texts;

    /** Keeps the distinct texts, sorted ignoring case as Brigadier does. */
    public Suggestions(int start, List<String> texts) {
        this.start = start;
        this.texts = texts.stream().distinct().sorted(String::compareToIgnoreCase).toList();
    }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(new Suggestions(0, List.of()));
    }

    public int getStart() { return start; }
    public List<String> getTexts() { return texts; }
}
