/*
 * Turns a player's unlocked talents into live game effects: the attribute modifiers and mob
 * effects defined on each TalentNode. The apply, remove and tick entry points each read the
 * player's talent ids from the capability, resolve them through TalentTreeManager and skip unknown
 * ids. Modifiers get deterministic UUIDs built from the talent id, the attribute and the list
 * index, so removal computes the same ids that apply used. Tick only refreshes mob effects, and
 * attribute modifiers are changed only by the apply and remove paths.
 */
package site.seltazo.playeraffixes.talent;

import com.mojang.logging.LogUtils;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

import site.seltazo.playeraffixes.compat.classbioarsenal.ClassBioArsenalChecker;
import site.seltazo.playeraffixes.compat.classbioarsenal.ClassBioArsenalCompat;

public class TalentEffectHandler {
    
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String MODIFIER_UUID_NAMESPACE = "playeraffixes_talent_";
    
    public static void applyAllTalentEffects(ServerPlayer player) {
        PlayerTalentCapability.get(player).ifPresent(data -> {
            for (String talentId : data.getUnlockedTalents()) {
                TalentNode talent = TalentTreeManager.getInstance().getTalent(talentId);
                if (talent != null) {
                    applyTalentEffects(player, talent);
                }
            }
        });
    }
    
    public static void applyTalentEffects(ServerPlayer player, TalentNode talent) {
        // The list index is part of the modifier id, so two entries for the same attribute on one
        // talent get separate modifiers, and remove must see the list in the same order that apply
        // did.
        for (int i = 0; i < talent.getAttributeModifiers().size(); i++) {
            applyAttributeModifier(player, talent.getId(), i, talent.getAttributeModifiers().get(i));
        }
        
        for (TalentNode.EffectData effectData : talent.getEffects()) {
            applyPotionEffect(player, effectData);
        }
        
        LOGGER.info("Applied talent effects for {} to player {}", talent.getId(), player.m_7755_().getString());
    }
    
    public static void removeAllTalentEffects(ServerPlayer player) {
        PlayerTalentCapability.get(player).ifPresent(data -> {
            for (String talentId : data.getUnlockedTalents()) {
                TalentNode talent = TalentTreeManager.getInstance().getTalent(talentId);
                if (talent != null) {
                    removeTalentEffects(player, talent);
                }
            }
        });
    }
    
    /**
     * Only attribute modifiers are removed here; mob effects added earlier are left to run out
     * their duration.
     */
    public static void removeTalentEffects(ServerPlayer player, TalentNode talent) {
        for (int i = 0; i < talent.getAttributeModifiers().size(); i++) {
            removeAttributeModifier(player, talent.getId(), i, talent.getAttributeModifiers().get(i));
        }
    }
    
    private static void applyAttributeModifier(ServerPlayer player, String talentId, int index, TalentNode.AttributeModifierData modifierData) {
        try {
            ResourceLocation attrId = new ResourceLocation(modifierData.getAttribute());
            Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(attrId);
            
            // An unknown attribute id logs a warning and skips only this modifier, while the
            // talent's other modifiers still apply.
            if (attribute == null) {
                LOGGER.warn("Unknown attribute: {}", modifierData.getAttribute());
                return;
            }
            
            AttributeInstance instance = player.m_21051_(attribute);
            if (instance == null) {
                LOGGER.warn("Player does not have attribute: {}", modifierData.getAttribute());
                return;
            }
            
            // Example: talent t, attribute minecraft:generic.max_health and index 0 give the seed
            // playeraffixes_talent_t_minecraft:generic.max_health_0, the same seed that
            // removeAttributeModifier builds.
            UUID modifierId = generateModifierUUID(talentId, modifierData.getAttribute() + "_" + index);
            
            // The same call with the same id that removeAttributeModifier makes as its only step,
            // done here before the new modifier is built.
            instance.m_22120_(modifierId);
            
            double amount = modifierData.getAmount();
            
            // Scaling happens only when the compat mod is loaded, the talent has a positive scale
            // and the level is positive. Example: amount 2.0, level 3 and scale 0.1 give 2.0 × (1
            // + 0.3) = 2.6. The scaled amount is fixed at apply time, so a later level change
            // shows only after the modifier is applied again.
            if (ClassBioArsenalChecker.isLoaded()) {
                TalentNode talent = TalentTreeManager.getInstance().getTalent(talentId);
                if (talent != null && talent.getProfessionAttributeScale() > 0) {
                    int level = ClassBioArsenalCompat.getLevel(player);
                    if (level > 0) {
                        amount = amount * (1.0 + level * talent.getProfessionAttributeScale());
                        LOGGER.debug("Scaled attribute {} for talent {} by profession level {}: {} -> {}",
                                modifierData.getAttribute(), talentId, level, modifierData.getAmount(), amount);
                    }
                }
            }
            
            AttributeModifier modifier = new AttributeModifier(
                modifierId,
                "Talent: " + talentId,
                amount,
                modifierData.getOperationEnum()
            );
            
            instance.m_22125_(modifier);
            
            LOGGER.info("Applied attribute modifier {} to player {}", modifierData.getAttribute(), player.m_7755_().getString());
        } catch (Exception e) {
            LOGGER.error("Error applying attribute modifier for talent {}: {}", talentId, e.getMessage());
        }
    }
    
