// Stand-in host's example start: loads the mods, starts the server with the sample datapack in a fresh game
// directory (run/), connects the client as the operator Dev, and plays each line of standard input.
package stubhost;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;

import site.seltazo.classbioarsenal.api.ProfessionAPI;
import site.seltazo.playeraffixes.api.IPlayerTalentData;
import site.seltazo.playeraffixes.api.PlayerAffixesApi;

public final class Launcher {
    private final Host host;
    private int mouseX;
    private int mouseY;

    private Launcher(Host host) {
        this.host = host;
    }

    public static void main(String[] args) throws IOException {
        Path gameDir = Path.of("run").toAbsolutePath();
        deleteTree(gameDir);
        copyTree(Path.of("example", "datapack"), gameDir.resolve("world/datapacks/sample"));
        Host host = Host.start(gameDir, "playeraffixes", "classbioarsenal");
        host.join("Dev", 4);
        System.out.println("[HOST] Dev joined; type /commands or game input, 'quit' to stop");
        Launcher launcher = new Launcher(host);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            try {
                launcher.play(line.stripLeading());
            } catch (RuntimeException e) {
                System.out.println("[HOST] could not play '" + line + "': " + e);
            }
            host.pump();
        }
        System.exit(0);
    }

    private ServerPlayer player() {
        return host.player();
    }

    private Screen screen() {
        return host.client.f_91080_;
    }

    private void play(String line) {
        if (line.startsWith("/")) {
            host.command(line);
            return;
        }
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "complete" -> System.out.println("[HOST] suggestions: " + host.server.m_129892_()
                    .complete(player().m_20203_(), line.substring("complete".length()).stripLeading()));
            case "op" -> host.server.setOpLevel(player().m_7755_().getString(), Integer.parseInt(words[1]));
            case "tick" -> host.tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            case "key" -> host.key(Integer.parseInt(words[1]));
            case "click" -> {
                mouse(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
                host.click(mouseX, mouseY, words.length > 3 ? Integer.parseInt(words[3]) : 0);
            }
            case "drag" -> {
                mouse(Integer.parseInt(words[3]), Integer.parseInt(words[4]));
                host.drag(Integer.parseInt(words[1]), Integer.parseInt(words[2]), mouseX, mouseY);
            }
            case "scroll" -> {
                mouse(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
                host.scroll(mouseX, mouseY, Double.parseDouble(words[3]));
            }
            case "type" -> host.type(line.substring("type".length()).stripLeading());
            case "screen" -> printScreen(words.length > 2 ? Integer.parseInt(words[1]) : mouseX,
                    words.length > 2 ? Integer.parseInt(words[2]) : mouseY);
            case "give" -> player().m_150109_().m_36054_(new ItemStack(
                    BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(words[1])),
                    words.length > 2 ? Integer.parseInt(words[2]) : 1));
            case "xp" -> player().f_36078_ = Integer.parseInt(words[1]);
            case "status" -> status();
            case "hurt" -> player().m_6469_(player().m_269291_().m_269264_(), Float.parseFloat(words[1]));
            case "mob" -> {
                Zombie zombie = new Zombie(player().m_9236_());
                zombie.m_6034_(player().m_20185_() + 1, player().m_20186_(), player().m_20189_());
                player().m_9236_().m_7967_(zombie);
                System.out.println("[HOST] a zombie appears beside " + player().m_7755_().getString());
            }
            case "attack" -> attack(Float.parseFloat(words[1]));
            case "respawn" -> host.server.m_6846_().respawn(player());
            case "dimension" -> host.server.m_6846_().changeDimension(player(), new ResourceLocation(words[1]));
            case "relog" -> {
                String name = player().m_7755_().getString();
                host.server.m_6846_().logout(player());
                host.server.m_6846_().login(name, host.client);
            }
            case "profession" -> {
                if (!ModList.get().isLoaded("classbioarsenal")) throw new IllegalStateException("ClassBioArsenal is not loaded");
                ProfessionAPI.setProfession(player(), words[1], Integer.parseInt(words[2]));
            }
            default -> System.out.println("[HOST] unknown input: " + line);
        }
    }

    private void mouse(int x, int y) {
        mouseX = x;
        mouseY = y;
    }

    private void printScreen(int x, int y) {
        GuiGraphics graphics = host.render(x, y);
        if (graphics == null) {
            System.out.println("[SCREEN] none");
            return;
        }
        System.out.println("[SCREEN] " + screen().getTitle().getString() + " (mouse at " + x + ", " + y + ")");
        graphics.texts.forEach(text -> System.out.println("  " + text));
        for (List<String> tooltip : graphics.tooltips) {
            System.out.println("  [tooltip]");
            tooltip.forEach(text -> System.out.println("    " + text));
        }
    }

    private void attack(float amount) {
        ServerPlayer player = player();
        List<LivingEntity> mobs = player.m_9236_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(16),
                entity -> !(entity instanceof Player));
        LivingEntity target = mobs.stream().min(Comparator.comparingDouble(mob -> Math.abs(mob.m_20185_() - player.m_20185_())))
                .orElse(null);
        if (target == null) {
            System.out.println("[HOST] no mob nearby");
            return;
        }
        target.m_6469_(player.m_269291_().m_269075_(player), amount);
        System.out.println("[HOST] zombie health " + target.m_21223_() + "/" + target.m_21233_());
    }

    private void status() {
        ServerPlayer player = player();
        System.out.println("[STATUS] health " + player.m_21223_() + "/" + player.m_21233_() + ", absorption "
                + player.m_6103_() + ", dead " + player.isDead() + ", xp level " + player.f_36078_
                + ", dimension " + player.m_9236_().m_46472_());
        for (MobEffectInstance effect : player.m_21220_()) System.out.println("[STATUS] effect " + effect);
        for (ResourceLocation id : BuiltInRegistries.f_256951_.getKeys()) {
            AttributeInstance attribute = player.m_21051_(BuiltInRegistries.f_256951_.getValue(id));
            System.out.println("[STATUS] attribute " + id + " = " + attribute.m_22135_());
        }
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (!stack.m_41619_()) System.out.println("[STATUS] slot " + slot + ": " + stack);
        }
        if (ModList.get().isLoaded("classbioarsenal") && ProfessionAPI.hasProfession(player)) {
            System.out.println("[STATUS] profession " + ProfessionAPI.getProfessionId(player) + " level "
                    + ProfessionAPI.getLevel(player));
        }
        IPlayerTalentData server = PlayerAffixesApi.getTalentApi().getTalentData(player);
        IPlayerTalentData client = PlayerAffixesApi.getTalentApi().getTalentData(host.client.f_91074_);
        System.out.println("[STATUS] server talents " + (server == null ? "-" : server.getUnlockedTalents().stream().sorted().toList())
                + ", starting " + (server == null ? "-" : server.getSelectedStartingTalent()));
        System.out.println("[STATUS] client talents " + (client == null ? "-" : client.getUnlockedTalents().stream().sorted().toList())
                + ", starting " + (client == null ? "-" : client.getSelectedStartingTalent()));
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> paths = Files.walk(dir)) {
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
        }
    }

    private static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : paths.toList()) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) Files.createDirectories(target);
                else Files.copy(path, target);
            }
        }
    }
}
