// Stand-in for the ClassBioArsenal mod: its @Mod class, so a host run can load it or leave it out.
package site.seltazo.classbioarsenal;

import net.minecraftforge.fml.common.Mod;

@Mod("classbioarsenal")
public class ClassBioArsenal {
}
