/*
 * Unlocks a non-starting talent for the sending player on the server and deducts its XP level and
 * item costs. handle checks in order: a known id, not a starting talent,
 * TalentTreeManager.canUnlock, enough XP levels, and every item cost present. Only then does it
 * post the cancellable TalentUnlockEvent.Pre. After that it deducts XP, removes items with
 * consumeItems, unlocks, applies effects, writes the backup, syncs the client, posts
 * TalentUnlockEvent.Post and sends a green chat message. countItems and consumeItems match stacks
 * with the same ItemStack comparison, so the check and the deduction agree.
 */
package site.seltazo.playeraffixes.networking.packet;

import com.mojang.logging.LogUtils;

import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

import site.seltazo.playeraffixes.api.event.TalentUnlockEvent;
import site.seltazo.playeraffixes.event.ModEvents;
import site.seltazo.playeraffixes.networking.ModNetworking;
import site.seltazo.playeraffixes.talent.PlayerTalentCapability;
import site.seltazo.playeraffixes.talent.PlayerTalentData;
import site.seltazo.playeraffixes.talent.TalentEffectHandler;
import site.seltazo.playeraffixes.talent.TalentNode;
import site.seltazo.playeraffixes.talent.TalentTreeManager;

public class C2SUnlockTalentPacket {

    private static final Logger LOGGER = LogUtils.getLogger();

    private final String talentId;

    public C2SUnlockTalentPacket(String talentId) {
        this.talentId = talentId;
    }

    public static void encode(C2SUnlockTalentPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130070_(packet.talentId);
    }

    public static C2SUnlockTalentPacket decode(FriendlyByteBuf buffer) {
        return new C2SUnlockTalentPacket(buffer.m_130277_());
    }

