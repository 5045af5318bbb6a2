/*
 * Gathers the affix ids as string constants, so callers share one spelling for each key.
 */
package site.seltazo.playeraffixes.talent;

public class TalentAffix {
    public static final String EXPLODE_ON_DEATH = "explode_on_death";
    public static final String LAST_STAND = "last_stand";
    public static final String PEAK_FORM = "peak_form";
    public static final String HEALING_AURA = "healing_aura";
    public static final String BERSERK = "berserk";
    public static final String NIGERUNDAYO = "nigerundayo";
    public static final String HEART_MIRROR = "heart_mirror";
    public static final String COURAGE_IN_BATTLE = "courage_in_battle";
}
