// Stand-in for Minecraft's SoundManager: accepts sounds, plays nothing, remembers the last ones played.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private static final int KEPT = 64;
    /** The last sounds played, oldest first. */
    public final List<SoundInstance> played = new ArrayList<>();

    /** play */
    public void m_120367_(SoundInstance sound) {
        played.add(sound);
        if (played.size() > KEPT) played.remove(0);
    }
}
