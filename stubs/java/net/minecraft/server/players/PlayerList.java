// Stand-in for Minecraft's PlayerList: the online players and their lifecycle (join, leave, respawn, dimension).
package net.minecraft.server.players;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    /** What each player who left was saved as, by name. */
    private final Map<String, CompoundTag> saved = new HashMap<>();
    private static final String PERSISTED = "PlayerPersisted";

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> m_11314_() {
        return players;
    }

    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer player : players) {
            if (player.m_7755_().getString().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    private ServerPlayer create(String name, Level level) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, level, name, uuid);
        player.gatherCapabilities();
        level.m_7967_(player);
        return player;
    }

    /**
     * A player joins, played by the given client (or none): made with its capabilities, loaded from what it was
     * saved as, then PlayerLoggedInEvent.
     */
    public ServerPlayer login(String name, Minecraft client) {
        ServerPlayer player = create(name, server.m_129783_());
        if (saved.containsKey(name)) player.m_20258_(saved.get(name));
        if (client != null) client.connect(player);
        players.add(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** PlayerLoggedOutEvent, then the player is saved and removed. */
    public void logout(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        saved.put(player.m_7755_().getString(), player.m_20240_(new CompoundTag()));
        players.remove(player);
        player.m_9236_().removeEntity(player);
        player.invalidateCaps();
        player.client = null;
    }

    /** A new player replaces the old one (its persistent data kept), then Clone and PlayerRespawnEvent. */
    public ServerPlayer respawn(ServerPlayer old) {
        old.m_9236_().removeEntity(old);
        old.invalidateCaps();
        ServerPlayer player = create(old.m_7755_().getString(), server.m_129783_());
        copyPersistentData(old, player);
        if (old.client != null) old.client.connect(player);
        old.client = null;
        players.set(players.indexOf(old), player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(player, old, old.isDead()));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player));
        return player;
    }

    /** Of the persistent data, only its "PlayerPersisted" part lives on in the new player. */
    private static void copyPersistentData(ServerPlayer from, ServerPlayer to) {
        CompoundTag data = from.getPersistentData();
        if (data.m_128441_(PERSISTED)) {
            to.getPersistentData().m_128365_(PERSISTED, data.m_128469_(PERSISTED).m_6426_());
        }
    }

    /** Moves the player to another dimension, then PlayerChangedDimensionEvent. */
    public void changeDimension(ServerPlayer player, ResourceLocation to) {
        ResourceLocation from = player.m_9236_().m_46472_();
        player.m_9236_().removeEntity(player);
        server.getLevel(to).m_7967_(player);
        if (player.client != null) player.client.connect(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(player, from, to));
    }
}
