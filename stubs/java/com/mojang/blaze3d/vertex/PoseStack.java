// Stand-in for Minecraft's PoseStack (Blaze3D): a stack of translate + scale transforms.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    /** Each pose: translate x, y, z then scale x, y, z. */
    private final Deque<float[]> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new float[] {0, 0, 0, 1, 1, 1});
    }

    /** push */
    public void m_85836_() {
        poses.push(poses.peek().clone());
    }

    /** pop */
    public void m_85849_() {
        if (poses.size() == 1) throw new IllegalStateException("PoseStack underflow");
        poses.pop();
    }

    /** translate (in the current scale) */
    public void m_252880_(float x, float y, float z) {
        float[] p = poses.peek();
        p[0] += x * p[3];
        p[1] += y * p[4];
        p[2] += z * p[5];
    }

    /** scale */
    public void m_85841_(float x, float y, float z) {
        float[] p = poses.peek();
        p[3] *= x;
        p[4] *= y;
        p[5] *= z;
    }
}
