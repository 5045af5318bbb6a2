// Stand-in for Minecraft's Level: a dimension's entities, explosions and damage sources.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

public class Level {
    public enum ExplosionInteraction {
        NONE, BLOCK, MOB, TNT
    }

    public final boolean f_46443_;
    private final MinecraftServer server;
    private final ResourceLocation dimension;
    private final DamageSources damageSources = new DamageSources();
    private final List<Entity> entities = new ArrayList<>();
    /** The explosions that happened here, one line each. */
    public final List<String> explosions = new ArrayList<>();

    public Level(MinecraftServer server, ResourceLocation dimension, boolean clientSide) {
        this.server = server;
        this.dimension = dimension;
        this.f_46443_ = clientSide;
    }

    public ResourceLocation m_46472_() {
        return dimension;
    }

    public MinecraftServer m_7654_() {
        return server;
    }

    public DamageSources m_269111_() {
        return damageSources;
    }

    public boolean m_7967_(Entity entity) {
        entity.setLevel(this);
        return entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    /** One tick of the living entities here that are not players (the server ticks its players itself). */
    public void tickMobs() {
        for (Entity entity : List.copyOf(entities)) {
            if (entity instanceof LivingEntity living && !(entity instanceof Player) && !living.isDead()) living.tick();
        }
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB area) {
        return m_6443_(type, area, entity -> true);
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : List.copyOf(entities)) {
            // Also drops dead living entities, which Minecraft still returns until they are
            // removed.
            if (type.isInstance(entity) && entity.m_20191_().m_82381_(area)
                    && !(entity instanceof LivingEntity living && living.isDead()) && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    /** Records the explosion and hurts the living entities within its radius, more the closer they are. */
    public void m_254849_(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        explosions.add(String.format("explosion at %.1f %.1f %.1f radius %.1f (%s)", x, y, z, radius, interaction));
        System.out.println("[WORLD] " + explosions.get(explosions.size() - 1));
        for (LivingEntity living : m_45976_(LivingEntity.class, new AABB(x, y, z, x, y, z).m_82400_(radius))) {
            double distance = Math.sqrt(Math.pow(living.m_20185_() - x, 2) + Math.pow(living.m_20186_() - y, 2)
                    + Math.pow(living.m_20189_() - z, 2));
            if (distance > radius) continue;
            // Minecraft scales reach and damage by twice the radius, weighs impact by how much of
            // the entity the blast sees and truncates the damage; here, at radius 4 and distance
            // 2, impact 0.5 gives (0.25 + 0.5) / 2 * 7 * 4 + 1 = 11.5.
            double impact = 1 - distance / radius;
            living.m_6469_(damageSources.m_269104_(), (float) ((impact * impact + impact) / 2 * 7 * radius + 1));
        }
    }
}
