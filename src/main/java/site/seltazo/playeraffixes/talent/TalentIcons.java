/*
 * Reads a talent icon string either as a texture location, when it starts with the texture:
 * prefix, or as an item id that is turned into an ItemStack.
 */
package site.seltazo.playeraffixes.talent;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class TalentIcons {
    public static final String TEXTURE_PREFIX = "texture:";

    private TalentIcons() {
    }

    public static boolean isTextureIcon(String icon) {
        return icon != null && icon.startsWith(TEXTURE_PREFIX);
    }

    public static ResourceLocation textureFor(String icon) {
        if (!isTextureIcon(icon)) {
            return null;
        }
        // Example: texture:mymod:icons/fire passes mymod:icons/fire, the text after the
        // eight-character prefix.
        return ResourceLocation.m_135820_(icon.substring(TEXTURE_PREFIX.length()));
    }

    public static ItemStack itemFor(String icon) {
        // A null icon skips the registry lookup and goes straight to the fallback item.
        ResourceLocation id = icon == null ? null : ResourceLocation.m_135820_(icon);
        Item item = id == null ? Items.f_41852_ : BuiltInRegistries.f_257033_.m_7745_(id);
        // Missing or unknown icons fall back to a barrier
        return new ItemStack(item == Items.f_41852_ ? Items.f_42127_ : item);
    }
}