    private static void removeAttributeModifier(ServerPlayer player, String talentId, int index, TalentNode.AttributeModifierData modifierData) {
        try {
            ResourceLocation attrId = new ResourceLocation(modifierData.getAttribute());
            Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(attrId);
            
            // Unlike the apply path, a missing attribute or instance returns here without logging.
            if (attribute == null) {
                return;
            }
            
            AttributeInstance instance = player.m_21051_(attribute);
            if (instance == null) {
                return;
            }
            
            UUID modifierId = generateModifierUUID(talentId, modifierData.getAttribute() + "_" + index);
            
            instance.m_22120_(modifierId);
        } catch (Exception e) {
            LOGGER.error("Error removing attribute modifier for talent {}: {}", talentId, e.getMessage());
        }
    }
    
    public static void tickTalentEffects(ServerPlayer player) {
        PlayerTalentCapability.get(player).ifPresent(data -> {
            for (String talentId : data.getUnlockedTalents()) {
                // Runs the mob-effect half of applyTalentEffects for every unlocked talent that
                // resolves.
                TalentNode talent = TalentTreeManager.getInstance().getTalent(talentId);
                if (talent != null) {
                    for (TalentNode.EffectData effectData : talent.getEffects()) {
                        applyPotionEffect(player, effectData);
                    }
                }
            }
        });
    }
    
    private static void applyPotionEffect(ServerPlayer player, TalentNode.EffectData effectData) {
        try {
            ResourceLocation effectId = new ResourceLocation(effectData.getEffect());
            MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(effectId);
            
            if (effect == null) {
                return;
            }
            
            // Only refresh the effect once its remaining duration runs low
            MobEffectInstance currentEffect = player.m_21124_(effect);
            // Effects are added with a duration of 400 and re-added once 220 or less remains, so
            // repeated calls keep them from lapsing without re-adding on every call. An effect of
            // the same type that has more than 220 left is left untouched, whatever its source.
            if (currentEffect == null || currentEffect.m_19557_() <= 220) {
                // The trailing flags are ambient, visible and showIcon, so the effect is ambient,
                // shows no particles and still shows its icon.
                player.m_7292_(new MobEffectInstance(effect, 400, effectData.getAmplifier(), true, false, true));
            }
        } catch (Exception e) {
            LOGGER.error("Error applying effect {}: {}", effectData.getEffect(), e.getMessage());
        }
    }
    
    public static boolean hasAffix(ServerPlayer player, String affix) {
        return getAffixData(player, affix) != null;
    }
    
    public static TalentNode.AffixData getAffixData(ServerPlayer player, String affixId) {
        // resolve turns the capability into an Optional, so a player without the capability yields
        // null, just like one with no matching talent.
        return PlayerTalentCapability.get(player).resolve().map(data -> {
            // When several unlocked talents carry the affix, the returned data comes from
            // whichever one the set yields first, and that HashSet order is unspecified.
            for (String talentId : data.getUnlockedTalents()) {
                TalentNode talent = TalentTreeManager.getInstance().getTalent(talentId);
                if (talent != null) {
                    TalentNode.AffixData affixData = talent.getAffixData(affixId);
                    if (affixData != null) {
                        return affixData;
                    }
                }
            }
            return null;
        }).orElse(null);
    }
    
    private static UUID generateModifierUUID(String talentId, String modifierKey) {
        String combined = MODIFIER_UUID_NAMESPACE + talentId + "_" + modifierKey;
        // nameUUIDFromBytes gives a name-based UUID, so equal strings give the same id across
        // calls and restarts; getBytes uses the platform default charset.
        return UUID.nameUUIDFromBytes(combined.getBytes());
    }
}
