/*
 * Provides two WorldEdit commands that build heightmap terrain from 2D noise inside a player's
 * selection. terragen configures a FastNoise generator from the noise type name and the flags,
 * then walks each column of the region. It either stacks blocks up to a noise-scaled height, or
 * raises and lowers the existing surface when -e is set. tgseed and terragen share the per-player
 * seedUsed map, so a seed stored by either command is reused by a later terragen -s. sendMessage
 * prints the usage text and a clickable list of the NoiseType names whenever the type is empty or
 * unrecognised.
 */
package com.garnetor.core.command;

import com.garnetor.core.Main;
import com.garnetor.core.util.FastNoise;
import com.garnetor.core.util.Math3D;
import com.fastasyncworldedit.core.configuration.Caption;
import com.fastasyncworldedit.core.registry.state.PropertyKey;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.MaxChangedBlocksException;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.WorldEditException;
import com.sk89q.worldedit.command.util.CommandPermissions;
import com.sk89q.worldedit.command.util.CommandPermissionsConditionGenerator;
import com.sk89q.worldedit.command.util.Logging;
import com.sk89q.worldedit.command.util.annotation.Confirm;
import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.function.pattern.Pattern;
import com.sk89q.worldedit.internal.annotation.Selection;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.math.Vector3;
import com.sk89q.worldedit.regions.CylinderRegion;
import com.sk89q.worldedit.regions.EllipsoidRegion;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.world.block.BaseBlock;
import com.sk89q.worldedit.world.block.BlockStateHolder;
import com.sk89q.worldedit.world.block.BlockType;
import com.sk89q.worldedit.world.block.BlockTypes;

