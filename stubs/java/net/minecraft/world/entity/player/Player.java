// Stand-in for Minecraft's Player: experience levels, an inventory and the player's chat.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    public int f_36078_;
    private final Inventory inventory = new Inventory();
    /** The chat lines this player was shown. */
    public final List<String> chat = new ArrayList<>();

    protected Player(Level level, String name, UUID uuid) {
        super(level, name, uuid);
    }

    public Inventory m_150109_() {
        return inventory;
    }

    public void m_6749_(int levels) {
        f_36078_ = Math.max(0, f_36078_ + levels);
    }

    /**
     * actionBar is ignored and the message goes to chat; Minecraft shows action-bar messages above
     * the hotbar instead.
     */
    public void m_5661_(Component message, boolean actionBar) {
        m_213846_(message);
    }

    @Override
    public void m_213846_(Component message) {
        chat.add(message.getString());
        System.out.println("[CHAT " + m_7755_().getString() + "] " + message.getString());
    }

    @Override
    public CompoundTag m_20240_(CompoundTag tag) {
        super.m_20240_(tag);
        tag.m_128405_("XpLevel", f_36078_);
        return tag;
    }

    @Override
    public void m_20258_(CompoundTag tag) {
        super.m_20258_(tag);
        f_36078_ = tag.m_128451_("XpLevel");
    }
}
