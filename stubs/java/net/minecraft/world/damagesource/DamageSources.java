// Stand-in for Minecraft's DamageSources: generic damage, a player's attack, and the kill damage.
package net.minecraft.world.damagesource;

import java.util.Set;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    public DamageSource m_269264_() {
        return new DamageSource("generic", Set.of(), null);
    }

    public DamageSource m_269075_(Player attacker) {
        return new DamageSource("player", Set.of(), attacker);
    }

    public DamageSource m_269341_() {
        return new DamageSource("genericKill", Set.of(DamageTypeTags.f_268738_), null);
    }

    public DamageSource m_269104_() {
        // Carries no tags here, though vanilla tags its explosion damage type as an explosion.
        return new DamageSource("explosion", Set.of(), null);
    }
}
