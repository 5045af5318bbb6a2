// Stand-in for Minecraft's KeyMapping: a named key; presses of its key are counted and consumed as clicks.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraftforge.client.settings.KeyConflictContext;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final KeyConflictContext context;
    private final InputConstants.Type type;
    private final int keyCode;
    private int clickCount;

    public KeyMapping(String name, KeyConflictContext context, InputConstants.Type type, int keyCode, String category) {
        this.context = context;
        this.type = type;
        this.keyCode = keyCode;
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    /** click: host hook for a key press; counts a click on every active mapping of that key */
    public static void m_90835_(int keyCode) {
        synchronized (ALL) {
            for (KeyMapping mapping : ALL) {
                if (mapping.keyCode == keyCode && mapping.type == InputConstants.Type.KEYSYM
                        && mapping.context.isActive()) {
                    mapping.clickCount++;
                }
            }
        }
    }

    /** consumeClick: true once per counted click */
    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
