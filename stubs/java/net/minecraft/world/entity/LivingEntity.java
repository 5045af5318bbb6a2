// Stand-in for Minecraft's LivingEntity: health, absorption, mob effects, attributes, damage and death.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public abstract class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private float health;
    private float absorption;
    private boolean dead;

    protected LivingEntity(Level level, String name, UUID uuid) {
        super(level, name, uuid);
        health = m_21233_();
    }

    /**
     * Any registered attribute is created on first use for every living entity; in Minecraft only
     * those in the entity type's attribute set exist, and others give null.
     */
    public AttributeInstance m_21051_(Attribute attribute) {
        if (BuiltInRegistries.f_256951_.getKey(attribute) == null) return null;
        return attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }

    public float m_21223_() {
        return Math.min(health, m_21233_());
    }

    public void m_21153_(float health) {
        this.health = Math.max(0, Math.min(health, m_21233_()));
    }

    public float m_21233_() {
        return (float) m_21051_(Attributes.f_22276_).m_22135_();
    }

    public void m_5634_(float amount) {
        if (m_21223_() > 0) m_21153_(m_21223_() + amount);
    }

    public float m_6103_() {
        return absorption;
    }

    public void m_7911_(float amount) {
        absorption = Math.max(0, amount);
    }

    public boolean m_21224_() {
        return m_21223_() <= 0;
    }

    public boolean isDead() {
        return dead;
    }

    public boolean m_7292_(MobEffectInstance effect) {
        MobEffectInstance current = effects.get(effect.m_19544_());
        if (current == null) {
            effects.put(effect.m_19544_(), effect);
            return true;
        }
        return current.m_19558_(effect);
    }

    public MobEffectInstance m_21124_(MobEffect effect) {
        return effects.get(effect);
    }

    public Collection<MobEffectInstance> m_21220_() {
        return effects.values();
    }

    /** Fires LivingHurtEvent; what is left of the amount comes off absorption first, then health. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // No LivingAttackEvent, armour, resistance or invulnerability ticks here, unlike
        // Minecraft.
        if (level.f_46443_ || m_21224_()) return false;
        LivingHurtEvent event = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(event) || event.getAmount() <= 0) return false;
        float damage = event.getAmount();
        float absorbed = Math.min(absorption, damage);
        absorption -= absorbed;
        damage -= absorbed;
        health = Math.max(0, m_21223_() - damage);
        if (health <= 0) m_6667_(source);
        return true;
    }

    public void m_6667_(DamageSource source) {
        if (dead || MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        dead = true;
    }

    @Override
    public void tick() {
        super.tick();
        // Effects only count down; their per-tick action, which Minecraft applies, never runs
        // here.
        effects.values().removeIf(effect -> !effect.m_19552_());
    }

    @Override
    public CompoundTag m_20240_(CompoundTag tag) {
        super.m_20240_(tag);
        tag.m_128347_("Health", health);
        tag.m_128347_("AbsorptionAmount", absorption);
        return tag;
    }

    @Override
    public void m_20258_(CompoundTag tag) {
        super.m_20258_(tag);
        health = (float) tag.m_128459_("Health");
        absorption = (float) tag.m_128459_("AbsorptionAmount");
        dead = health <= 0;
    }
}
