/*
 * Provides two WorldEdit commands that share one in-memory map of per-player seeds. tgseed shows
 * or sets a player's stored seed. terragen turns its noise-type name into a NoiseGenerator setup
 * and samples that noise at each point of the selection, optionally warping the samples (wave) and
 * fading them toward the edges (vignette). It then fills each column with blocks, either on top of
 * existing terrain or up from the selection's base, with special top blocks for slab, snow and
 * water patterns. Each terragen run stores the seed it used, so a later run with -s repeats that
 * terrain.
 */
package com.garnetor.core.command;

import com.garnetor.core.Main;
import com.garnetor.core.util.NoiseGenerator;
import com.garnetor.core.util.DistanceFunction;
import com.garnetor.core.util.CellularReturnType;
import com.garnetor.core.util.FractalType;
import com.garnetor.core.util.Geometry;
import com.fastasyncworldedit.core.configuration.Caption;
import com.fastasyncworldedit.core.registry.state.PropertyKey;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.command.util.CommandPermissions;
import com.sk89q.worldedit.command.util.CommandPermissionsConditionGenerator;
import com.sk89q.worldedit.command.util.Logging;
import com.sk89q.worldedit.command.util.Logging.LogMode;
import com.sk89q.worldedit.command.util.annotation.Confirm;
import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.function.pattern.Pattern;
import com.sk89q.worldedit.internal.annotation.Selection;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.math.Vector2;
import com.sk89q.worldedit.math.Vector3;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.regions.CylinderRegion;
import com.sk89q.worldedit.regions.EllipsoidRegion;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.world.block.BaseBlock;
import com.sk89q.worldedit.world.block.BlockStateHolder;
import com.sk89q.worldedit.world.block.BlockType;
import com.sk89q.worldedit.world.block.BlockTypes;

import java.util.HashMap;
import java.util.List;
import java.util.Random;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.enginehub.piston.annotation.Command;
import org.enginehub.piston.annotation.CommandContainer;
import org.enginehub.piston.annotation.param.Arg;
import org.enginehub.piston.annotation.param.Switch;

@CommandContainer(superTypes = CommandPermissionsConditionGenerator.Registration.class)
public class TerrainGenHandler {
    /**
     * Seeds keyed by player UUID, held only for the life of this handler. tgseed writes it, and
     * every terragen run either reads it (with -s) or overwrites it.
     */
    private final HashMap<java.util.UUID, Integer> seeds;

    /**
     * Starts with an empty seed map, so the first terragen run with -s for any player picks a
     * random seed.
     */
    public TerrainGenHandler(WorldEdit e) {
        this.seeds = new HashMap();
    }

    @Command(name = "tgseed", aliases = {"/tgs", "/tgseed"}, desc = "Sets your seed for Terragen when using -s")
    @CommandPermissions({"garnetor.tool.terragen"})
    @Logging(LogMode.REGION)
    @Confirm(Confirm.Processor.REGION)
    public void tgseed(Player p, @Selection Region region, EditSession editSession, @Arg(desc = "seed", def = "2147483647") int seed) {
        org.bukkit.entity.Player player = Bukkit.getPlayer(p.getUniqueId());
        // With no seed given, a random candidate in [0, 1000000000) is stored only if the player
        // has none yet, and the stored value is then read back. An existing seed is shown
        // unchanged rather than replaced.
        if (seed == Integer.MAX_VALUE) {
            int newseed = (new Random()).nextInt(1000000000);
            if (!this.seeds.containsKey(player.getUniqueId()))
                this.seeds.put(player.getUniqueId(), newseed);
            newseed = this.seeds.get(player.getUniqueId());
            player.sendMessage(Main.prefix + ChatColor.DARK_AQUA + ChatColor.BOLD + "Your Terragen seed: " + ChatColor.AQUA + newseed);
            player.sendMessage(Main.prefix + ChatColor.GRAY + "This only works with the -s flag");
        } else {
            // Any other int, including negative ones, overwrites the player's stored seed.
            this.seeds.put(player.getUniqueId(), seed);
            player.sendMessage(Main.prefix + ChatColor.DARK_AQUA + ChatColor.BOLD + "New Terragen seed: " + ChatColor.AQUA + seed);
            player.sendMessage(Main.prefix + ChatColor.GRAY + "This only works with the -s flag");
        }
    }

