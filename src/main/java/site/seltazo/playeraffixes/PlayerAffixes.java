/*
 * Bootstraps the mod. The constructor runs when Forge loads the mod and registers the items on the
 * mod event bus. It then hooks commonSetup onto that bus and puts AffixEventHandler's static
 * handlers on Forge's game event bus. When common setup fires, commonSetup queues the network
 * registration and the "divinity" affix handler registration as one block of main-thread work.
 */
package site.seltazo.playeraffixes;

import com.mojang.logging.LogUtils;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

import site.seltazo.playeraffixes.event.AffixEventHandler;
import site.seltazo.playeraffixes.item.ModItems;
import site.seltazo.playeraffixes.networking.ModNetworking;
import site.seltazo.playeraffixes.talent.AffixRegistry;
import site.seltazo.playeraffixes.talent.affix.DivinityAffixHandler;

@Mod(PlayerAffixes.MOD_ID)
public class PlayerAffixes {
    public static final String MOD_ID = "playeraffixes";
    private static final Logger LOGGER = LogUtils.getLogger();

    public PlayerAffixes() {
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();
        ModItems.register(modEventBus);
        modEventBus.addListener(this::commonSetup);

        // AffixEventHandler has no @EventBusSubscriber: register its static handlers here.
        MinecraftForge.EVENT_BUS.register(AffixEventHandler.class);
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        // Forge runs queued work on the main thread after the setup event has been dispatched, not
        // inside the parallel handler, so the log line below is written before this block runs.
        event.enqueueWork(() -> {
            ModNetworking.register();
            AffixRegistry.register("divinity", new DivinityAffixHandler());
        });
        LOGGER.info("PlayerAffixes set up");
    }
}
