// Stand-in for Minecraft's InputConstants (Blaze3D): key types, and whether a key is held down.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {}

    public enum Type { KEYSYM, SCANCODE, MOUSE }

    /** The host only sends single key presses, so no key is ever held down. */
    public static boolean isKeyDown(int keyCode) {
        return false;
    }
}
