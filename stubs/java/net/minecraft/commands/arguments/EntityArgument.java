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
    public static final String NO_PLAYER = "No player was found";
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
            if (!reader.canRead()) throw CommandSyntaxException.at("Missing selector type", reader);
            int typeAt = reader.getCursor();
            char type = reader.read();
            if (type == 's') return new Selector(null);
            if (type == 'a' || type == 'e') {
                reader.setCursor(0);
                throw CommandSyntaxException.at("Only one player is allowed, but the provided selector allows more than one", reader);
            }
            reader.setCursor(typeAt);
            throw CommandSyntaxException.at("Unknown selector type '@" + type + "'", reader);
        }
        String name = reader.readString();
        if (name.isEmpty() || name.length() > 16) {
            reader.setCursor(start);
            throw CommandSyntaxException.at("Invalid name or UUID", reader);
        }
        return new Selector(name);
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        if (!(context.getSource() instanceof SharedSuggestionProvider source)) return Suggestions.empty();
        List<String> candidates = new ArrayList<>(source.getOnlinePlayerNames());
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
                if (!source.m_6761_(2)) throw new CommandSyntaxException("Selector not allowed");
                found = source.getPlayer();
            } else {
                found = source.m_81377_().m_6846_().m_11255_(playerName);
            }
            if (found == null) throw new CommandSyntaxException(NO_PLAYER);
            return found;
        }
    }
}
