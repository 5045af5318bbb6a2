// Stand-in for Minecraft's InputConstants (Blaze3D): key types, and the keys held down (set by the host).
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public final class InputConstants {
    private static final Set<Integer> HELD = new HashSet<>();

    private InputConstants() {}

    public enum Type { KEYSYM, SCANCODE, MOUSE }

    /** Host hook: a key goes down or up (e.g. 340 left shift, 344 right shift). */
    public static void setKeyDown(int keyCode, boolean down) {
        if (down) HELD.add(keyCode); else HELD.remove(keyCode);
    }

    public static boolean isKeyDown(int keyCode) {
        return HELD.contains(keyCode);
    }
}
