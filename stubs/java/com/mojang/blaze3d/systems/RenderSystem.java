// Stand-in for Minecraft's RenderSystem (Blaze3D): render state switches; the stand-in draws nothing.
package com.mojang.blaze3d.systems;

import net.minecraft.resources.ResourceLocation;

public final class RenderSystem {
    private RenderSystem() {}

    public static void enableBlend() {}
    public static void disableBlend() {}
    public static void enableDepthTest() {}
    public static void disableDepthTest() {}
    public static void setShaderTexture(int slot, ResourceLocation texture) {}
}
