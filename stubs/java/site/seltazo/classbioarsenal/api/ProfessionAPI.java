// Stand-in for ClassBioArsenal's ProfessionAPI: each player's profession, level and experience, kept in the
// part of the player's persistent data that outlives death, with a few professions of its own.
package site.seltazo.classbioarsenal.api;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public class ProfessionAPI {
    private static final String TAG = "classbioarsenal";
    private static final Map<String, Profession> PROFESSIONS = new LinkedHashMap<>();

    static {
        for (Profession profession : new Profession[]{
                new Profession("warrior", "Warrior"), new Profession("mage", "Mage"), new Profession("ranger", "Ranger")}) {
            PROFESSIONS.put(profession.getId(), profession);
        }
    }

    public static class Profession {
        private final String id;
        private final String displayName;

        Profession(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }

        public String getId() {
            return id;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    /** The part of the persistent data that a respawned player keeps (made when first written). */
    private static CompoundTag persisted(Player player) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128441_("PlayerPersisted")) data.m_128365_("PlayerPersisted", new CompoundTag());
        return data.m_128469_("PlayerPersisted");
    }

    private static CompoundTag data(Player player) {
        return player.getPersistentData().m_128469_("PlayerPersisted").m_128469_(TAG);
    }

    /** Gives the player a profession at a level with no experience; the player's client learns it too. */
    public static void setProfession(Player player, String professionId, int level) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Profession", professionId);
        tag.m_128405_("Level", level);
        tag.m_128405_("Exp", 0);
        persisted(player).m_128365_(TAG, tag);
        if (player instanceof ServerPlayer server && server.client != null && server.client.f_91074_ != null) {
            persisted(server.client.f_91074_).m_128365_(TAG, tag.m_6426_());
        }
    }

    public static String getProfessionId(Player player) {
        String id = data(player).m_128461_("Profession");
        return id.isEmpty() ? null : id;
    }

    public static boolean hasProfession(Player player) {
        return getProfessionId(player) != null;
    }

    public static int getLevel(Player player) {
        return hasProfession(player) ? data(player).m_128451_("Level") : 0;
    }

    public static int getCurrentExp(Player player) {
        return data(player).m_128451_("Exp");
    }

    public static int getMaxExp(Player player) {
        return Math.max(1, getLevel(player)) * 100;
    }

    public static float getExpProgress(Player player) {
        return (float) getCurrentExp(player) / getMaxExp(player);
    }

    /** Adds experience, levelling up each time it reaches the maximum; false without a profession. */
    public static boolean addProfessionExperience(Player player, int amount) {
        if (!hasProfession(player) || amount <= 0) return false;
        int exp = getCurrentExp(player) + amount;
        int level = getLevel(player);
        while (exp >= Math.max(1, level) * 100) {
            exp -= Math.max(1, level) * 100;
            level++;
        }
        String id = getProfessionId(player);
        setProfession(player, id, level);
        data(player).m_128405_("Exp", exp);
        return true;
    }

    public static Collection<String> getAllProfessionIds() {
        return PROFESSIONS.keySet();
    }

    public static Object getProfessionById(String professionId) {
        return PROFESSIONS.get(professionId);
    }
}
