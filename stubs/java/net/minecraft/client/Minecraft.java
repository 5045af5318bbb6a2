// Stand-in for Minecraft's client: its player, the open screen, the font and the sound manager.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer f_91074_;
    public Screen f_91080_;
    public final Font f_91062_ = new Font();
    private final SoundManager soundManager = new SoundManager();
    /** The connection: the server's player this client plays as. */
    public ServerPlayer serverPlayer;
    /** The GUI-scaled window size. */
    public int width = 427;
    public int height = 240;

    public Minecraft() {
        instance = this;
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    public void m_91152_(Screen screen) {
        f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, width, height);
    }

    /** Plays as this server player, with a new client-side player entity (as after joining, respawning or travelling). */
    public void connect(ServerPlayer player) {
        serverPlayer = player;
        player.client = this;
        f_91074_ = new LocalPlayer(new Level(null, player.m_9236_().m_46472_(), true),
                player.m_7755_().getString(), player.m_20148_());
        f_91074_.gatherCapabilities();
        syncFromServer();
    }

    /** The game's own packets: the client player's experience level and inventory follow the server's. */
    public void syncFromServer() {
        if (f_91074_ == null || serverPlayer == null) return;
        f_91074_.f_36078_ = serverPlayer.f_36078_;
        for (int slot = 0; slot < serverPlayer.m_150109_().m_6643_(); slot++) {
            f_91074_.m_150109_().m_6836_(slot, serverPlayer.m_150109_().m_8020_(slot).m_41777_());
        }
    }

    public SoundManager m_91106_() {
        return soundManager;
    }
}
