// Stand-in for Minecraft's Entity (with Forge's capabilities and persistent data): identity, position, level, ticks.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

public abstract class Entity implements ICapabilityProvider {
    protected Level level;
    private final UUID uuid;
    private final String name;
    private double x;
    private double y;
    private double z;
    public int f_19797_;
    private CompoundTag persistentData = new CompoundTag();
    private Map<ResourceLocation, ICapabilityProvider> capabilities = Map.of();
    private boolean capabilitiesValid = true;

    /**
     * Gathers no capabilities, unlike Forge's constructor: call gatherCapabilities before
     * getCapability can find any.
     */
    protected Entity(Level level, String name, UUID uuid) {
        this.level = level;
        this.name = name;
        this.uuid = uuid;
    }

    /** Fires AttachCapabilitiesEvent and keeps the providers it collected. */
    public void gatherCapabilities() {
        AttachCapabilitiesEvent<Entity> event = new AttachCapabilitiesEvent<>(this);
        MinecraftForge.EVENT_BUS.post(event);
        capabilities = new LinkedHashMap<>(event.getCapabilities());
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        if (!capabilitiesValid) return LazyOptional.empty();
        for (ICapabilityProvider provider : capabilities.values()) {
            LazyOptional<T> found = provider.getCapability(cap, side);
            if (found.isPresent()) return found;
        }
        return LazyOptional.empty();
    }

    public void invalidateCaps() {
        capabilitiesValid = false;
    }

    public void reviveCaps() {
        capabilitiesValid = true;
    }

    public CompoundTag getPersistentData() {
        return persistentData;
    }

    /**
     * Saves only ForgeCaps and ForgeData, and the load below reads only these; Minecraft also
     * saves position, motion, UUID and more.
     */
    @SuppressWarnings("unchecked")
    public CompoundTag m_20240_(CompoundTag tag) {
        CompoundTag caps = new CompoundTag();
        capabilities.forEach((key, provider) -> {
            if (provider instanceof INBTSerializable<?> serializable) caps.m_128365_(key.toString(), serializable.serializeNBT());
        });
        tag.m_128365_("ForgeCaps", caps);
        tag.m_128365_("ForgeData", persistentData.m_6426_());
        return tag;
    }

    @SuppressWarnings("unchecked")
    public void m_20258_(CompoundTag tag) {
        CompoundTag caps = tag.m_128469_("ForgeCaps");
        capabilities.forEach((key, provider) -> {
            if (provider instanceof INBTSerializable<?> serializable && caps.m_128441_(key.toString())) {
                ((INBTSerializable<Tag>) serializable).deserializeNBT(caps.m_128423_(key.toString()));
            }
        });
        persistentData = tag.m_128469_("ForgeData").m_6426_();
    }

    public UUID m_20148_() {
        return uuid;
    }

    public Component m_7755_() {
        return Component.m_237113_(name);
    }

    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }

    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * A fixed player-sized box at the feet for every entity; Minecraft sizes it from the entity
     * type.
     */
    public AABB m_20191_() {
        return new AABB(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3);
    }

    public Level m_9236_() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public MinecraftServer m_20194_() {
        return level.m_7654_();
    }

    public boolean m_20310_(int permissionLevel) {
        return false;
    }

    public void m_213846_(Component message) {
    }

    public DamageSources m_269291_() {
        return level.m_269111_();
    }

    public abstract boolean m_6469_(DamageSource source, float amount);

    /**
     * Only counts the tick, unlike Minecraft's, which also updates fire, air and more.
     */
    public void tick() {
        f_19797_++;
    }
}
