// Stand-in for Minecraft's SimpleSoundInstance: a sound for the interface; nothing here plays it, so it keeps nothing.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;

public final class SimpleSoundInstance implements SoundInstance {
    private SimpleSoundInstance() {
    }

    /** forUI (sound, pitch, volume) */
    public static SimpleSoundInstance m_119755_(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance();
    }
}
