// Stand-in for Minecraft's CommandSourceStack: who runs a command (a player at its op level, or the console).
package net.minecraft.commands;

import java.util.Collection;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack implements SharedSuggestionProvider {
    public static final String NOT_PLAYER = "Only a player can run this command";
    private final MinecraftServer server;
    @Nullable
    private final ServerPlayer player;
    private final int permissionLevel;

    /** player == null is the server console. */
    public CommandSourceStack(MinecraftServer server, @Nullable ServerPlayer player, int permissionLevel) {
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    @Override public boolean m_6761_(int level) { return permissionLevel >= level; }
    public MinecraftServer m_81377_() { return server; }

    @Nullable
    public ServerPlayer getPlayer() { return player; }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        // Minecraft's message for this case is "A player is required to run this command here".
        if (player == null) throw new CommandSyntaxException(NOT_PLAYER);
        return player;
    }

    public String getTextName() { return player == null ? "Server" : player.m_7755_().getString(); }

    @Override
    public Collection<String> getOnlinePlayerNames() {
        return server.m_6846_().m_11314_().stream().map(p -> p.m_7755_().getString()).toList();
    }

    public void m_81352_(Component message) {
        send(Component.m_237119_().m_7220_(message).m_130940_(ChatFormatting.RED));
    }

    /** sendSuccess: to the source; with allowLogging also to the other ops and the server log, as "[name: text]". */
    public void m_288197_(Supplier<Component> message, boolean allowLogging) {
        Component text = message.get();
        send(text);
        if (!allowLogging) return;
        // Minecraft builds this from the translatable chat.type.admin text, sends it to players on
        // the op list and checks the sendCommandFeedback and logAdminCommands game rules. Here any
        // other player with permission level 1 gets it, and no rule is checked.
        Component admin = Component.m_237113_("[" + getTextName() + ": ").m_7220_(text).m_130946_("]")
                .m_130940_(ChatFormatting.GRAY).m_130940_(ChatFormatting.ITALIC);
        for (ServerPlayer other : server.m_6846_().m_11314_()) {
            if (other != player && other.m_20310_(1)) other.m_213846_(admin);
        }
        if (player != null) System.out.println("[Server] " + admin.getString());
    }

    private void send(Component message) {
        if (player == null) System.out.println("[Server] " + message.getString());
        else player.m_213846_(message);
    }
}
