// Stand-in for Minecraft's ServerPlayer: the server's side of a connected player.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    /** The client playing as this player, or null when none is attached (packets to it are dropped). */
    public Minecraft client;

    public ServerPlayer(MinecraftServer server, Level level, String name, UUID uuid) {
        super(level, name, uuid);
        this.server = server;
    }

    @Override
    public MinecraftServer m_20194_() {
        return server;
    }

    @Override
    public boolean m_20310_(int permissionLevel) {
        return server.getOpLevel(this) >= permissionLevel;
    }

    public CommandSourceStack m_20203_() {
        return new CommandSourceStack(server, this, server.getOpLevel(this));
    }
}
