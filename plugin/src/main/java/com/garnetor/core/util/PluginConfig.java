/*
 * Loads the plugin's settings once, in the constructor, into final public fields. One ConfigReader
 * over Main.main's configuration reads each dotted key, which is a path into nested sections, in
 * turn. Values absent from the file come from the configuration's defaults. After all reads, the
 * reader's missing-key set and invalid-value flag decide whether warnings are logged. A new
 * setting needs a field and a read call placed before that final check.
 */
package com.garnetor.core.util;

import com.garnetor.core.Main;

import org.bukkit.Particle;

public class PluginConfig {
    public final boolean bstatsMetrics;

    public final boolean coffeeCommand;
    public final boolean suggestCommand;
    public final boolean wikiCommand;

    /**
     * Never null, because an absent or unknown particle name becomes FLAME.
     */
    public final Particle selectionOutlineParticle;
    /**
     * Read with readInt, so a negative configured value is replaced by the default section's
     * value.
     */
    public final int loftMaxFrames;
    public final int loftMaxPoints;
    public final boolean loftEnableBypass;
    public final boolean loftForceItemName;

    public final boolean assetPlacerEnablePreview;
    public final boolean assetPlacerSmoothTransitions;
    /**
     * Like the loft limits, these integers fall back to their defaults when configured as
     * negative.
     */
    public final int assetPlacerMaxBlocks;
    public final int assetPlacerPreviewUpdateDelay;
    public final int assetPlacerPreviewCleanDelay;
    public final int assetPlacerRange;

    /**
     * Each mask and pattern flag comes from its own key under the masks or patterns section.
     */
    public final boolean aboveMask;
    public final boolean ambientMask;
    public final boolean angleMask;
    public final boolean belowMask;
    public final boolean cellMask;
    public final boolean colorMask;
    public final boolean crackMask;
    public final boolean electricMask;
    public final boolean fractalMask;
    public final boolean noiseMask;
    public final boolean proximity3DMask;
    public final boolean proximityMask;
    public final boolean turbulenceMask;
    public final boolean typeMask;
    public final boolean voronoiMask;
    public final boolean yGradientMask;
    public final boolean yMask;

    public final boolean blendPattern;
    public final boolean cellPattern;
    public final boolean colorPattern;
    public final boolean doublePlantPattern;
    public final boolean electricPattern;
    public final boolean fractalPattern;
    public final boolean turbulencePattern;
    public final boolean typePattern;
    public final boolean voronoiPattern;
    public final boolean invertPattern;

    public final boolean textTool;

    /**
     * Needs Main.main set with its configuration loaded; each new instance reads the configuration
     * as it stands at that moment.
     */
    public PluginConfig() {
        Main.main.getLogger().info("Loading config...");
        // A single reader serves every key below, so its missing-key set gathers across all of the
        // reads.
        ConfigReader r = new ConfigReader(Main.main.getConfig());
        
        bstatsMetrics = r.readBoolean("bstats-metrics");

        coffeeCommand = r.readBoolean("commands.coffee");
        suggestCommand = r.readBoolean("commands.suggest");
        wikiCommand = r.readBoolean("commands.wiki");

        selectionOutlineParticle = r.readParticle("selection-outline-particle");
        loftMaxFrames = r.readInt("loft.max-frames");
        loftMaxPoints = r.readInt("loft.max-points");
        loftEnableBypass = r.readBoolean("loft.enable-bypass");
        loftForceItemName = r.readBoolean("loft.force-item-name");
        assetPlacerEnablePreview = r.readBoolean("asset-placer.enable-preview");
        assetPlacerSmoothTransitions = r.readBoolean("asset-placer.smooth-transitions");
        assetPlacerMaxBlocks = r.readInt("asset-placer.max-blocks");
        assetPlacerPreviewUpdateDelay = r.readInt("asset-placer.preview-update-delay");
        assetPlacerPreviewCleanDelay = r.readInt("asset-placer.preview-clean-delay");
        assetPlacerRange = r.readInt("asset-placer.range");

        aboveMask = r.readBoolean("masks.above-mask");
        ambientMask = r.readBoolean("masks.ambient-mask");
        angleMask = r.readBoolean("masks.angle-mask");
        belowMask = r.readBoolean("masks.below-mask");
        cellMask = r.readBoolean("masks.cell-mask");
        colorMask = r.readBoolean("masks.color-mask");
        crackMask = r.readBoolean("masks.crack-mask");
        electricMask = r.readBoolean("masks.electric-mask");
        fractalMask = r.readBoolean("masks.fractal-mask");
        noiseMask = r.readBoolean("masks.noise-mask");
        proximity3DMask = r.readBoolean("masks.proximity-3D-mask");
        proximityMask = r.readBoolean("masks.proximity-mask");
        turbulenceMask = r.readBoolean("masks.turbulence-mask");
        typeMask = r.readBoolean("masks.type-mask");
        voronoiMask = r.readBoolean("masks.voronoi-mask");
        yGradientMask = r.readBoolean("masks.y-gradient-mask");
        yMask = r.readBoolean("masks.y-mask");

        blendPattern = r.readBoolean("patterns.blend-pattern");
        cellPattern = r.readBoolean("patterns.cell-pattern");
        colorPattern = r.readBoolean("patterns.color-pattern");
        doublePlantPattern =  r.readBoolean("patterns.double-plant-pattern");
        electricPattern =  r.readBoolean("patterns.electric-pattern");
        fractalPattern = r.readBoolean("patterns.fractal-pattern");
        turbulencePattern = r.readBoolean("patterns.turbulence-pattern");
        typePattern = r.readBoolean("patterns.type-pattern");
        voronoiPattern = r.readBoolean("patterns.voronoi-pattern");
        invertPattern = r.readBoolean("patterns.invert-pattern");

        textTool =  r.readBoolean("tools.text-tool");
        
        // True for absent keys or an invalid particle name. The key list prints only when keys are
        // absent, so an invalid particle alone, already warned about by the reader, adds just the
        // general lines.
        if (r.hasMissingValues()) {
            if (r.missingKeys.size() > 0) {
                Main.main.getLogger().warning("Your config is missing the following values:");
                // Keys are comma-joined in read order, e.g. "loft.max-frames, tools.text-tool".
                Main.main.getLogger().warning("  " + String.join(", ", r.missingKeys));
            }
            Main.main.getLogger().warning("Default values will be used until the config is edited & reloaded.");
            Main.main.getLogger().warning("For more information about the config, check the wiki:");
            Main.main.getLogger().warning("https://wiki.example/Config");
        }
    }

}
