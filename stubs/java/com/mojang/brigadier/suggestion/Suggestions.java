// Stand-in for Brigadier's Suggestions: the completion texts for the token being typed.
package com.mojang.brigadier.suggestion;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private final List<String> texts;

    /** Keeps the distinct texts, sorted ignoring case as Brigadier does. */
    public Suggestions(List<String> texts) {
        this.texts = texts.stream().distinct().sorted(String::compareToIgnoreCase).toList();
    }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(new Suggestions(List.of()));
    }

    public List<String> getTexts() { return texts; }
}
