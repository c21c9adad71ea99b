// Part of the host stand-in (after notes/headless-fawe): starts FAWE-Core without a game, in the order FAWE's Bukkit
// plug-in does: platform, Fawe.set on the main thread, settings, PlatformsRegisteredEvent, registries,
// PlatformReadyEvent. FAWE is all statics: once per JVM.
package org.bukkit.craftbukkit.headless;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.function.Function;

import com.fastasyncworldedit.core.Fawe;
import com.fastasyncworldedit.core.configuration.Settings;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.event.platform.PlatformReadyEvent;
import com.sk89q.worldedit.event.platform.PlatformsRegisteredEvent;
import com.sk89q.worldedit.registry.Keyed;
import com.sk89q.worldedit.registry.NamespacedRegistry;
import com.sk89q.worldedit.world.biome.BiomeType;
import com.sk89q.worldedit.world.biome.BiomeTypes;
import com.sk89q.worldedit.world.entity.EntityType;
import com.sk89q.worldedit.world.entity.EntityTypes;

public final class WorldEditBoot {
    private static final String TEXTURES_JAR = "minecraft-assets-1.21.11.jar";

    private WorldEditBoot() {
    }

    /** Boots WorldEdit with its files under dir; returns the platform (add worlds to it). */
    public static HeadlessPlatform boot(Path dir, MainThread main) throws Exception {
        WorldEdit we = WorldEdit.getInstance();
        HeadlessPlatform platform = new HeadlessPlatform(new McDataRegistries(), dir);
        we.getPlatformManager().register(platform);
        HeadlessFawe fawe = new HeadlessFawe(dir.toFile(), main);
        // Fawe takes the thread that creates it for the main thread
        main.call(() -> {
            Fawe.set(fawe);
            return null;
        });
        Settings s = Settings.settings();
        s.HISTORY.USE_DISK = false;
        s.HISTORY.USE_DATABASE = false;
        s.CLIPBOARD.USE_DISK = false;
        s.REGION_RESTRICTIONS = false;
        s.ENABLED_COMPONENTS.SNAPSHOT_UPDATE_NOTIFICATIONS = false;
        s.ENABLED_COMPONENTS.RELEASE_UPDATE_NOTIFICATIONS = false;
        s.ENABLED_COMPONENTS.NOTIFY_UPDATE_INGAME = false;
        s.LIGHTING.MODE = 0;
        // Block colours (#blend, texture patterns) come from a jar in FAWE's textures folder, which FAWE downloads
        // (the game client's) when the folder is missing. The build packs one from minecraft-assets (textures/*.jar
        // in the stubs jar); it is put there, so nothing is fetched.
        Path textures = dir.resolve(s.PATHS.TEXTURES);
        Files.createDirectories(textures);
        try (InputStream in = WorldEditBoot.class.getResourceAsStream("/textures/" + TEXTURES_JAR)) {
            Files.copy(in, textures.resolve(TEXTURES_JAR), StandardCopyOption.REPLACE_EXISTING);
        }
        we.getEventBus().post(new PlatformsRegisteredEvent());
        registerByFieldNames(BiomeTypes.class, BiomeType.REGISTRY, BiomeType::new);
        registerByFieldNames(EntityTypes.class, EntityType.REGISTRY, EntityType::new);
        we.getEventBus().post(new PlatformReadyEvent(platform));
        return platform;
    }

    /** Registers "minecraft:field_name" for each constant of BiomeTypes/EntityTypes, before that class sets up. */
    private static <T extends Keyed> void registerByFieldNames(Class<?> holder, NamespacedRegistry<T> registry,
            Function<String, T> make) {
        for (Field f : holder.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && Modifier.isPublic(f.getModifiers())) {
                String id = "minecraft:" + f.getName().toLowerCase(Locale.ROOT);
                if (registry.get(id) == null) {
                    registry.register(id, make.apply(id));
                }
            }
        }
    }

    /** Stops WorldEdit's session timer (it keeps a JVM alive). */
    public static void shutdown() {
        WorldEdit.getInstance().getSessionManager().unload();
    }
}
