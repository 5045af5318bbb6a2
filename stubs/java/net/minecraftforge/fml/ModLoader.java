// Stand-in for Forge's mod loader (the host's part): constructs the @Mod classes found on the class path,
// registers their @Mod.EventBusSubscriber classes and fires the mod-bus lifecycle events.
package net.minecraftforge.fml;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

public class ModLoader {
    /** Loads the mods with these ids, in class-path order. */
    public static void loadMods(Set<String> modIds) {
        List<String> classNames = classNames();
        Map<Class<?>, IEventBus> mods = new LinkedHashMap<>();
        for (String name : classNames) {
            Class<?> type = load(name);
            Mod mod = type == null ? null : type.getAnnotation(Mod.class);
            if (mod != null && modIds.contains(mod.value())) mods.put(type, new IEventBus());
        }
        for (Map.Entry<Class<?>, IEventBus> entry : mods.entrySet()) {
            Class<?> modClass = entry.getKey();
            String modId = modClass.getAnnotation(Mod.class).value();
            ModList.get().loaded.add(modId);
            FMLJavaModLoadingContext.set(new FMLJavaModLoadingContext(entry.getValue()));
            try {
                modClass.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not construct mod " + modId, e);
            }
            String prefix = modClass.getPackageName() + ".";
            // Subscribers are chosen by the mod's package prefix, where Forge matches the
            // annotation's modid.
            for (String name : classNames) {
                if (!name.startsWith(prefix)) continue;
                Class<?> type = load(name);
                Mod.EventBusSubscriber subscriber = type == null ? null : type.getAnnotation(Mod.EventBusSubscriber.class);
                if (subscriber == null || !Arrays.asList(subscriber.value()).contains(FMLEnvironment.dist)) continue;
                (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? entry.getValue() : MinecraftForge.EVENT_BUS).register(type);
            }
        }
        for (IEventBus bus : mods.values()) bus.post(new RegisterCapabilitiesEvent());
        // RegisterEvent fires for three registries only; Forge fires one for every registry.
        for (IEventBus bus : mods.values()) {
            bus.post(new RegisterEvent(ForgeRegistries.ITEMS));
            bus.post(new RegisterEvent(ForgeRegistries.ATTRIBUTES));
            bus.post(new RegisterEvent(ForgeRegistries.MOB_EFFECTS));
        }
        for (IEventBus bus : mods.values()) bus.post(new FMLCommonSetupEvent());
        if (FMLEnvironment.dist == Dist.CLIENT) {
            for (IEventBus bus : mods.values()) bus.post(new RegisterKeyMappingsEvent());
        }
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name, false, ModLoader.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    /** The class path's directories, whether the class path is the JVM's or a launcher's class loader. */
    public static Set<Path> classPathRoots() {
        Set<Path> roots = new LinkedHashSet<>();
        try {
            for (URL url : Collections.list(ModLoader.class.getClassLoader().getResources(""))) {
                if (url.getProtocol().equals("file")) roots.add(Path.of(url.toURI()));
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Could not read the class path", e);
        }
        for (String root : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (Files.isDirectory(Path.of(root))) roots.add(Path.of(root).toAbsolutePath());
        }
        return roots;
    }

    private static List<String> classNames() {
        List<String> names = new ArrayList<>();
        for (Path dir : classPathRoots()) {
            try (var files = Files.walk(dir)) {
                files.filter(path -> path.toString().endsWith(".class")).sorted().forEach(path -> {
                    String relative = dir.relativize(path).toString();
                    names.add(relative.substring(0, relative.length() - 6).replace(File.separatorChar, '.'));
                });
            } catch (IOException e) {
                throw new IllegalStateException("Could not scan " + dir, e);
            }
        }
        return names;
    }
}
