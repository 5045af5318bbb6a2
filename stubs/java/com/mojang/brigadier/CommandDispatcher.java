// Stand-in for Brigadier's CommandDispatcher: the command tree, running typed lines and completing them.
package com.mojang.brigadier;

import java.util.*;
import java.util.concurrent.CompletableFuture;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.*;
import com.mojang.brigadier.tree.*;

public class CommandDispatcher<S> {
    public static final String NO_SUCH_COMMAND = "There is no such command";
    public static final String WORD_NOT_EXPECTED = "This word is not part of the command";
    public static final String NEEDS_MORE = "The command needs more words";
    public static final String NO_SPACE_AFTER = "A space must follow this argument";

    private final CommandNode<S> root = new LiteralCommandNode<>("", null, s -> true);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Runs a typed line (without its '/'): the command of the node where the line ends. */
    public int run(String line, S source) throws CommandSyntaxException {
        CommandContext<S> context = read(line, source);
        if (context.getCommand() == null) throw new CommandSyntaxException(NEEDS_MORE);
        return context.getCommand().run(context);
    }

    /** Follows the line down the tree one word at a time; the context holds the nodes and arguments read. */
    private CommandContext<S> read(String line, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(line);
        CommandContext<S> context = new CommandContext<>(source);
        CommandNode<S> node = root;
        while (reader.canRead()) {
            node = readChild(node, reader, context);
            context.withCommand(node.getCommand());
            if (reader.canRead()) reader.skip(); // the space before the next word
        }
        return context;
    }

    /**
     * The child that takes the next word: the first usable one, in the order they were added, that reads it
     * (a literal reads only its own name). When none does, the first argument's complaint is the error.
     */
    private CommandNode<S> readChild(CommandNode<S> node, StringReader reader, CommandContext<S> context)
            throws CommandSyntaxException {
        int start = reader.getCursor();
        String word = reader.getRemaining().split(" ", 2)[0];
        CommandSyntaxException complaint = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(context.getSource())) continue;
            if (child instanceof LiteralCommandNode && !child.getName().equals(word)) continue;
            try {
                child.parse(reader, context);
            } catch (CommandSyntaxException e) {
                reader.setCursor(start);
                if (complaint == null) complaint = e;
                continue;
            }
            if (reader.canRead() && reader.peek() != ' ') throw CommandSyntaxException.at(NO_SPACE_AFTER, reader);
            return child;
        }
        if (complaint != null) throw complaint;
        throw CommandSyntaxException.at(node == root ? NO_SUCH_COMMAND : WORD_NOT_EXPECTED, reader);
    }

    /** Completions of the last (partly typed) word: what the children of the node reached by the words before it offer. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        int start = input.lastIndexOf(' ') + 1;
        CommandContext<S> context;
        try {
            context = read(input.substring(0, start), source);
        } catch (CommandSyntaxException e) {
            return Suggestions.empty();
        }
        List<CommandNode<S>> nodes = context.getNodes();
        CommandNode<S> parent = nodes.isEmpty() ? root : nodes.get(nodes.size() - 1);
        List<String> texts = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(source)) continue;
            try {
                texts.addAll(child.listSuggestions(context, new SuggestionsBuilder(input, start)).join().getTexts());
            } catch (CommandSyntaxException ignored) {
                // a provider that cannot suggest here offers nothing
            }
        }
        return CompletableFuture.completedFuture(new Suggestions(texts));
    }
}
