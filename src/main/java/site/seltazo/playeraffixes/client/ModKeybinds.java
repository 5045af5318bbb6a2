/*
 * Declares one key mapping for opening the talent tree. It registers the mapping on the mod bus
 * during key-mapping registration and polls it on the Forge bus at each key input to open
 * TalentTreeScreen. Both subscribers are registered only for the client dist.
 */
package site.seltazo.playeraffixes.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import site.seltazo.playeraffixes.client.screen.TalentTreeScreen;

/**
 * Client-side keybind registration and handling.
 */
public class ModKeybinds {

    /** Keybind category translation key */
    public static final String KEY_CATEGORY = "key.categories.playeraffixes";

    /** Open talent tree keybind (default: K) */
    public static final KeyMapping OPEN_TALENT_TREE = new KeyMapping(
            "key.playeraffixes.open_talent_tree",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            75,
            KEY_CATEGORY
    );

    /**
     * Mod bus events - registration.
     */
    @Mod.EventBusSubscriber(modid = "playeraffixes", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static class ModBusEvents {

        @SubscribeEvent
        public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
            // The same static instance is the one polled in onKeyInput.
            event.register(OPEN_TALENT_TREE);
        }

    }

    /**
     * Forge bus events - handling.
     */
    @Mod.EventBusSubscriber(modid = "playeraffixes", value = Dist.CLIENT)
    public static class ForgeEvents {

        @SubscribeEvent
        public static void onKeyInput(InputEvent.Key event) {
            // Runs on every key input event, but acts only when m_90859_ returns true for this
            // mapping.
            if (OPEN_TALENT_TREE.m_90859_()) {
                Minecraft mc = Minecraft.m_91087_();
                // A new TalentTreeScreen goes to m_91152_ only while mc.f_91080_ is null;
                // otherwise the press does nothing.
                if (mc.f_91080_ == null) {
                    mc.m_91152_(new TalentTreeScreen());
                }
            }
        }

    }

}
