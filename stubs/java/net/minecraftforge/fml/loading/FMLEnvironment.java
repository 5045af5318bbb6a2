// Stand-in for Forge's FMLEnvironment: the side this process runs (single player: CLIENT).
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;
}
