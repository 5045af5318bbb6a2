// Stand-in for Minecraft's DamageTypeTags: the tag of damage that bypasses invulnerability.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;

public class DamageTypeTags {
    public static final TagKey f_268738_ = new TagKey(new ResourceLocation("bypasses_invulnerability"));
}
