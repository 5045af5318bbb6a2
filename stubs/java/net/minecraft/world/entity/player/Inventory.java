// Stand-in for Minecraft's player Inventory: 36 main slots, 4 armour slots and the offhand.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    public final List<ItemStack> f_35974_ = new ArrayList<>(Collections.nCopies(36, ItemStack.f_41583_));
    public final List<ItemStack> f_35975_ = new ArrayList<>(Collections.nCopies(4, ItemStack.f_41583_));
    public final List<ItemStack> f_35976_ = new ArrayList<>(Collections.nCopies(1, ItemStack.f_41583_));

    private List<ItemStack> compartment(int[] slot) {
        for (List<ItemStack> list : List.of(f_35974_, f_35975_, f_35976_)) {
            if (slot[0] < list.size()) return list;
            slot[0] -= list.size();
        }
        return null;
    }

    public int m_6643_() {
        return f_35974_.size() + f_35975_.size() + f_35976_.size();
    }

    public ItemStack m_8020_(int slot) {
        int[] index = {slot};
        List<ItemStack> list = compartment(index);
        return list == null ? ItemStack.f_41583_ : list.get(index[0]);
    }

    public void m_6836_(int slot, ItemStack stack) {
        int[] index = {slot};
        List<ItemStack> list = compartment(index);
        if (list != null) list.set(index[0], stack);
    }

    /** Adds to stacks of the same item (up to 64), then to empty main slots; false when it did not all fit. */
    public boolean m_36054_(ItemStack stack) {
        for (ItemStack slot : f_35974_) {
            if (stack.m_41619_()) return true;
            if (!slot.m_41619_() && ItemStack.m_41656_(slot, stack) && slot.m_41613_() < 64) {
                int moved = Math.min(64 - slot.m_41613_(), stack.m_41613_());
                slot.m_41764_(slot.m_41613_() + moved);
                stack.m_41774_(moved);
            }
        }
        for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
            if (f_35974_.get(i).m_41619_()) {
                int moved = Math.min(64, stack.m_41613_());
                ItemStack placed = stack.m_41777_();
                placed.m_41764_(moved);
                f_35974_.set(i, placed);
                stack.m_41774_(moved);
            }
        }
        return stack.m_41619_();
    }

    /**
     * Does nothing here; Minecraft's counts each change.
     */
    public void m_6596_() {
    }
}