    @Command(name = "terragen", aliases = {"/terragen", "/tg", "/terragenerator", "/tgen", "/terra", "tg"}, desc = "Creates a terrain based on noise type.")
    @CommandPermissions({"garnetor.tool.terragen"})
    @Logging(LogMode.REGION)
    @Confirm(Confirm.Processor.REGION)
    public void terraCommand(Player p, @Selection Region region, EditSession editSession, @Arg(desc = "noiseType", def = "none") String type, @Arg(desc = "pattern", def = "stone") Pattern pat, @Arg(desc = "height", def = "20") int height, @Arg(desc = "zoom", def = "1.0") double zoom, @Arg(desc = "wave", def = "0.0") double wave, @Switch(name = 'r', desc = "The -r flag randomizes the cellular noises.> Usable on Euclidean, Manhattan and Natural.") boolean randomizeCell, @Switch(name = 'e', desc = "The -e flag layers it on top of existing terrain.") boolean existing, @Switch(name = 'n', desc = "The -n flag adds more noise.> Usable on Fractal, Billowy and Ridged.") boolean moreNoise, @Switch(name = 's', desc = "The -s flag is to keep the same seed as before.") boolean stable, @Switch(name = 'v', desc = "The -v flag adds a vignette effect") boolean vignette) {
        // The default type is "none", not empty, so this branch runs only for an explicitly empty
        // name. "none" matches no enum constant, parses to INVALID, and prints usage at the switch
        // instead.
        if (type.equals("")) {
            sendUsage(p);
        } else {
            Main.main.toolUsed();
            boolean usesSlab = false;
            boolean usesSnow = false;
            boolean usesWater = false;
            // Placeholder slab states that are read only when usesSlab is set. That flag is set
            // only after all three are replaced by variants of the pattern's own block, so these
            // defaults never reach the world.
            BlockStateHolder bottomSlab = new BaseBlock(44, 0);
            BlockStateHolder topSlab = new BaseBlock(44, 8);
            BlockStateHolder doubleSlab = new BaseBlock(43, 0);
            // Only a single-block pattern is inspected. Its type name is tested for "slab", then
            // "snow", then "water", and the first match wins, so a name containing both "snow" and
            // "slab" counts as a slab.
            if (pat instanceof BlockStateHolder) {
                BlockStateHolder block = (BlockStateHolder)pat;
                BlockType btype = block.getBlockType();
                if (btype.toString().toLowerCase().contains("slab")) {
                    bottomSlab = block.with(PropertyKey.TYPE, "bottom");
                    topSlab = block.with(PropertyKey.TYPE, "top");
                    doubleSlab = block.with(PropertyKey.TYPE, "double");
                    usesSlab = true;
                } else if (btype.toString().toLowerCase().contains("snow")) {
                    usesSnow = true;
                } else if (btype.toString().toLowerCase().contains("water")) {
                    usesWater = true;
                }
            }
            NoiseType noise = parseNoiseType(type);
            // Without -s, or with -s but nothing stored, a fresh seed in [0, 1000000000) is used
            // and saved. A following -s run therefore reproduces the latest run's terrain.
            int seed = (new Random()).nextInt(1000000000);
            if (stable && this.seeds.containsKey(p.getUniqueId())) {
                seed = this.seeds.get(p.getUniqueId());
            } else {
                this.seeds.put(p.getUniqueId(), seed);
            }
            NoiseGenerator heightNoise = new NoiseGenerator();
            heightNoise.setSeed(seed);
            // Base frequency is 0.01 / zoom. For example, zoom 2 gives 0.005, which stretches
            // features to twice the width.
            heightNoise.setFrequency((float) (0.01D / zoom));
            // A second simplex source with the same seed at five times the base frequency. It is
            // wired in only for the cellular types when -r is off, to colour each cell.
            NoiseGenerator cellLookupNoise = new NoiseGenerator();
            cellLookupNoise.setSeed(seed);
            cellLookupNoise.setFrequency((float) (0.05D / zoom));
            cellLookupNoise.setNoiseType(com.garnetor.core.util.NoiseType.Simplex);
            // The fractal types use 4 octaves, or 8 with -n. ELECTRIC uses 3, or 5 with -n. -n is
            // ignored by the other types, and -r is read only by EUCLIDEAN, MANHATTAN and NATURAL.
            switch (noise) {
                case SIMPLEX:
                    heightNoise.setNoiseType(com.garnetor.core.util.NoiseType.Simplex);
                    break;
                case FRACTAL:
                    heightNoise.setNoiseType(com.garnetor.core.util.NoiseType.SimplexFractal);
                    heightNoise.setFractalType(FractalType.FBM);
                    if (moreNoise) {
                        heightNoise.setFractalOctaves(8);
                        break;
                    }
                    heightNoise.setFractalOctaves(4);
                    break;
                case BILLOWY:
                    heightNoise.setNoiseType(com.garnetor.core.util.NoiseType.SimplexFractal);
                    heightNoise.setFractalType(FractalType.Billow);
                    if (moreNoise) {
                        heightNoise.setFractalOctaves(8);
                        break;
                    }
                    heightNoise.setFractalOctaves(4);
                    break;
                case RIDGED:
                    heightNoise.setNoiseType(com.garnetor.core.util.NoiseType.SimplexFractal);
                    heightNoise.setFractalType(FractalType.RigidMulti);
                    if (moreNoise) {
                        heightNoise.setFractalOctaves(8);
                        break;
                    }
                    heightNoise.setFractalOctaves(4);
                    break;
                case TURBULENCE:
                    heightNoise.setNoiseType(com.garnetor.core.util.NoiseType.SimplexFractal);
                    // TURBULENCE differs from FRACTAL only by this fractal gain of 100.
                    heightNoise.setFractalGain(100.0F);
                    heightNoise.setFractalType(FractalType.FBM);
                    if (moreNoise) {
                        heightNoise.setFractalOctaves(8);
                        break;
                    }
                    heightNoise.setFractalOctaves(4);
                    break;
                case ELECTRIC:
                    heightNoise.setNoiseType(com.garnetor.core.util.NoiseType.ValueFractal);
                    heightNoise.setFractalType(FractalType.RigidMulti);
                    if (moreNoise) {
                        heightNoise.setFractalOctaves(5);
                        break;
                    }
                    heightNoise.setFractalOctaves(3);
                    break;
                // With -r, each cell returns its own cell value; otherwise it samples the lookup
                // noise. The frequency is then overridden to ten times the base, 0.1 / zoom.
                case EUCLIDEAN:
                    heightNoise.setNoiseType(com.garnetor.core.util.NoiseType.Cellular);
                    heightNoise.setDistanceFunction(DistanceFunction.Euclidean);
                    if (randomizeCell) {
                        heightNoise.setCellularReturnType(CellularReturnType.CellValue);
                    } else {
                        heightNoise.setCellularReturnType(CellularReturnType.NoiseLookup);
                        heightNoise.setCellularNoiseLookup(cellLookupNoise);
                    }
                    heightNoise.setFrequency((float) (0.1D / zoom));
                    break;
                case MANHATTAN:
                    heightNoise.setNoiseType(com.garnetor.core.util.NoiseType.Cellular);
                    heightNoise.setDistanceFunction(DistanceFunction.Manhattan);
                    if (randomizeCell) {
                        heightNoise.setCellularReturnType(CellularReturnType.CellValue);
                    } else {
                        heightNoise.setCellularReturnType(CellularReturnType.NoiseLookup);
                        heightNoise.setCellularNoiseLookup(cellLookupNoise);
                    }
                    heightNoise.setFrequency((float) (0.1D / zoom));
                    break;
                case NATURAL:
                    heightNoise.setNoiseType(com.garnetor.core.util.NoiseType.Cellular);
                    heightNoise.setDistanceFunction(DistanceFunction.Natural);
                    if (randomizeCell) {
                        heightNoise.setCellularReturnType(CellularReturnType.CellValue);
                    } else {
                        heightNoise.setCellularReturnType(CellularReturnType.NoiseLookup);
                        heightNoise.setCellularNoiseLookup(cellLookupNoise);
                    }
                    heightNoise.setFrequency((float) (0.1D / zoom));
                    break;
                // POLY always uses the natural distance with the Distance2 return type at 0.03 /
                // zoom, and ignores -r.
                case POLY:
                    heightNoise.setNoiseType(com.garnetor.core.util.NoiseType.Cellular);
                    heightNoise.setDistanceFunction(DistanceFunction.Natural);
                    heightNoise.setCellularReturnType(CellularReturnType.Distance2);
                    heightNoise.setFrequency((float) (0.03D / zoom));
                    break;
                // An unknown type prints usage and returns before any block is set, which also
                // skips the final block-count message.
                case INVALID:
                    sendUsage(p);
                    return;
            }
            List<Vector3> blockPoints = Geometry.blockPointsIn(region);
            // Each returned point is handled on its own, using only its x and z to sample the
            // noise and pick the column.
            for (Vector3 block : blockPoints) {
                int size;
                // Vignette multiplier on the column height. It stays 1 when -v is off or the
                // region is not a cuboid, cylinder or ellipsoid.
                double vignetteSize = 1.0D;
                if (vignette) {
                    // Fade the height out towards the outer fifth of the selection
                    int vignSize = region.getWidth();
                    if (region.getLength() < vignSize)
                        vignSize = region.getLength();
                    // The fade band is a fifth of the smaller horizontal side, using integer
                    // division: width 50 and length 37 give 37 / 5 = 7.
                    vignSize /= 5;
                    if (region instanceof CuboidRegion) {
                        CuboidRegion cuboid = (CuboidRegion)region;
                        Vector3 min = cuboid.getMinimumPoint().toVector3();
                        Vector3 max = cuboid.getMaximumPoint().toVector3();
                        vignetteSize = 0.0D;
                        // Starting from the deepest inset, the first inset box that still holds
                        // the point sets the factor to 1 - ((vignSize - size) / vignSize)^2. With
                        // vignSize 7, a point inside the 7-inset gets 1, and a point only inside
                        // the 1-inset gets 1 - (6/7)^2 ≈ 0.27. Points on the outer ring keep 0. If
                        // a side is under 5, vignSize is 0, the loop never runs, and every point
                        // gets 0.
                        for (size = vignSize; size > 0; size--) {
                            if (Geometry.isWithin(block, min.add(size, 0.0D, size), max.add(-size, 0.0D, -size))) {
                                vignetteSize = -Math.pow((double) (vignSize - size) / vignSize, 2.0D) + 1.0D;
                                break;
                            }
                        }
                    } else if (region instanceof CylinderRegion) {
                        CylinderRegion cylinder = (CylinderRegion)region;
                        // A clone is used so that shrinking and regrowing the radius leaves the
                        // player's selection untouched.
                        CylinderRegion shrinkCyl = cylinder.clone();
                        shrinkCyl.setRadius(Vector2.at((shrinkCyl.getRadius()).x() - vignSize, (shrinkCyl.getRadius()).z() - vignSize));
                        vignetteSize = 0.0D;
                        // Starts at the radius shrunk by vignSize and grows it by 1 per step until
                        // the point falls inside, using the same factor formula as the cuboid.
                        for (size = vignSize; size > 0; size--) {
                            if (shrinkCyl.contains(block.toBlockPoint())) {
                                vignetteSize = -Math.pow((double) (vignSize - size) / vignSize, 2.0D) + 1.0D;
                                break;
                            }
                            shrinkCyl.setRadius(Vector2.at((shrinkCyl.getRadius()).x() + 1.0D, (shrinkCyl.getRadius()).z() + 1.0D));
                        }
                    } else if (region instanceof EllipsoidRegion) {
                        EllipsoidRegion ellipsoid = (EllipsoidRegion)region;
                        EllipsoidRegion shrinkElip = ellipsoid.clone();
                        // Only the x and z radii shrink, so the fade is horizontal and the
                        // vertical extent is kept.
                        shrinkElip.setRadius(Vector3.at((shrinkElip.getRadius()).x() - vignSize, (shrinkElip.getRadius()).y(), (shrinkElip.getRadius()).z() - vignSize));
                        vignetteSize = 0.0D;
                        for (size = vignSize; size > 0; size--) {
                            if (shrinkElip.contains(block.toBlockPoint())) {
                                vignetteSize = -Math.pow((double) (vignSize - size) / vignSize, 2.0D) + 1.0D;
                                break;
                            }
                            shrinkElip.setRadius(Vector3.at((shrinkElip.getRadius()).x() + 1.0D, (shrinkElip.getRadius()).y(), (shrinkElip.getRadius()).z() + 1.0D));
                        }
                    }
                }
                int y = 0;
                float approxHeight = 0.0F;
                if (wave == 0.0D) {
                    // With no wave, the noise is sampled directly at the point's x and z.
                    approxHeight = heightNoise.getNoise((float)block.x(), (float)block.z());
                } else {
                    // Domain warp: two simplex fields seeded seed+1 and seed+2 at 0.1 / zoom shift
                    // the sample position. With wave 5 and a warp value of 0.4, the x sample moves
                    // by 2 blocks.
                    NoiseGenerator waveNoiseX = new NoiseGenerator();
                    NoiseGenerator waveNoiseZ = new NoiseGenerator();
                    waveNoiseX.setSeed(seed + 1);
                    waveNoiseZ.setSeed(seed + 2);
                    waveNoiseX.setFrequency((float) (0.1D / zoom));
                    waveNoiseZ.setFrequency((float) (0.1D / zoom));
                    waveNoiseX.setNoiseType(com.garnetor.core.util.NoiseType.Simplex);
                    waveNoiseZ.setNoiseType(com.garnetor.core.util.NoiseType.Simplex);
                    approxHeight = heightNoise.getNoise((float)(block.x() + wave * waveNoiseX.getNoise((float)block.x(), (float)block.z())), (float)(block.z() + wave * waveNoiseZ.getNoise((float)block.x(), (float)block.z())));
                    // ELECTRIC is inverted to 1 - h, but only on this warped path.
                    if (parseNoiseType(type).equals(NoiseType.ELECTRIC))
                        approxHeight = 1.0F - approxHeight;
                }
                if (existing) {
                    // The column starts at its highest terrain block within the edit session's
                    // height range.
                    y = editSession.getHighestTerrainBlock(block.getBlockX(), block.getBlockZ(), editSession.getMinY(), editSession.getMaxY());
                    if (approxHeight > 0.0F) {
                        // Positive noise builds from y up to y + height * h * vignette, inclusive.
                        // For example, height 20, h 0.5 and factor 1 place 11 blocks, the first
                        // one overwriting the surface block.
                        for (int i = y; i <= height * approxHeight * vignetteSize + y; i++) {
                            BlockVector3 pos = BlockVector3.at(block.x(), i, block.z());
                            editSession.setBlock(pos, pat);
                        }
                        continue;
                    }
                    // Zero or negative noise digs from y down to y + height * h * vignette,
                    // replacing blocks with BaseBlock(0, 0). At h = 0 only the surface block at y
                    // is replaced.
                    for (int i = y; i >= height * approxHeight * vignetteSize + y; i--) {
                        BlockVector3 pos = BlockVector3.at(block.x(), i, block.z());
                        editSession.setBlock(pos, new BaseBlock(0, 0));
                    }
                    continue;
                }
                // Shifting the noise by 1 and scaling by height / 2 makes a noise of 0 rise height
                // / 2. For example, height 20 and noise 0.3 give 1.3 * 10 = 13 blocks above the
                // base.
                approxHeight++;
                // The base is the selection's lowest y for cuboids, but the centre block's y for
                // cylinders and ellipsoids.
                y = region.getMinimumPoint().y();
                if (region instanceof CylinderRegion || region instanceof EllipsoidRegion)
                    y = region.getCenter().getBlockY();
                double upTo = (height / 2.0D) * approxHeight * vignetteSize;
                upTo += y;
                if (usesSlab) {
                    // Blocks fill from y up to floor(upTo). A remainder above 0.5 on the top block
                    // still gives a double slab, and anything else gives a bottom slab. For
                    // example, upTo = y + 3.4 gives doubles at y to y + 2 and a bottom slab at y +
                    // 3. An integral upTo puts a bottom slab on top.
                    for (int i = y; i <= upTo; i++) {
                        if (upTo - i >= 1.0D) {
                            BlockVector3 pos = block.setComponents(block.x(), i, block.z()).toBlockPoint();
                            editSession.setBlock(pos, doubleSlab);
                            continue;
                        }
                        double half = upTo - i;
                        if (half > 0.5D) {
                            BlockVector3 pos = block.setComponents(block.x(), i, block.z()).toBlockPoint();
                            editSession.setBlock(pos, doubleSlab);
                            continue;
                        }
                        BlockVector3 pos = block.setComponents(block.x(), i, block.z()).toBlockPoint();
                        editSession.setBlock(pos, bottomSlab);
                    }
                    continue;
                }
                if (usesSnow) {
                    // Every block with at least one full unit above it becomes a snow block, and
                    // only the top block becomes a layered snow block.
                    for (int i = y; i <= upTo; i++) {
                        if (upTo - i >= 1.0D) {
                            BlockVector3 pos = block.setComponents(block.x(), i, block.z()).toBlockPoint();
                            editSession.setBlock(pos, BlockTypes.SNOW_BLOCK.getDefaultState());
                            continue;
                        }
                        // The top snow block takes floor(fraction * 8) layers, at least 1, so a
                        // remainder of 0.6 gives 4.
                        int layer = Math.max(1, (int)((upTo - i) * 8.0D));
                        BlockVector3 pos = block.setComponents(block.x(), i, block.z()).toBlockPoint();
                        editSession.setBlock(pos, BlockTypes.SNOW.getDefaultState().with(PropertyKey.LAYERS, layer));
                    }
                    continue;
                }
                if (usesWater) {
                    for (int i = y; i <= upTo; i++) {
                        if (upTo - i >= 1.0D) {
                            BlockVector3 pos = block.setComponents(block.x(), i, block.z()).toBlockPoint();
                            editSession.setBlock(pos, BlockTypes.WATER.getDefaultState());
                            continue;
                        }
                        // The top water block's level is (int)(8 - remainder * 8). For example, a
                        // remainder of 0.6 gives (int)3.2 = 3, a remainder of 0.9 gives 0, and an
                        // integral upTo gives 8.
                        int layer = (int)(8.0D - (upTo - i) * 8.0D);
                        BlockVector3 pos = block.setComponents(block.x(), i, block.z()).toBlockPoint();
                        editSession.setBlock(pos, BlockTypes.WATER.getDefaultState().with(PropertyKey.LEVEL, layer));
                    }
                    continue;
                }
                // Any other pattern fills from y up to floor(upTo) inclusive, so each column gets
                // at least the block at y.
                for (int i = y; i <= upTo; i++) {
                    BlockVector3 pos = block.setComponents(block.x(), i, block.z()).toBlockPoint();
                    editSession.setBlock(pos, pat);
                }
            }
        }
        // Reports the session's changed-block count, including after the empty-name usage path,
        // which changes nothing.
        p.printInfo(Caption.of("fawe.worldedit.visitor.visitor.block", new Object[] { editSession.getBlockChangeCount() }));
    }

