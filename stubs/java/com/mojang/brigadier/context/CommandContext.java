// Stand-in for Brigadier's CommandContext: the source, the parsed arguments and nodes of one command line.
package com.mojang.brigadier.context;

import java.util.*;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

/**
 * Filled in place while the line is read, unlike Brigadier's immutable context made by a builder.
 * getArgument rejects primitive classes such as int.class, which Brigadier maps to their wrappers.
 */
public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments = new LinkedHashMap<>();
    private final List<CommandNode<S>> nodes = new ArrayList<>();
    private Command<S> command;

    public CommandContext(S source) {
        this.source = source;
    }

    public S getSource() { return source; }
    public Command<S> getCommand() { return command; }
    public List<CommandNode<S>> getNodes() { return nodes; }

    public <V> V getArgument(String name, Class<V> clazz) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("The command has no argument '" + name + "'");
        if (!clazz.isInstance(value)) throw new IllegalArgumentException("Argument '" + name + "' holds a "
                + value.getClass().getSimpleName() + ", not a " + clazz.getSimpleName());
        return clazz.cast(value);
    }

    public void withArgument(String name, Object value) { arguments.put(name, value); }
    public void withNode(CommandNode<S> node) { nodes.add(node); }
    public void withCommand(Command<S> command) { this.command = command; }
}
