// Stand-in for Minecraft's SoundEvents: the two sounds the talent screen plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public class SoundEvents {
    public static final Holder<SoundEvent> f_12490_ = Holder.direct(new SoundEvent(new ResourceLocation("ui.button.click")));
    public static final SoundEvent f_12275_ = new SoundEvent(new ResourceLocation("entity.player.levelup"));
}