    /**
     * Matches the name case-insensitively against every constant, so "Ridged" and "RIDGED" both
     * work. Typing "invalid" itself also yields INVALID, as does any unmatched name.
     */
    private static NoiseType parseNoiseType(String type) {
        NoiseType[] values = NoiseType.values();
        for (NoiseType t : values) {
            if (type.equalsIgnoreCase(t.toString()))
                return t;
        }
        return NoiseType.INVALID;
    }

    private static void sendUsage(Player p) {
        // The Bukkit player is looked up by name to use Spigot's clickable chat components.
        org.bukkit.entity.Player player = Bukkit.getPlayer(p.getName());
        player.sendMessage(Main.prefix + ChatColor.RED + "//terragen <noiseType> [pattern] [height] [zoom] [wave]");
        player.sendMessage(Main.prefix + ChatColor.AQUA + ChatColor.BOLD + "Available Noise types:\n");
        ComponentBuilder str = new ComponentBuilder("");
        int s = 0;
        // Lists every type except INVALID, four per chat line: the counter is tested before it
        // increments, so lines flush at 4 and 8, giving lines of 4, 4 and 2.
        for (NoiseType t : NoiseType.values()) {
            String lowered = t.toString().toLowerCase();
            if (!lowered.equals("invalid")) {
                if (s % 4 == 0 && s != 0) {
                    player.spigot().sendMessage(str.create());
                    str = new ComponentBuilder("");
                }
                s++;
                // s reaches values().length - 1 on the last listed type, which drops its trailing
                // comma. This holds only while INVALID is the final constant.
                if (s == NoiseType.values().length - 1) {
                    str.append(ChatColor.GREEN + lowered);
                } else {
                    str.append(ChatColor.GREEN + lowered + ChatColor.GRAY + ",  ");
                }
                // The click and hover events attach to the part just appended, so each name
                // suggests its own "//terragen <name>" command.
                str.event(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "//terragen " + lowered));
                str.event(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(ChatColor.GREEN + "Click to select: " + ChatColor.DARK_AQUA + lowered).create()));
            }
        }
        player.spigot().sendMessage(str.create());
    }

    /**
     * The constant names are the accepted noise-type arguments and the entries of the usage list.
     * INVALID marks an unmatched name and sits last, as the comma logic in sendUsage requires.
     */
    enum NoiseType {
        SIMPLEX,
        FRACTAL,
        BILLOWY,
        RIDGED,
        TURBULENCE,
        ELECTRIC,
        EUCLIDEAN,
        MANHATTAN,
        NATURAL,
        POLY,
        INVALID;
    }
}
