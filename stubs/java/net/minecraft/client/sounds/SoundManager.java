// Stand-in for Minecraft's SoundManager: accepts sounds and plays nothing.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    /** play */
    public void m_120367_(SoundInstance sound) {
    }
}
