// Stand-in for Minecraft's integrated server: players, op levels, data packs, reload listeners, commands, tasks.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.server.ServerLifecycleHooks;

public class MinecraftServer {
    public static final ResourceLocation OVERWORLD = new ResourceLocation("overworld");

    private final PlayerList playerList = new PlayerList(this);
    private final PackRepository packRepository;
    private final Commands commands = new Commands();
    private final Map<ResourceLocation, Level> levels = new HashMap<>();
    private final Map<String, Integer> opLevels = new HashMap<>();
    private final Deque<Runnable> tasks = new ArrayDeque<>();
    private List<PreparableReloadListener> reloadListeners = List.of();

    /** The game directory holds config/ and world/datapacks/. */
    public MinecraftServer(Path gameDir) {
        FMLPaths.setGameDir(gameDir);
        packRepository = new PackRepository(gameDir.resolve("world").resolve("datapacks"));
        ServerLifecycleHooks.setCurrentServer(this);
    }

    /** Collects the reload listeners and commands, then loads the data packs. */
    public void start() {
        AddReloadListenerEvent reloadEvent = new AddReloadListenerEvent();
        MinecraftForge.EVENT_BUS.post(reloadEvent);
        reloadListeners = List.copyOf(reloadEvent.getListeners());
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.m_82094_()));
        packRepository.m_10506_();
        m_129861_(packRepository.m_10523_());
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public PackRepository m_129891_() {
        return packRepository;
    }

    public Commands m_129892_() {
        return commands;
    }

    public Level m_129783_() {
        return getLevel(OVERWORLD);
    }

    public Level getLevel(ResourceLocation dimension) {
        // Any id gets a level made on first request; the game returns null for a dimension it does
        // not have.
        return levels.computeIfAbsent(dimension, id -> new Level(this, id, false));
    }

    /** Runs every reload listener over the given packs. */
    public CompletableFuture<Void> m_129861_(Collection<String> packIds) {
        // This runs synchronously and returns a completed future; the game reloads asynchronously
        // and also makes the given packs the selected ones.
        ResourceManager manager = new ResourceManager(packRepository.folders(packIds));
        for (PreparableReloadListener listener : reloadListeners) listener.reloadFrom(manager);
        return CompletableFuture.completedFuture(null);
    }

    public void execute(Runnable task) {
        // Tasks are always queued until runTasks or the next tick; the game runs a task at once
        // when it is called on the server thread.
        tasks.add(task);
    }

    /** Runs the queued tasks; true when there were any. */
    public boolean runTasks() {
        boolean ran = !tasks.isEmpty();
        while (!tasks.isEmpty()) tasks.poll().run();
        return ran;
    }

    public int getOpLevel(ServerPlayer player) {
        return opLevels.getOrDefault(player.m_7755_().getString(), 0);
    }

    public void setOpLevel(String name, int level) {
        opLevels.put(name, level);
    }

    /** One game tick: queued tasks, each player's tick (PlayerTickEvent START and END around it), then the mobs'. */
    public void tick() {
        runTasks();
        for (ServerPlayer player : List.copyOf(playerList.m_11314_())) {
            if (player.isDead()) continue;
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
            player.tick();
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
        }
        for (Level level : List.copyOf(levels.values())) level.tickMobs();
    }
}
