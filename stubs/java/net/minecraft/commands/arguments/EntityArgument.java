// Stand-in for Minecraft's EntityArgument: player() reads a player name or the @s selector, resolved when the command runs.
package net.minecraft.commands.arguments;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    public static final String NO_PLAYER = "That player is not online";
    private EntityArgument() { }

    /** player */
    public static EntityArgument m_91466_() { return new EntityArgument(); }

    /** getPlayer */
    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, Selector.class).findSinglePlayer(context.getSource());
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead()) throw CommandSyntaxException.at("A selector needs a letter after '@'", reader);
            char type = reader.read();
            // Only @s is read as a selector in this stub; the game also takes @p and @r, which
            // pick one player, and player UUIDs, which here are refused as names longer than 16.
            if (type == 's') return new Selector(null);
            reader.setCursor(start);
            if (type == 'a' || type == 'e') throw CommandSyntaxException.at("Name one player here: @" + type + " may stand for several", reader);
            throw CommandSyntaxException.at("@" + type + " is not a selector; use a player name or @s", reader);
        }
        String name = reader.readUnquotedString();
        if (name.isEmpty() || name.length() > 16) {
            reader.setCursor(start);
            throw CommandSyntaxException.at("Not a valid player name", reader);
        }
        return new Selector(name);
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        if (!(context.getSource() instanceof SharedSuggestionProvider source)) return Suggestions.empty();
        List<String> candidates = new ArrayList<>(source.getOnlinePlayerNames());
        // At this level the game also suggests its other selectors; this stub offers only @s.
        if (source.m_6761_(2)) candidates.add("@s");
        return SharedSuggestionProvider.m_82981_(candidates.stream(), builder);
    }

    /** A parsed player argument: a name, or @s (playerName null). */
    public static final class Selector {
        private final String playerName;

        private Selector(String playerName) { this.playerName = playerName; }

        public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
            ServerPlayer found;
            if (playerName == null) {
                if (!source.m_6761_(2)) throw new CommandSyntaxException("Selectors need permission level 2");
                found = source.getPlayer();
            } else {
                found = source.m_81377_().m_6846_().m_11255_(playerName);
            }
            if (found == null) throw new CommandSyntaxException(NO_PLAYER);
            return found;
        }
    }
}
