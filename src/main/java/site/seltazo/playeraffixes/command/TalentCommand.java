/*
 * Registers the /talent command tree on a Brigadier dispatcher and sends each subcommand to a
 * static handler that works through TalentTreeManager, PlayerTalentCapability and the editor
 * classes. Each handler returns 1 when it acts and 0 when it reports an error to the source.
 * Reload runs in a set order: it reloads the config layer, starts a server reload, and only after
 * that finishes does it resync online players and report the talent count. The editor path loads
 * the default document and sends it as JSON to the target player's client.
 */
package site.seltazo.playeraffixes.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import site.seltazo.playeraffixes.networking.ModNetworking;
import site.seltazo.playeraffixes.networking.TalentSync;
import site.seltazo.playeraffixes.networking.packet.S2COpenTalentEditorPacket;
import site.seltazo.playeraffixes.talent.PlayerTalentCapability;
import site.seltazo.playeraffixes.talent.TalentNode;
import site.seltazo.playeraffixes.talent.TalentTreeManager;
import site.seltazo.playeraffixes.talent.editor.TalentEditorDocument;
import site.seltazo.playeraffixes.talent.editor.TalentEditorManager;

/**
 * 天赋相关指令：仅 OP（权限等级 2 及以上）可使用。
 * <ul>
 *   <li>/talent unlock &lt;player&gt; &lt;talent_id&gt; —— 解锁指定玩家的某个天赋</li>
 *   <li>/talent reset &lt;player&gt; —— 重置指定玩家的天赋</li>
 *   <li>/talent reload —— 重新加载天赋配置</li>
 *   <li>/talent editor [&lt;player&gt;] —— 打开天赋编辑器</li>
 * </ul>
 */
public class TalentCommand {

    /**
     * Used twice: as the requirement on the root node, so no subcommand below it can be reached
     * without it, and in openEditor as the level the target player must also hold.
     */
    private static final int PERMISSION_LEVEL = 2;

    /**
     * 天赋 ID 补全：读取 TalentTreeManager 中所有已注册天赋。
     */
    private static final SuggestionProvider<CommandSourceStack> TALENT_SUGGESTIONS = (ctx, builder) -> {
        // Built again on every completion request from the manager's current talents, so ids added
        // or removed by a reload show up without registering the command again.
        return SharedSuggestionProvider.m_82981_(
                TalentTreeManager.getInstance().getAllTalents().stream().map(t -> t.getId()), builder);
    };

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // talent_id is a greedy string, which takes the rest of the input including spaces, so it
        // has to stay the last argument of the unlock branch. The editor node runs on its own and
        // also has a player child, which makes the target optional.
        dispatcher.register(
                Commands.m_82127_("talent")
                        .requires(src -> src.m_6761_(PERMISSION_LEVEL))

                        // /talent unlock <player> <talent_id>
                        .then(Commands.m_82127_("unlock")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .then(Commands.m_82129_("talent_id", StringArgumentType.greedyString())
                                                .suggests(TALENT_SUGGESTIONS)
                                                .executes(ctx -> executeUnlock(ctx))))
                        )

