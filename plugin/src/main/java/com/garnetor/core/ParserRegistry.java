/*
 * Holds pending mask and pattern parser entries, each gated by a boolean from Main.settings, and
 * registers them into WorldEdit's mask and pattern factories. The constructor only queues the
 * entries. registerMasks and registerPatterns register every entry whose setting is currently on
 * and remove it from its pending list. Because of that, they can be called again after a config
 * reload to pick up newly enabled parsers, and no entry is registered twice.
 */
package com.garnetor.core;

import com.garnetor.core.mask.parser.AboveParser;
import com.garnetor.core.mask.parser.AmbientParser;
import com.garnetor.core.mask.parser.ArcAngleParser;
import com.garnetor.core.mask.parser.BelowParser;
import com.garnetor.core.mask.parser.CellParser;
import com.garnetor.core.mask.parser.ColorChangerParser;
import com.garnetor.core.mask.parser.CrackParser;
import com.garnetor.core.mask.parser.ElectricParser;
import com.garnetor.core.mask.parser.FractalParser;
import com.garnetor.core.mask.parser.NoiseMaskParser;
import com.garnetor.core.mask.parser.ProximityMaskParser;
import com.garnetor.core.mask.parser.ProximityParser;
import com.garnetor.core.mask.parser.TurbulenceParser;
import com.garnetor.core.mask.parser.TypeReplaceParser;
import com.garnetor.core.mask.parser.VoronoiParser;
import com.garnetor.core.mask.parser.YGradientParser;
import com.garnetor.core.mask.parser.YRangeParser;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.internal.registry.AbstractFactory;
import com.sk89q.worldedit.internal.registry.InputParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

public class ParserRegistry
{
    /**
     * Pending entries are kept in declaration order; registration follows that order, and each
     * list shrinks as its entries are registered.
     */
    private final List<ParserEntry> maskParsers;
    private final List<ParserEntry> patternParsers;
    private final WorldEdit worldEdit;
    
    public ParserRegistry(final WorldEdit worldEdit) {
        this.maskParsers = new ArrayList<>();
        this.patternParsers = new ArrayList<>();
        this.worldEdit = worldEdit;
        // The lambdas read Main.settings when they are checked, not when they are built here, so
        // every check sees the settings current at that moment. Main.settings must therefore be
        // non-null before the first register call.
        this.addMaskParser(() -> Main.settings.aboveMask, AboveParser::new);
        this.addMaskParser(() -> Main.settings.ambientMask, AmbientParser::new);
        this.addMaskParser(() -> Main.settings.angleMask, ArcAngleParser::new);
        this.addMaskParser(() -> Main.settings.belowMask, BelowParser::new);
        this.addMaskParser(() -> Main.settings.cellMask, CellParser::new);
        this.addMaskParser(() -> Main.settings.colorMask, ColorChangerParser::new);
        this.addMaskParser(() -> Main.settings.crackMask, CrackParser::new);
        this.addMaskParser(() -> Main.settings.electricMask, ElectricParser::new);
        this.addMaskParser(() -> Main.settings.fractalMask, FractalParser::new);
        this.addMaskParser(() -> Main.settings.noiseMask, NoiseMaskParser::new);
        this.addMaskParser(() -> Main.settings.proximity3DMask, ProximityMaskParser::new);
        this.addMaskParser(() -> Main.settings.proximityMask, ProximityParser::new);
        this.addMaskParser(() -> Main.settings.turbulenceMask, TurbulenceParser::new);
        this.addMaskParser(() -> Main.settings.typeMask, TypeReplaceParser::new);
        this.addMaskParser(() -> Main.settings.voronoiMask, VoronoiParser::new);
        this.addMaskParser(() -> Main.settings.yGradientMask, YGradientParser::new);
        this.addMaskParser(() -> Main.settings.yMask, YRangeParser::new);
        // Several pattern parsers share simple class names with mask parsers, so they are fully
        // qualified to select the pattern package. The blend setting gates two parsers, so both
        // are registered together or not at all.
        this.addPatternParser(() -> Main.settings.blendPattern, com.garnetor.core.pattern.parser.BlendParser::new);
        this.addPatternParser(() -> Main.settings.blendPattern, com.garnetor.core.pattern.parser.BlendInputParser::new);
        this.addPatternParser(() -> Main.settings.cellPattern, com.garnetor.core.pattern.parser.CellParser::new);
        this.addPatternParser(() -> Main.settings.colorPattern, com.garnetor.core.pattern.parser.ColorChangerParser::new);
        this.addPatternParser(() -> Main.settings.doublePlantPattern, com.garnetor.core.pattern.parser.DoublePlantParser::new);
        this.addPatternParser(() -> Main.settings.electricPattern, com.garnetor.core.pattern.parser.ElectricParser::new);
        this.addPatternParser(() -> Main.settings.fractalPattern, com.garnetor.core.pattern.parser.FractalParser::new);
        this.addPatternParser(() -> Main.settings.turbulencePattern, com.garnetor.core.pattern.parser.TurbulenceParser::new);
        this.addPatternParser(() -> Main.settings.typePattern, com.garnetor.core.pattern.parser.TypeParser::new);
        this.addPatternParser(() -> Main.settings.voronoiPattern, com.garnetor.core.pattern.parser.VoronoiParser::new);
        this.addPatternParser(() -> Main.settings.invertPattern, com.garnetor.core.pattern.parser.InvertParser::new);
    }
    
    private void addMaskParser(final BooleanSupplier booleanSupplier, final Function<WorldEdit, InputParser> function) {
        this.maskParsers.add(new ParserEntry(booleanSupplier, function));
    }
    
    private void addPatternParser(final BooleanSupplier booleanSupplier, final Function<WorldEdit, InputParser> function) {
        this.patternParsers.add(new ParserEntry(booleanSupplier, function));
    }
    
    public final void registerMasks() {
        // The factory is cast to AbstractFactory to reach its register method, and each parser
        // accepted by registerPending is added to WorldEdit's mask factory.
        this.registerPending(this.maskParsers, ((AbstractFactory)this.worldEdit.getMaskFactory())::register);
    }
    
    public final void registerPatterns() {
        this.registerPending(this.patternParsers, ((AbstractFactory)this.worldEdit.getPatternFactory())::register);
    }
    
    // Registers the parsers whose setting is enabled and drops them from the pending list
    private void registerPending(final List<ParserEntry> list, final Consumer<InputParser> consumer) {
        // An explicit iterator lets entries be removed during the walk; removing through the list
        // inside a for-each loop would throw ConcurrentModificationException.
        final Iterator<ParserEntry> iterator = list.iterator();
        while (iterator.hasNext()) {
            final ParserEntry parserEntry = iterator.next();
            // Example: with cellMask off at enable, CellParser stays pending. After a reload turns
            // it on, the next registerMasks registers it and removes it, so later calls skip it.
            // Entries whose setting is off are left for the next call.
            if (parserEntry.check()) {
                consumer.accept(parserEntry.create(this.worldEdit));
                iterator.remove();
            }
        }
    }
}
