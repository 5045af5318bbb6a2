// Stand-in for Minecraft's PoseStack (Blaze3D): only draws move and scale with it, and nothing is drawn here,
// so it keeps no transforms; push and pop must still pair up.
package com.mojang.blaze3d.vertex;

public class PoseStack {
    private int depth;

    /** push */
    public void m_85836_() {
        depth++;
    }

    /** pop */
    public void m_85849_() {
        if (depth == 0) throw new IllegalStateException("pop without a push");
        depth--;
    }

    /** translate */
    public void m_252880_(float x, float y, float z) {
    }

    /** scale */
    public void m_85841_(float x, float y, float z) {
    }
}
