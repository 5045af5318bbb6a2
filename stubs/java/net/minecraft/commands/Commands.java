// Stand-in for Minecraft's Commands: the server's command dispatcher, running typed lines and completing them.
package net.minecraft.commands;

import java.util.List;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;

public class Commands {
    public static final String COMMAND_FAILED = "The command failed with an internal error";
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> m_82094_() { return dispatcher; }

    /** performPrefixedCommand: runs the line (leading '/' optional); failures go to the source. Returns the result, 0 on failure. */
    public int m_230957_(CommandSourceStack source, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        try {
            return dispatcher.run(command, source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getMessage()));
        } catch (RuntimeException e) {
            System.err.println("Command exception: /" + command);
            e.printStackTrace();
            source.m_81352_(Component.m_237113_(COMMAND_FAILED));
        }
        return 0;
    }

    /** The suggestion texts for the (partly typed) last token of the line, for this source. */
    public List<String> complete(CommandSourceStack source, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        return dispatcher.getCompletionSuggestions(command, source).join().getTexts();
    }
}