                        // /talent reset <player>
                        .then(Commands.m_82127_("reset")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(ctx -> executeReset(ctx)))
                        )

                        // /talent reload
                        .then(Commands.m_82127_("reload")
                                .executes(ctx -> executeReload(ctx))
                        )

                        // /talent editor [player]
                        .then(Commands.m_82127_("editor")
                                .executes(ctx -> executeEditorSelf(ctx))
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(ctx -> executeEditorOther(ctx)))
                        )
        );
    }

    // ──────────────────────────── unlock ────────────────────────────

    private static int executeUnlock(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.m_91474_(ctx, "player");
        String talentId = StringArgumentType.getString(ctx, "talent_id");

        TalentNode talent = TalentTreeManager.getInstance().getTalent(talentId);
        if (talent == null) {
            ctx.getSource().m_81352_(
                    Component.m_237110_("command.playeraffixes.talent.unknown_talent", talentId));
            return 0;
        }

        // 已解锁则跳过
        if (PlayerTalentCapability.get(player)
                .map(cap -> cap.isTalentUnlocked(talentId))
                .orElse(false)) {
            ctx.getSource().m_81352_(
                    Component.m_237110_("command.playeraffixes.talent.already_unlocked",
                            player.m_7755_().getString(), talentId));
            return 0;
        }

        // Reached when the talent is locked and also when the player has no capability, because
        // orElse(false) treats a missing capability as not unlocked.
        TalentTreeManager.getInstance().unlockTalent(player, talentId);

        ctx.getSource().m_288197_(() -> Component.m_237110_("command.playeraffixes.talent.unlocked",
                player.m_7755_().getString(), talentId), true);

        return 1;
    }

    // ──────────────────────────── reset ─────────────────────────────

    private static int executeReset(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.m_91474_(ctx, "player");

        // Counted before resetTalents runs, so the message reports how many talents were unlocked
        // beforehand; a missing capability gives 0.
        int count = PlayerTalentCapability.get(player)
                .map(cap -> cap.getUnlockedTalents().size())
                .orElse(0);

        TalentTreeManager.getInstance().resetTalents(player);

        ctx.getSource().m_288197_(() -> Component.m_237110_("command.playeraffixes.talent.reset",
                player.m_7755_().getString(), count), true);

        return 1;
    }

    // ──────────────────────────── reload ────────────────────────────

    private static int executeReload(CommandContext<CommandSourceStack> ctx) {
        MinecraftServer server = ctx.getSource().m_81377_();
        // The config layer is reloaded first, then the server reload starts, and the resync waits
        // on the future that the reload returns.
        TalentTreeManager manager = TalentTreeManager.getInstance();

        // 重新加载配置图层
        manager.reloadConfigLayer();

        // 同时触发服务端数据包重载
        server.m_129891_().m_10506_();

        // 数据包重载完成后重新同步在线玩家天赋
        server.m_129861_(server.m_129891_().m_10523_())
                .thenRun(() -> {
                    // The future can complete off the server thread, so the resync and the
                    // feedback go back to the server's executor. The talent count is read there,
                    // after the reload has finished.
                    server.execute(() -> {
                        TalentSync.resyncAfterReload(server);
                        ctx.getSource().m_288197_(() -> Component.m_237110_(
                                "command.playeraffixes.talent.reloaded", manager.getAllTalents().size()), true);
                    });
                });
        // Returns 1 as soon as the reload is scheduled, so the success message arrives later.
        // thenRun does not run if the future completes exceptionally.
        return 1;
    }

    // ──────────────────────────── editor ────────────────────────────

    private static int executeEditorSelf(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return openEditor(ctx, ctx.getSource().m_81375_());
    }

    private static int executeEditorOther(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // The permission check in openEditor applies to the named player, not to the sender.
        return openEditor(ctx, EntityArgument.m_91474_(ctx, "player"));
    }

    private static int openEditor(CommandContext<CommandSourceStack> ctx, ServerPlayer target) {
        // An operator cannot open the editor for a player below PERMISSION_LEVEL; in that case the
        // command returns 0 with an error message.
        if (!target.m_20310_(PERMISSION_LEVEL)) {
            ctx.getSource().m_81352_(Component.m_237115_("message.playeraffixes.editor.no_permission"));
            return 0;
        }

        // 读取默认编辑器文档
        String fileName = TalentEditorManager.defaultFileName();
        // The default file is loaded on every call and serialized with toJson for the packet, so
        // the client gets the document as it stands at that moment.
        TalentEditorDocument doc = TalentEditorManager.load(fileName);

        // 下发到目标玩家客户端
        ModNetworking.sendToPlayer(new S2COpenTalentEditorPacket(doc.toJson()), target);

        ctx.getSource().m_288197_(() -> Component.m_237110_(
                "command.playeraffixes.talent.editor_opened",
                target.m_7755_().getString()), false);

        return 1;
    }
}