    public static void handle(C2SUnlockTalentPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;

            TalentTreeManager manager = TalentTreeManager.getInstance();
            TalentNode node = manager.getTalent(packet.talentId);

            if (node == null) {
                LOGGER.warn("Player {} tried to unlock unknown talent: {}", player.m_7755_().getString(), packet.talentId);
                return;
            }

            // Starting talents are chosen via C2SSelectStartingTalentPacket, not unlocked here.
            if (node.isStartingTalent()) {
                LOGGER.warn("Player {} tried to unlock starting talent via wrong packet: {}", player.m_7755_().getString(), packet.talentId);
                return;
            }

            PlayerTalentCapability.get(player).ifPresent((PlayerTalentData talentData) -> {
                // A false result from canUnlock ends the request with no log and no reply.
                if (!manager.canUnlock(player, talentData, packet.talentId)) {
                    return;
                }

                // A cost of zero or less skips the level check. Example: a cost of 5 with the
                // player at level 3 fails here, before any item is examined.
                if (node.getXpLevelCost() > 0 && player.f_36078_ < node.getXpLevelCost()) {
                    return;
                }

                Inventory inventory = player.m_150109_();
                // Check every item requirement before anything is deducted.
                for (TalentNode.ItemCost cost : node.getItemCosts()) {
                    ItemStack required = cost.getItemStack();
                    if (required.m_41619_()) {
                        // An empty required stack means the item id is unknown:
                        // log and refuse the unlock.
                        LOGGER.warn("Talent {} requires unknown item '{}'; it can never be unlocked",
                                packet.talentId, cost.getItemId());
                        return;
                    }
                    // Amounts are summed across all matching slots, so 40 in one slot and 30 in
                    // another satisfy a cost of 64.
                    int found = countItems(inventory, stack -> ItemStack.m_41656_(stack, required));
                    if (found < cost.getCount()) {
                        // Log what was missing and what related items the inventory holds.
                        LOGGER.info("Player {} failed to unlock {}: has {}x {}, needs {}x (item id '{}')",
                                player.m_7755_().getString(), packet.talentId, found,
                                required.m_41786_().getString(), cost.getCount(), cost.getItemId());
                        LOGGER.info("  inventory entries related to '{}': {}",
                                cost.getItemId(), describeInventory(inventory, required));
                        return;
                    }
                }

                // Cancellable hook: other mods may veto the unlock before anything
                // is deducted.
                if (MinecraftForge.EVENT_BUS.post(new TalentUnlockEvent.Pre(player, packet.talentId))) {
                    LOGGER.info("Talent unlock cancelled by event for player {}: {}",
                            player.m_7755_().getString(), packet.talentId);
                    return;
                }

                // Deduction starts only after every check and the Pre event have passed, so a
                // refused unlock charges nothing. The level change is applied as the negated cost.
                if (node.getXpLevelCost() > 0) {
                    player.m_6749_(-node.getXpLevelCost());
                }

                // consumeItems does not recheck availability; it relies on the counting pass above
                // having found each cost's count.
                consumeItems(inventory, node);

                // The data changes before effects, backup and sync, so each of those sees the new
                // talent.
                talentData.unlockTalent(packet.talentId);
                LOGGER.info("Player {} unlocked talent: {}", player.m_7755_().getString(), packet.talentId);

                TalentEffectHandler.applyTalentEffects(player, node);

                // Keep the talent backup current, including this talent.
                ModEvents.writeTalentBackup(player, talentData);

                // The full state is sent, not a delta: every unlocked id plus the starting choice.
                ModNetworking.sendToPlayer(new S2CSyncTalentsPacket(talentData), player);

                // Post fires after the unlock is committed and synced. Its result is not checked,
                // so it cannot undo anything.
                MinecraftForge.EVENT_BUS.post(new TalentUnlockEvent.Post(player, packet.talentId));

                // The confirmation uses a translation key with the node's display name as its
                // argument, coloured green.
                player.m_5661_(
                        Component.m_237110_("talent.playeraffixes.unlocked_message", node.getDisplayName())
                                .m_130940_(ChatFormatting.GREEN),
                        false
                );
            });
        });
        context.setPacketHandled(true);
    }

    /**
     * Sums the stack sizes of every non-empty slot the matcher accepts, scanning all slots by
     * index. Returns 0 when nothing matches.
     */
    public static int countItems(Inventory inventory, Predicate<ItemStack> matcher) {
        int count = 0;
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (!stack.m_41619_() && matcher.test(stack)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    /**
     * Lists the inventory stacks related to the required item for diagnostic
     * logging: the same item, or an item whose id shares the namespace or whose
     * path contains, or is contained by, the required path. Same-item stacks
     * are flagged.
     */
    public static String describeInventory(Inventory inventory, ItemStack required) {
        StringBuilder out = new StringBuilder();
        // Registry id of the required item, used by the namespace and path comparisons below.
        ResourceLocation requiredId = BuiltInRegistries.f_257033_.m_7981_(required.m_41720_());
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (stack.m_41619_()) continue;
            ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
            boolean sameItem = ItemStack.m_41656_(stack, required);
            // Example: for a required path "iron_ingot", a stack with path "iron" counts as
            // related because the required path contains it. Any item from the same namespace is
            // related too.
            boolean related = id.m_135827_().equals(requiredId.m_135827_())
                    || id.m_135815_().contains(requiredId.m_135815_())
                    || requiredId.m_135815_().contains(id.m_135815_());
            if (!sameItem && !related) continue;
            if (out.length() > 0) out.append(", ");
            out.append(sameItem ? "SAME_ITEM " : "").append(id).append(" x").append(stack.m_41613_());
            // Stacks that carry a tag also show it after NBT=.
            if (stack.m_41782_()) out.append(" NBT=").append(stack.m_41783_());
        }
        // When nothing matched, a fixed placeholder replaces the empty string so the log line
        // never ends blank.
        return out.length() == 0 ? "<nothing related in the inventory>" : out.toString();
    }

    /**
     * For each cost, takes items from matching slots in slot order, at most what is still needed
     * per slot. Example: a cost of 10 with slots holding 6 and 8 takes 6 from the first and 4 from
     * the second.
     */
    public static void consumeItems(Inventory inventory, TalentNode node) {
        for (TalentNode.ItemCost cost : node.getItemCosts()) {
            // Same matching as the counting pass.
            ItemStack required = cost.getItemStack();
            int needed = cost.getCount();
            // needed > 0 in the loop condition stops the scan as soon as the cost is covered.
            for (int i = 0; i < inventory.m_6643_() && needed > 0; i++) {
                ItemStack stack = inventory.m_8020_(i);
                if (!stack.m_41619_() && ItemStack.m_41656_(stack, required)) {
                    int toRemove = Math.min(stack.m_41613_(), needed);
                    stack.m_41774_(toRemove);
                    needed -= toRemove;
                }
            }
        }
        // The inventory is marked changed once, after all costs are removed.
        inventory.m_6596_();
    }
}
