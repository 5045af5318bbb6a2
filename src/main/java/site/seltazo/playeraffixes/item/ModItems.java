/*
 * Declares the mod's deferred item registry with one entry, the talent book built by
 * TalentBookItem's constructor; register must be handed the event bus or no entry is created.
 */
package site.seltazo.playeraffixes.item;

import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModItems {
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "playeraffixes");
    public static final RegistryObject<Item> TALENT_BOOK = ITEMS.register("talent_book", TalentBookItem::new);

    public static void register(IEventBus eventBus) {
        ITEMS.register(eventBus);
    }
}
