// Stand-in for Brigadier's CommandDispatcher: the command tree, parsing, executing and completing typed lines.
package com.mojang.brigadier;

import java.util.*;
import java.util.concurrent.CompletableFuture;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.*;
import com.mojang.brigadier.tree.*;

public class CommandDispatcher<S> {
    // Worded as Minecraft shows Brigadier's built-in errors (en_us).
    public static final String UNKNOWN_COMMAND = "Unknown or incomplete command, see below for error";
    public static final String UNKNOWN_ARGUMENT = "Incorrect argument for command";
    public static final String EXPECTED_SEPARATOR = "Expected whitespace to end one argument, but found trailing data";

    /** How far a line parsed (reader), into which context, with the errors of the children that failed there. */
    public record ParseResults<S>(CommandContext<S> context, StringReader reader,
                                  Map<CommandNode<S>, CommandSyntaxException> exceptions) {
    }

    private final CommandNode<S> root = new LiteralCommandNode<>("", null, s -> true);


    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public ParseResults<S> parse(String input, S source) {
        return parseNodes(root, new StringReader(input), new CommandContext<>(source, input));
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContext<S> soFar) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> potentials = new ArrayList<>();
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(soFar.getSource())) continue; // hidden by requires
            CommandContext<S> context = soFar.copy();
            StringReader reader = new StringReader(original);
            try {
                try {
                    child.parse(reader, context);
                } catch (RuntimeException e) {
                    throw CommandSyntaxException.at("Could not parse command: " + e.getMessage(), reader);
                }
                if (reader.canRead() && reader.peek() != ' ') throw CommandSyntaxException.at(EXPECTED_SEPARATOR, reader);
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            context.withCommand(child.getCommand());
            if (reader.canRead(2)) {
                reader.skip();
                potentials.add(parseNodes(child, reader, context));
            } else {
                potentials.add(new ParseResults<>(context, reader, Map.of()));
            }
        }
        if (potentials.isEmpty()) return new ParseResults<>(soFar, original, errors);
        // Prefer a parse that used the whole line, then one without errors (stable: tree order otherwise).
        potentials.sort(Comparator.comparing((ParseResults<S> p) -> p.reader().canRead())
                .thenComparing(p -> !p.exceptions().isEmpty()));
        return potentials.get(0);
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.reader();
        CommandContext<S> context = parse.context();
        if (reader.canRead()) {
            if (parse.exceptions().size() == 1) throw parse.exceptions().values().iterator().next();
            throw CommandSyntaxException.at(context.getNodes().isEmpty() ? UNKNOWN_COMMAND : UNKNOWN_ARGUMENT, reader);
        }
        if (context.getCommand() == null) throw CommandSyntaxException.at(UNKNOWN_COMMAND, reader);
        return context.getCommand().run(context);
    }

    /** Completions of the last (partly typed) token: the node reached by the text before it offers its children's. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        int start = input.lastIndexOf(' ') + 1;
        CommandNode<S> parent = root;
        CommandContext<S> context = new CommandContext<>(source, input);
        if (start > 0) {
            ParseResults<S> parse = parse(input.substring(0, start), source);
            List<CommandNode<S>> nodes = parse.context().getNodes();
            if (parse.reader().getCursor() != start - 1 || nodes.isEmpty()) return Suggestions.empty();
            context = parse.context();
            parent = nodes.get(nodes.size() - 1);
        }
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
