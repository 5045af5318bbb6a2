// Stand-in for Forge's KeyConflictContext: when a key mapping is active.
package net.minecraftforge.client.settings;

import net.minecraft.client.Minecraft;

public enum KeyConflictContext {
    UNIVERSAL,
    /** only while a screen is open */
    GUI,
    /** only while no screen is open */
    IN_GAME;

    public boolean isActive() {
        return switch (this) {
            case UNIVERSAL -> true;
            case GUI -> Minecraft.m_91087_().f_91080_ != null;
            case IN_GAME -> Minecraft.m_91087_().f_91080_ == null;
        };
    }
}
