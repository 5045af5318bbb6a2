// Stand-in for Minecraft's DamageSource: a damage type's tags and the entity that caused it.
package net.minecraft.world.damagesource;

import java.util.Set;

import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String type;
    private final Set<TagKey> tags;
    private final Entity attacker;

    public DamageSource(String type, Set<TagKey> tags, Entity attacker) {
        this.type = type;
        this.tags = tags;
        this.attacker = attacker;
    }

    public boolean m_269533_(TagKey tag) {
        return tags.contains(tag);
    }

    public Entity m_7639_() {
        return attacker;
    }

    @Override
    public String toString() {
        return type;
    }
}
