package site.seltazo.playeraffixes.compat.classbioarsenal;

import java.util.Collection;

import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Player;

import site.seltazo.classbioarsenal.api.ProfessionAPI;

/**
 * Static pass-throughs to ProfessionAPI plus requirement checks built on them; the class holds no
 * state.
 */
public class ClassBioArsenalCompat {
    
    /**
     * 获取玩家的职业 ID
     * @param player 玩家实体
     * @return 职业 ID，如果玩家没有职业则返回 null
     */
    @Nullable
    public static String getProfessionId(Player player) {
        return ProfessionAPI.getProfessionId(player);
    }
    
    /**
     * 检查玩家是否有职业
     * @param player 玩家实体
     * @return 如果玩家有职业返回 true
     */
    public static boolean hasProfession(Player player) {
        return ProfessionAPI.hasProfession(player);
    }
    
    /**
     * 获取玩家职业等级
     * @param player 玩家实体
     * @return 职业等级
     */
    public static int getLevel(Player player) {
        return ProfessionAPI.getLevel(player);
    }
    
    /**
     * 获取当前经验值
     * @param player 玩家实体
     * @return 当前经验值
     */
    public static int getCurrentExp(Player player) {
        return ProfessionAPI.getCurrentExp(player);
    }
    
    /**
     * 获取升级所需经验值
     * @param player 玩家实体
     * @return 升级所需经验
     */
    public static int getMaxExp(Player player) {
        return ProfessionAPI.getMaxExp(player);
    }
    
    /**
     * 获取经验进度
     * @param player 玩家实体
     * @return 经验进度比例
     */
    public static float getExpProgress(Player player) {
        return ProfessionAPI.getExpProgress(player);
    }
    
    /**
     * 添加职业经验
     * @param player 玩家实体
     * @param amount 经验数量
     * @return 如果成功添加经验返回 true
     */
    public static boolean addProfessionExperience(Player player, int amount) {
        return ProfessionAPI.addProfessionExperience(player, amount);
    }
    
    /**
     * 检查玩家是否是特定职业
     * @param player 玩家实体
     * @param professionId 职业 ID
     * @return 如果玩家是指定职业返回 true
     */
    public static boolean isProfession(Player player, String professionId) {
        String currentId = getProfessionId(player);
        // A null professionId never matches, and neither does a player whose profession id is
        // null.
        return professionId != null && professionId.equals(currentId);
    }
    
    /**
     * 检查玩家是否达到指定等级
     * @param player 玩家实体
     * @param requiredLevel 需要的等级
     * @return 如果玩家等级 >= 需要等级返回 true
     */
    public static boolean meetsLevelRequirement(Player player, int requiredLevel) {
        return getLevel(player) >= requiredLevel;
    }
    
    /**
     * 检查玩家职业条件是否满足
     * @param player 玩家实体
     * @param requiredProfessionId 需要的职业 ID（可选）
     * @param requiredLevel 需要的等级（可选）
     * @return 如果满足所有条件返回 true
     */
    public static boolean meetsProfessionRequirement(Player player, @Nullable String requiredProfessionId, int requiredLevel) {
        // 检查职业要求
        if (requiredProfessionId != null && !requiredProfessionId.isEmpty()) {
            // A non-empty required id takes precedence and the player must hold exactly that
            // profession; an empty string counts as no profession requirement.
            if (!isProfession(player, requiredProfessionId)) {
                return false;
            }
        } else if (requiredLevel > 0 && !hasProfession(player)) {
            // 如果没有指定特定职业但指定了等级，则需要至少有职业
            return false;
        }
        
        // 检查等级要求
        if (requiredLevel > 0 && !meetsLevelRequirement(player, requiredLevel)) {
            // A level of 0 or below disables this check, e.g. (null, 0) always passes, while
            // (null, 5) needs some profession at level 5 or higher.
            return false;
        }
        
        return true;
    }
    
    /**
     * 获取所有已注册的职业 ID
     * @return 职业 ID 集合
     */
    public static Collection<String> getAllProfessionIds() {
        return ProfessionAPI.getAllProfessionIds();
    }
    
    /**
     * 获取职业显示名称
     * @param professionId 职业 ID
     * @return 职业显示名称
     */
    public static String getProfessionDisplayName(String professionId) {
        if (professionId == null || professionId.isEmpty()) {
            // Null and empty ids give an empty string rather than falling back to the id.
            return "";
        }
        
        // 通过 ProfessionAPI 获取职业对象
        Object profession = ProfessionAPI.getProfessionById(professionId);
        if (profession != null) {
            // The display name is fetched reflectively; a missing method, a non-String result or
            // any thrown error falls back to the raw id.
            try {
                // 调用 getDisplayName() 方法
                return (String) profession.getClass().getMethod("getDisplayName").invoke(profession);
            } catch (Exception e) {
                return professionId;
            }
        }
        return professionId;
    }
}