import java.util.HashMap;
import java.util.Random;
import java.util.UUID;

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
         * Holds the last seed for each player UUID. terragen writes it on every run, replacing it
         * when -s is not set, and tgseed either shows it or replaces it.
         */
        private final HashMap<UUID, Integer> seedUsed = new HashMap<>();

    public TerrainGenHandler(WorldEdit worldEdit) {
    }

    @Command(
            name = "tgseed",
            aliases = {"/tgs","/tgseed"},
            desc = "Sets your seed for Terragen when using -s"
    )
    @CommandPermissions("garnetor.tool.terragen")
    @Logging(Logging.LogMode.REGION)
    @Confirm(Confirm.Processor.REGION)
    public void tgseed(Player WEplayer, @Selection Region region, EditSession session, @Arg(desc = "seed",def = "2147483647") int seed ) throws WorldEditException
    {
        // Looks up the Bukkit player by the WorldEdit player's UUID so that chat lines with colour
        // codes can be sent directly.
        org.bukkit.entity.Player player = Bukkit.getPlayer(WEplayer.getUniqueId());
        // Integer.MAX_VALUE is the argument's default and means "no seed given", so passing
        // 2147483647 explicitly only shows the current seed.
        if(seed == Integer.MAX_VALUE)
        {
            Random random = new Random();
            // The fresh seed, in the range 0 to 999,999,999, is stored only if the player has none
            // yet; otherwise the stored seed is read back and shown instead.
            seed = random.nextInt(1000000000);
            if(!seedUsed.containsKey(player.getUniqueId()))
                seedUsed.put(player.getUniqueId(),seed);
            seed = seedUsed.get(player.getUniqueId());
            player.sendMessage(Main.prefix + ChatColor.DARK_AQUA +""+ChatColor.BOLD+"Your Terragen seed: "+ChatColor.AQUA+seed);
            player.sendMessage(Main.prefix + ChatColor.GRAY +"This only works with the -s flag");
        }
        else
        {
            // An explicit seed always overwrites the stored one and takes effect on the next
            // terragen run that uses -s.
            seedUsed.put(player.getUniqueId(),seed);
            player.sendMessage(Main.prefix + ChatColor.DARK_AQUA +""+ChatColor.BOLD+"New Terragen seed: "+ChatColor.AQUA+seed);
            player.sendMessage(Main.prefix + ChatColor.GRAY +"This only works with the -s flag");
        }
    }

    @Command(
            name = "terragen",
            aliases = {"/terragen", "/tg","/terragenerator","/tgen","/terra","tg"},
            desc = "Creates a terrain based on noise type."
    )
    @CommandPermissions("garnetor.tool.terragen")
    @Logging(Logging.LogMode.REGION)
    @Confirm(Confirm.Processor.REGION)
    public void terraCommand(Player player, @Selection Region region, EditSession editSession,
                             @Arg(desc = "noiseType", def = "none")
                             String noiseType,
                             @Arg(desc = "pattern", def = "stone") Pattern pattern,
                             @Arg(desc = "height", def = "20")int height,
                             @Arg(desc = "zoom", def ="1.0") double zoom,
                             @Arg(desc = "wave", def = "0.0") double wave,
                             @Switch(name = 'r',desc = "The -r flag randomizes the cellular noises.> Usable on Euclidean, Manhattan and Natural.")boolean ran,
                             @Switch(name = 'e',desc = "The -e flag layers it on top of existing terrain.")boolean existing,
                             @Switch(name = 'n',desc = "The -n flag adds more noise.> Usable on Fractal, Billowy and Ridged.")boolean noise,
                             @Switch(name = 's', desc = "The -s flag is to keep the same seed as before.")boolean seedSave,
                             @Switch(name = 'v', desc = "The -v flag adds a vignette effect")boolean vignette)
            throws MaxChangedBlocksException
    {
        // Only an exact empty string takes this branch. The default "none" and any unknown name
        // instead reach the INVALID case of the switch below, which shows the same usage text.
        if(noiseType.equals("")){
            sendMessage(player);
        }else {
            Main.main.toolUsed();

            boolean moreDetailed = false;
            boolean snowlayer = false;
            boolean water = false;

            BlockStateHolder bottomBlock = (BlockStateHolder) new BaseBlock(44, 0);
            BlockStateHolder topBlock = (BlockStateHolder) new BaseBlock(44, 8);
            BlockStateHolder fullBlock = (BlockStateHolder) new BaseBlock(43, 0);
            BlockType type;
            // Only a single-block pattern is inspected, and its type name picks the build mode. A
            // slab gets bottom, top and double variants for half-block steps, snow gets layer
            // tops, water gets levelled tops, and anything else fills whole blocks with the
            // pattern.
            if (pattern instanceof BlockStateHolder) {
                BlockStateHolder block = (BlockStateHolder) pattern;
                type = block.getBlockType();

                if (type.toString().toLowerCase().contains("slab")) {
                    bottomBlock = block.with(PropertyKey.TYPE, "bottom");
                    topBlock = block.with(PropertyKey.TYPE, "top");
                    fullBlock = block.with(PropertyKey.TYPE, "double");

                    moreDetailed = true;
                } else if (type.toString().toLowerCase().contains("snow"))
                    snowlayer = true;
                else if (type.toString().toLowerCase().contains("water"))
                    water = true;
            }

            Random random = new Random();
            // A new seed is drawn on every run. With -s the stored seed wins if one exists,
            // otherwise this one is stored; without -s this one always replaces the stored seed.
            int seed = random.nextInt(1000000000);
            if (seedSave) {
                if (seedUsed.containsKey(player.getUniqueId())) {
                    seed = seedUsed.get(player.getUniqueId());
                } else {
                    seedUsed.put(player.getUniqueId(), seed);
                }
            }else {
                seedUsed.put(player.getUniqueId(),seed);
            }
            FastNoise fastNoise = new FastNoise();
            fastNoise.SetSeed(seed);
            // Frequency is inversely proportional to zoom. For example, zoom 2 gives 0.010 / 2 =
            // 0.005, which stretches features to twice their default size.
            fastNoise.SetFrequency((float) (0.010d / zoom));

            //Set up an extra noise for cell seperations.
            FastNoise fastNoiseCell = new FastNoise();
            fastNoiseCell.SetSeed(seed);
            // This secondary simplex noise runs at five times the base frequency. The cellular
            // types read it as their per-cell value when -r is not set.
            fastNoiseCell.SetFrequency((float) (0.05d / zoom));
            fastNoiseCell.SetNoiseType(FastNoise.NoiseType.Simplex);

            // Each noise type sets the generator's type and its type-specific options. The -n flag
            // raises the octave count (8 instead of 4, or 5 instead of 3 for electric). The
            // cellular types override the earlier frequency with their own divided by zoom.
            switch (getType(noiseType)) {
                case SIMPLEX:
                    fastNoise.SetNoiseType(FastNoise.NoiseType.Simplex);
                    break;
                case FRACTAL:
                    fastNoise.SetNoiseType(FastNoise.NoiseType.SimplexFractal);
                    fastNoise.SetFractalType(FastNoise.FractalType.FBM);

                    if (noise) {
                        fastNoise.SetFractalOctaves(8);

                    } else {
                        fastNoise.SetFractalOctaves(4);
                    }
                    break;

                case BILLOWY:
                    fastNoise.SetNoiseType(FastNoise.NoiseType.SimplexFractal);
                    fastNoise.SetFractalType(FastNoise.FractalType.Billow);
                    if (noise) {
                        fastNoise.SetFractalOctaves(8);
                    } else {
                        fastNoise.SetFractalOctaves(4);
                    }
                    break;

                case RIDGED:
                    fastNoise.SetNoiseType(FastNoise.NoiseType.SimplexFractal);
                    fastNoise.SetFractalType(FastNoise.FractalType.RigidMulti);
                    if (noise) {
                        fastNoise.SetFractalOctaves(8);
                    } else {
                        fastNoise.SetFractalOctaves(4);
                    }
                    break;
                case TURBULENCE:
                    fastNoise.SetNoiseType(FastNoise.NoiseType.SimplexFractal);
                    // Turbulence is the same FBM setup as fractal plus a gradient perturb
                    // amplitude of 100.
                    fastNoise.SetGradientPerturbAmp(100);
                    fastNoise.SetFractalType(FastNoise.FractalType.FBM);
                    if (noise) {
                        fastNoise.SetFractalOctaves(8);
                    } else {
                        fastNoise.SetFractalOctaves(4);
                    }
                    break;
                case ELECTRIC:
                    fastNoise.SetNoiseType(FastNoise.NoiseType.ValueFractal);
                    fastNoise.SetFractalType(FastNoise.FractalType.RigidMulti);
                    if (noise) {
                        fastNoise.SetFractalOctaves(5);
                    } else {
                        fastNoise.SetFractalOctaves(3);
                    }
                    break;
                case EUCLIDEAN:
                    fastNoise.SetNoiseType(FastNoise.NoiseType.Cellular);
                    fastNoise.SetCellularDistanceFunction(FastNoise.CellularDistanceFunction.Euclidean);
                    // With -r each cell gets its own value; without it the value is looked up from
                    // fastNoiseCell, so neighbouring cells vary more smoothly.
                    if (ran) {
                        fastNoise.SetCellularReturnType(FastNoise.CellularReturnType.CellValue);
                    } else {
                        fastNoise.SetCellularReturnType(FastNoise.CellularReturnType.NoiseLookup);
                        fastNoise.SetCellularNoiseLookup(fastNoiseCell);
                    }
                    fastNoise.SetFrequency((float) (0.1d / zoom));
                    break;
                case MANHATTAN:
                    fastNoise.SetNoiseType(FastNoise.NoiseType.Cellular);
                    fastNoise.SetCellularDistanceFunction(FastNoise.CellularDistanceFunction.Manhattan);
                    if (ran) {
                        fastNoise.SetCellularReturnType(FastNoise.CellularReturnType.CellValue);
                    } else {
                        fastNoise.SetCellularReturnType(FastNoise.CellularReturnType.NoiseLookup);
                        fastNoise.SetCellularNoiseLookup(fastNoiseCell);
                    }
                    fastNoise.SetFrequency((float) (0.1 / zoom));
                    break;
                case NATURAL:
                    fastNoise.SetNoiseType(FastNoise.NoiseType.Cellular);
                    fastNoise.SetCellularDistanceFunction(FastNoise.CellularDistanceFunction.Natural);
                    if (ran) {
                        fastNoise.SetCellularReturnType(FastNoise.CellularReturnType.CellValue);
                    } else {
                        fastNoise.SetCellularReturnType(FastNoise.CellularReturnType.NoiseLookup);
                        fastNoise.SetCellularNoiseLookup(fastNoiseCell);
                    }
                    fastNoise.SetFrequency((float) (0.1 / zoom));
                    break;
                case POLY:
                    fastNoise.SetNoiseType(FastNoise.NoiseType.Cellular);
                    fastNoise.SetCellularDistanceFunction(FastNoise.CellularDistanceFunction.Natural);
                    // Poly returns a cellular distance value rather than a cell value, and it
                    // never uses fastNoiseCell.
                    fastNoise.SetCellularReturnType(FastNoise.CellularReturnType.Distance2);
                    fastNoise.SetFrequency((float) (0.03D / zoom));
                    break;
                case INVALID:
                    sendMessage(player);
                    // Returns without the block-change report at the end of the method, because
                    // nothing was edited.
                    return;
            }
            // Visits one vector per column of the selection, as produced by Math3D.getFlatVectors.
            // Only its X and Z select the noise sample.
            for (Vector3 v : Math3D.getFlatVectors(region)) {
                double falloff = 1D;
                if (vignette) {
                    // The vignette factor from Math3D scales the final height of each column, so
                    // the terrain fades toward the region's edges.
                    falloff = Math3D.getVignette(v, region);
                }

                float f = 0;
                // Only an exact 0.0 skips domain warping. Any other value offsets the sample point
                // by wave times two further simplex noises.
                if (wave == 0.0) {
                    f = fastNoise.GetNoise((float) v.getX(), (float) v.getZ());
                } else {
                    // The warp generators use seed + 1 and seed + 2 so that their X and Z offsets
                    // differ from each other and from the main noise. They are rebuilt for every
                    // column.
                    FastNoise fastNoiseX = new FastNoise();
                    FastNoise fastNoiseZ = new FastNoise();
                    fastNoiseX.SetSeed(seed + 1);
                    fastNoiseZ.SetSeed(seed + 2);

                    fastNoiseX.SetFrequency((float) (0.1D / zoom));
                    fastNoiseZ.SetFrequency((float) (0.1D / zoom));

                    fastNoiseX.SetNoiseType(FastNoise.NoiseType.Simplex);
                    fastNoiseZ.SetNoiseType(FastNoise.NoiseType.Simplex);

                    f = fastNoise.GetNoise(
                            (float) (v.getX() + wave * fastNoiseX.GetNoise((float) v.getX(), (float) v.getZ())),
                            (float) (v.getZ() + wave * fastNoiseZ.GetNoise((float) v.getX(), (float) v.getZ())));

                    // Electric is inverted only on the warped path; an unwarped electric sample is
                    // used as is.
                    if (getType(noiseType).equals(NoiseType.ELECTRIC)) {
                        f = 1 - f;
                    }
                }
                if (existing) {
                    // Finds the current surface of the column within the session's height limits,
                    // and edits start from that height.
                    int highestBlock = editSession.getHighestTerrainBlock(v.getBlockX(),v.getBlockZ(),editSession.getMinY(),editSession.getMaxY());
                    if(f>0){
                        // Builds upward by f * height * falloff. For example, f 0.5, height 20 and
                        // falloff 1 give 10, so the pattern fills the surface block and the ten
                        // above it (eleven blocks).
                        for (int y = highestBlock; y <= (f * height * falloff) + highestBlock; y++) {
                            editSession.setBlock(BlockVector3.at(v.getBlockX(), y, v.getBlockZ()),pattern);
                        }
                    }else{
                        // A zero or negative f digs downward instead. For example, f -0.25 with
                        // height 20 gives -5, so the six positions from the surface down to five
                        // below are set to BaseBlock(0, 0). When f is exactly 0, only the surface
                        // block is set.
                        for (int y = highestBlock; y >= (f * height * falloff) + highestBlock; y--) {
                            editSession.setBlock(BlockVector3.at(v.getBlockX(), y, v.getBlockZ()),(BlockStateHolder) new BaseBlock(0, 0));
                        }
                    }
                }else {
                    // Shifting by 1 turns a noise of -1 into 0 and 1 into 2. Because of this, the
                    // limit below uses height / 2, which makes the tallest column about height
                    // blocks above min.
                    f = f + 1;
                    int min = region.getMinimumPoint().getBlockY();
                    if (region instanceof CylinderRegion || region instanceof EllipsoidRegion) {
                        // Round regions build from their centre height rather than from the bottom
                        // of their bounding box.
                        min = region.getCenter().getBlockY();
                    }
                    // Worked example: a noise of 0.37, height 20, falloff 1 and min 64 gives 1.37
                    // * 10 + 64 = 77.7. The loops then fill y 64 to 77, and 0.7 is left over for
                    // the top block.
                    double limit =  (f * (height / 2d) * falloff) + min;

                    if (moreDetailed) {
                        for (int y = min; y <= limit; y++) {
                            // Every block at least one full unit below the limit is a double slab.
                            // The topmost block becomes a double slab when more than half a block
                            // is left over and a bottom slab otherwise, so 0.7 gives a double and
                            // 0.3 a bottom slab.
                            if (limit - (y) >= 1D) {
                                editSession.setBlock(v.setComponents(v.getBlockX(), y, v.getBlockZ()).toBlockPoint(), fullBlock);
                            } else {
                                double leftOver = limit - (y);

                                if (leftOver > 0.5) {
                                    editSession.setBlock(v.setComponents(v.getBlockX(), y, v.getBlockZ()).toBlockPoint(), fullBlock);
                                }else {
                                    editSession.setBlock(v.setComponents(v.getBlockX(), y, v.getBlockZ()).toBlockPoint(), bottomBlock);
                                }
                            }
                        }

                    } else if (snowlayer) {
                        for (int y = min; y <= limit; y++) {
                            if (limit - (y) >= 1D) {
                                editSession.setBlock(v.setComponents(v.getBlockX(), y, v.getBlockZ()).toBlockPoint(), (BlockStateHolder) BlockTypes.SNOW_BLOCK.getDefaultState());
                            } else {
                                double leftOver = limit - (y);
                                // The layer count is leftover * 8, truncated, and at least one. For example,
                                // leftover 0.5 gives 4 layers.
                                editSession.setBlock(v.setComponents(v.getBlockX(), y, v.getBlockZ()).toBlockPoint(), (BlockStateHolder) BlockTypes.SNOW.getDefaultState().with(PropertyKey.LAYERS, Math.max(1, (int) (leftOver * 8D))));
                            }
                        }
                    } else if (water) {
                        for (int y = min; y <= limit; y++) {
                            if (limit - (y) >= 1D) {
                                editSession.setBlock(v.setComponents(v.getBlockX(), y, v.getBlockZ()).toBlockPoint(), (BlockStateHolder) BlockTypes.WATER.getDefaultState());
                            } else {
                                double leftOver = limit - (y);
                                // The water level is 8 minus the leftover in eighths, truncated.
                                // For example, a leftover of 0.25 gives level 6 and 0.9 gives 0.
                                editSession.setBlock(v.setComponents(v.getBlockX(), y, v.getBlockZ()).toBlockPoint(), (BlockStateHolder) BlockTypes.WATER.getDefaultState().with(PropertyKey.LEVEL, (int) (8D - (leftOver * 8D))));
                            }
                        }
                    } else {
                        for (int y = min; y <= limit; y++) {
                            // Any other pattern, including one that is not a single block, fills
                            // every block from min to the limit with no partial top.
                            editSession.setBlock(v.setComponents(v.getBlockX(), y, v.getBlockZ()).toBlockPoint(), pattern);
                        }
                    }
                }
            }
        }
        // Reports the session's block-change count through the FAWE caption. This also runs after
        // the usage text for an empty type, in which case the count reflects whatever the session
        // has already changed.
        player.printInfo(Caption.of("fawe.worldedit.visitor.visitor.block",editSession.getBlockChangeCount()));
    }

    /**
     * Matches case-insensitively against the enum constant names, so "Simplex" and "SIMPLEX" both
     * work. Any unmatched name maps to INVALID, and so does typing "invalid" itself.
     */
    private TerrainGenHandler.NoiseType getType(String input) {
        for (TerrainGenHandler.NoiseType type : TerrainGenHandler.NoiseType.values()) {
            if (input.equalsIgnoreCase((type.toString())))
                return type;
        }
        return TerrainGenHandler.NoiseType.INVALID;
    }
    /**
     * Sends the syntax line, then the noise names in clickable groups of four per chat message.
     * With ten selectable types, that gives lines of four, four and two.
     */
    private void sendMessage(Player player) {
        org.bukkit.entity.Player p = Bukkit.getPlayer(player.getName());
        p.sendMessage(Main.prefix + ChatColor.RED + "//terragen <noiseType> [pattern] [height] [zoom] [wave]");
        p.sendMessage(Main.prefix + ChatColor.AQUA + "" + ChatColor.BOLD + "Available Noise types:\n");
        ComponentBuilder cb = new ComponentBuilder("");

        int c = 0;

        for (NoiseType nt : NoiseType.values()) {
            String s = nt.toString().toLowerCase();
            if (!s.equals("invalid")) {
                // Before each fifth, ninth and later entry, the line built so far is sent and a
                // new builder is started.
                if ((c % 4 == 0) && c != 0) {

                    p.spigot().sendMessage(cb.create());
                    cb = new ComponentBuilder("");
                }
                c++;
                // c reaches values().length - 1 only on the last entry that is not INVALID, so
                // that entry is written without a trailing comma. This holds only while exactly
                // one constant, INVALID, is filtered out.
                if(c==NoiseType.values().length-1){
                    cb.append(ChatColor.GREEN+"" + s + "");
                }else {
                    cb.append(ChatColor.GREEN + "" + s + ChatColor.GRAY + ",  ");
                }
                //Makes it so when clicked on, gives command.
                cb.event(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "//terragen " + s));
                //Hover message.
                cb.event(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(ChatColor.GREEN + "Click to select: " + ChatColor.DARK_AQUA + s).create()));
            }
        }
        p.spigot().sendMessage(cb.create());

    }

    /**
     * The declaration order sets the order of names in the usage list. INVALID is the fallback
     * result of getType and is never listed.
     */
    private enum NoiseType {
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
