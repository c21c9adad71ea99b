// Part of the host stand-in (after notes/headless-fawe): the WorldEdit platform of the headless server, claiming every
// capability; data version 1.21.11, as the minecraft-data blocks the registries read.
package org.bukkit.craftbukkit.headless;

import java.nio.file.Path;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import com.fastasyncworldedit.core.extent.processor.lighting.NullRelighter;
import com.fastasyncworldedit.core.extent.processor.lighting.RelighterFactory;
import com.sk89q.worldedit.LocalConfiguration;
import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.extension.platform.AbstractPlatform;
import com.sk89q.worldedit.extension.platform.Capability;
import com.sk89q.worldedit.extension.platform.Preference;
import com.sk89q.worldedit.internal.Constants;
import com.sk89q.worldedit.util.SideEffect;
import com.sk89q.worldedit.world.World;
import com.sk89q.worldedit.world.registry.Registries;

import org.enginehub.piston.CommandManager;

public final class HeadlessPlatform extends AbstractPlatform {
    private final Registries registries;
    private final Path workDir;
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final LocalConfiguration config = new LocalConfiguration() {
        // load() does nothing, so every setting keeps LocalConfiguration's default value;
        // WorldEdit's own platforms read their settings from a configuration file.
        @Override
        public void load() {
        }

        @Override
        public Path getWorkingDirectoryPath() {
            return workDir;
        }
    };

    public HeadlessPlatform(Registries registries, Path workDir) {
        this.registries = registries;
        this.workDir = workDir;
    }

    public void addWorld(World world) {
        worlds.add(world);
    }

    @Override
    public Registries getRegistries() {
        return registries;
    }

    @Override
    public int getDataVersion() {
        return Constants.DATA_VERSION_MC_1_21_11;
    }

    @Override
    public boolean isValidMobType(String type) {
        // This always returns false, so no mob type is accepted, while WorldEdit's Bukkit platform
        // checks the name against the server's entity types.
        return false;
    }

    @Override
    public void reload() {
    }

    @Override
    public Player matchPlayer(Player player) {
        return player;
    }

    @Override
    public World matchWorld(World world) {
        return worlds.stream().filter(w -> w.getName().equals(world.getName())).findFirst().orElse(world);
    }

    @Override
    public List<? extends World> getWorlds() {
        return worlds;
    }

    /** Commands need no registration with a game: the host hands commands to the platform command manager. */
    @Override
    public void registerCommands(CommandManager commandManager) {
    }

    @Override
    public void setGameHooksEnabled(boolean enabled) {
    }

    @Override
    public LocalConfiguration getConfiguration() {
        return config;
    }

    @Override
    public String getVersion() {
        return "headless";
    }

    @Override
    public String getPlatformName() {
        return "Headless";
    }

    @Override
    public String getPlatformVersion() {
        return "1.21.11";
    }

    @Override
    public Set<SideEffect> getSupportedSideEffects() {
        return EnumSet.noneOf(SideEffect.class);
    }

    @Override
    public RelighterFactory getRelighterFactory() {
        return (mode, world, queue) -> NullRelighter.INSTANCE;
    }

    @Override
    public int versionMinY() {
        return BlockStore.MIN_Y;
    }

    @Override
    public int versionMaxY() {
        return BlockStore.MAX_Y;
    }

    @Override
    public Map<Capability, Preference> getCapabilities() {
        Map<Capability, Preference> caps = new EnumMap<>(Capability.class);
        for (Capability c : Capability.values()) {
            caps.put(c, Preference.PREFERRED);
        }
        return caps;
    }
}
