/*
 * Holds one player's talent state: a set of unlocked talent ids, an optional starting talent and a
 * free-form persistent tag. Affix lookups resolve each unlocked id through TalentTreeManager, so
 * this object stores only ids and the talent definitions live elsewhere. serializeNBT and
 * deserializeNBT write and read the same three keys, and copyFrom moves state from one instance to
 * another.
 */
package site.seltazo.playeraffixes.talent;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

import site.seltazo.playeraffixes.api.IPlayerTalentData;

public class PlayerTalentData implements IPlayerTalentData {
    
    /**
     * Set semantics: unlocking an id that is already unlocked has no effect, and there is no
     * per-talent count.
     */
    private final Set<String> unlockedTalents = new HashSet<>();
    private String selectedStartingTalent = null;
    private CompoundTag persistentData = new CompoundTag();
    
    @Override
    public boolean isTalentUnlocked(String talentId) {
        return unlockedTalents.contains(talentId);
    }
    
    public void unlockTalent(String talentId) {
        unlockedTalents.add(talentId);
    }
    
    @Override
    public Set<String> getUnlockedTalents() {
        // Returns a fresh set, so callers can iterate or modify it without touching this object's
        // state.
        return new HashSet<>(unlockedTalents);
    }
    
    @Override
    @Nullable
    public String getSelectedStartingTalent() {
        return selectedStartingTalent;
    }
    
    public void setSelectedStartingTalent(String talentId) {
        this.selectedStartingTalent = talentId;
    }
    
    @Override
    public boolean hasSelectedStartingTalent() {
        return selectedStartingTalent != null;
    }
    
    @Override
    public CompoundTag getPersistentData() {
        // The live tag is returned, so callers write into it directly and their changes are saved
        // with the rest.
        return persistentData;
    }
    
    @Override
    public boolean hasAffix(String affixId) {
        // Ids with no matching talent in the manager are skipped, and the first talent carrying
        // the affix ends the scan.
        for (String talentId : unlockedTalents) {
            TalentNode talent = TalentTreeManager.getInstance().getTalent(talentId);
            if (talent != null && talent.getAffixData(affixId) != null) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Replaces rather than merges: the current set is cleared before the other instance's ids are
     * added.
     */
    public void copyFrom(PlayerTalentData other) {
        this.unlockedTalents.clear();
        this.unlockedTalents.addAll(other.unlockedTalents);
        this.selectedStartingTalent = other.selectedStartingTalent;
        this.persistentData = other.persistentData.m_6426_();
    }
    
    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        
        ListTag talentList = new ListTag();
        for (String talentId : unlockedTalents) {
            talentList.add(StringTag.m_129297_(talentId));
        }
        tag.m_128365_("UnlockedTalents", talentList);
        
        // A null starting talent writes no key, which deserializeNBT reads back as null.
        if (selectedStartingTalent != null) {
            tag.m_128359_("SelectedStartingTalent", selectedStartingTalent);
        }
        
        tag.m_128365_("PersistentData", persistentData);
        
        return tag;
    }
    
    public void deserializeNBT(CompoundTag tag) {
        // Cleared first so that a tag without the list leaves no talents from before.
        unlockedTalents.clear();
        
        if (tag.m_128425_("UnlockedTalents", 9)) {
            ListTag talentList = tag.m_128437_("UnlockedTalents", 8);
            for (int i = 0; i < talentList.size(); i++) {
                unlockedTalents.add(talentList.m_128778_(i));
            }
        }
        
        // When the check fails, the field is reset instead of keeping its old value, so each of
        // the three keys is fully replaced by what the tag holds.
        if (tag.m_128425_("SelectedStartingTalent", 8)) {
            selectedStartingTalent = tag.m_128461_("SelectedStartingTalent");
        } else {
            selectedStartingTalent = null;
        }
        
        if (tag.m_128425_("PersistentData", 10)) {
            persistentData = tag.m_128469_("PersistentData");
        } else {
            persistentData = new CompoundTag();
        }
    }
    
    /**
     * Clears the talents and the starting choice but leaves persistentData as it is.
     */
    public void reset() {
        unlockedTalents.clear();
        selectedStartingTalent = null;
    }
}
