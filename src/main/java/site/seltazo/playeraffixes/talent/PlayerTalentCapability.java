/*
 * Attaches a lazily created PlayerTalentData to each player entity that lacks one, and exposes it
 * through the PLAYER_TALENT capability. The attach handler adds a provider when the capability is
 * not already present. The provider creates the data on first lookup, serialization or
 * deserialization, and sends NBT reads and writes straight to it. Other code reaches a player's
 * data through the static get, and register must be called with the capability registration event
 * so that the type is known.
 */
package site.seltazo.playeraffixes.talent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public class PlayerTalentCapability implements ICapabilityProvider, INBTSerializable<CompoundTag> {
    
    public static final Capability<PlayerTalentData> PLAYER_TALENT = CapabilityManager.get(new CapabilityToken<>() {});
    public static final ResourceLocation IDENTIFIER = new ResourceLocation("playeraffixes", "player_talents");
    
    /**
     * Stays null until first needed, and only getOrCreateTalentData fills it, so every access path
     * goes through that method.
     */
    private PlayerTalentData talentData = null;
    private final LazyOptional<PlayerTalentData> optional;
    
    public PlayerTalentCapability() {
        // The optional is built once and wraps a supplier, so the data object is made only when a
        // caller first resolves it, and later resolutions return that same instance.
        this.optional = LazyOptional.of(this::getOrCreateTalentData);
    }
    
    private PlayerTalentData getOrCreateTalentData() {
        if (this.talentData == null) {
            this.talentData = new PlayerTalentData();
        }
        return this.talentData;
    }
    
    @Nonnull
    @Override
    public <T> LazyOptional<T> getCapability(@Nonnull Capability<T> cap, @Nullable Direction side) {
        // Identity comparison against the single static capability; any other capability gets an
        // empty optional.
        if (cap == PLAYER_TALENT) {
            return optional.cast();
        }
        return LazyOptional.empty();
    }
    
    @Override
    public CompoundTag serializeNBT() {
        // Creating the data here means a player saved before any lookup still writes a complete
        // tag.
        return getOrCreateTalentData().serializeNBT();
    }
    
    @Override
    public void deserializeNBT(CompoundTag nbt) {
        getOrCreateTalentData().deserializeNBT(nbt);
    }
    
    /**
     * Empty when no provider was attached, so callers go through ifPresent or resolve.
     */
    public static LazyOptional<PlayerTalentData> get(Player player) {
        return player.getCapability(PLAYER_TALENT);
    }
    
    public static void register(RegisterCapabilitiesEvent event) {
        event.register(PlayerTalentData.class);
    }
    
    @Mod.EventBusSubscriber(modid = "playeraffixes")
    public static class CapabilityEvents {
        
        @SubscribeEvent
        public static void onAttachCapabilities(AttachCapabilitiesEvent<Entity> event) {
            if (event.getObject() instanceof Player) {
                // Skips attaching when the capability is already supplied, so the IDENTIFIER key
                // is not added twice to the same entity.
                if (!event.getObject().getCapability(PLAYER_TALENT).isPresent()) {
                    event.addCapability(IDENTIFIER, new PlayerTalentCapability());
                }
            }
        }
    }
}
