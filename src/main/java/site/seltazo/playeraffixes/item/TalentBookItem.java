package site.seltazo.playeraffixes.item;

import net.minecraft.world.item.Item;

/**
 * The talent book item, {@code playeraffixes:talent_book}.
 */
public class TalentBookItem extends Item {
    public TalentBookItem() {
        super(new Item.Properties());
    }
}
