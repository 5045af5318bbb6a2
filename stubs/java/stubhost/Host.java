// Stand-in host: boots the mods, the integrated server and the client, and runs the game's queue and ticks.
package stubhost;

import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.network.simple.SimpleChannel;

public final class Host {
    public final MinecraftServer server;
    public final Minecraft client = new Minecraft();

    private Host(MinecraftServer server) {
        this.server = server;
    }

    /** Loads the named mods (the class path's @Mod classes), then starts the server over gameDir/world/datapacks. */
    public static Host start(Path gameDir, String... modIds) {
        ModLoader.loadMods(new LinkedHashSet<>(List.of(modIds)));
        MinecraftServer server = new MinecraftServer(gameDir);
        server.start();
        return new Host(server);
    }

    /** The player the client plays as. */
    public ServerPlayer player() {
        return client.serverPlayer;
    }

    /** The client joins as a player with this op level. */
    public ServerPlayer join(String name, int opLevel) {
        server.setOpLevel(name, opLevel);
        server.m_6846_().login(name, client);
        pump();
        return player();
    }

    /** Runs a command typed by the client's player; returns its result. */
    public int command(String line) {
        int result = server.m_129892_().m_230957_(player().m_20203_(), line);
        pump();
        return result;
    }

    /** Delivers queued messages and server tasks until none are left. */
    public void pump() {
        boolean ran = true;
        while (ran) {
            ran = SimpleChannel.runQueue();
            ran |= server.runTasks();
        }
        client.syncFromServer();
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
            Screen screen = client.f_91080_;
            if (screen != null) screen.m_86600_();
            pump();
        }
    }

    /** A key press: to the open screen, or else to the key mappings and InputEvent.Key. */
    public void key(int keyCode) {
        if (client.f_91080_ != null) {
            client.f_91080_.m_7933_(keyCode, 0, 0);
        } else {
            KeyMapping.m_90835_(keyCode);
            MinecraftForge.EVENT_BUS.post(new InputEvent.Key());
        }
        pump();
    }

    /** A click (press and release); the game renders a frame with the mouse there first. */
    public void click(int x, int y, int button) {
        render(x, y);
        if (client.f_91080_ != null) client.f_91080_.m_6375_(x, y, button);
        if (client.f_91080_ != null) client.f_91080_.m_6348_(x, y, button);
        pump();
    }

    /** A left-button drag; as in the game, the motion arrives as many small moves (one per pixel here). */
    public void drag(int x1, int y1, int x2, int y2) {
        render(x1, y1);
        if (client.f_91080_ == null) return;
        client.f_91080_.m_6375_(x1, y1, 0);
        int steps = Math.max(1, Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)));
        double lastX = x1, lastY = y1;
        for (int i = 1; i <= steps && client.f_91080_ != null; i++) {
            double x = x1 + (x2 - x1) * (double) i / steps, y = y1 + (y2 - y1) * (double) i / steps;
            client.f_91080_.m_7979_(x, y, 0, x - lastX, y - lastY);
            lastX = x;
            lastY = y;
        }
        if (client.f_91080_ == null) return;
        client.f_91080_.m_6348_(x2, y2, 0);
        render(x2, y2);
        pump();
    }

    public void scroll(int x, int y, double delta) {
        render(x, y);
        if (client.f_91080_ != null) client.f_91080_.m_6050_(x, y, delta);
        pump();
    }

    public void type(String text) {
        for (char c : text.toCharArray()) {
            if (client.f_91080_ != null) client.f_91080_.m_5534_(c, 0);
        }
        pump();
    }

    /** Renders one frame of the open screen with the mouse there; null when no screen is open. */
    public GuiGraphics render(int mouseX, int mouseY) {
        if (client.f_91080_ == null) return null;
        GuiGraphics graphics = new GuiGraphics();
        client.f_91080_.m_88315_(graphics, mouseX, mouseY, 0);
        return graphics;
    }
}
