package site.seltazo.playeraffixes.compat.classbioarsenal;

import net.minecraftforge.fml.ModList;

/**
 * Tells whether the optional ClassBioArsenal mod is loaded; its API is only called when it is.
 */
public class ClassBioArsenalChecker {
    public static final String MOD_ID = "classbioarsenal";

    public static boolean isLoaded() {
        return ModList.get().isLoaded(MOD_ID);
    }
}
