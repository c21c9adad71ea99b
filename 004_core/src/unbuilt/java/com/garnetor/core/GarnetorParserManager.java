/*
 * Queues mask and pattern parsers, each paired with a settings check, and registers into
 * WorldEdit's mask and pattern factories only those whose check is true when registerPendingMasks
 * or registerPendingPatterns runs. The constructor only queues entries and reads no settings; each
 * check reads Main.settings lazily at registration time, so a later settings reload is seen on the
 * next call. Registered entries are removed from their list, so repeated calls never register the
 * same parser twice, and nothing here unregisters a parser whose setting is turned off afterwards.
 */
package com.garnetor.core;

import com.garnetor.core.mask.parser.AboveMaskParser;
import com.garnetor.core.mask.parser.AmbientMaskParser;
import com.garnetor.core.mask.parser.AngleMaskParser;
import com.garnetor.core.mask.parser.BelowMaskParser;
import com.garnetor.core.mask.parser.CellMaskParser;
import com.garnetor.core.mask.parser.ColorMaskParser;
import com.garnetor.core.mask.parser.CrackMaskParser;
import com.garnetor.core.mask.parser.ElectricMaskParser;
import com.garnetor.core.mask.parser.FractalMaskParser;
import com.garnetor.core.mask.parser.NoiseMaskParser;
import com.garnetor.core.mask.parser.Proximity3DMaskParser;
import com.garnetor.core.mask.parser.ProximityMaskParser;
import com.garnetor.core.mask.parser.TurbulenceMaskParser;
import com.garnetor.core.mask.parser.TypeMaskParser;
import com.garnetor.core.mask.parser.VoronoiMaskParser;
import com.garnetor.core.mask.parser.YGradientMaskParser;
import com.garnetor.core.mask.parser.YMaskParser;
import com.garnetor.core.pattern.parser.BlendPatternParser;
import com.garnetor.core.pattern.parser.BlendSimplePatternParser;
import com.garnetor.core.pattern.parser.CellRandomParser;
import com.garnetor.core.pattern.parser.ColorPatternParser;
import com.garnetor.core.pattern.parser.DoublePlantPatternParser;
import com.garnetor.core.pattern.parser.ElectricRandomParser;
import com.garnetor.core.pattern.parser.FractalRandomParser;
import com.garnetor.core.pattern.parser.InvertPatternParser;
import com.garnetor.core.pattern.parser.TurbulenceRandomParser;
import com.garnetor.core.pattern.parser.TypePatternParser;
import com.garnetor.core.pattern.parser.VoronoiRandomParser;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.function.mask.Mask;
import com.sk89q.worldedit.function.pattern.Pattern;
import com.sk89q.worldedit.internal.registry.AbstractFactory;
import com.sk89q.worldedit.internal.registry.InputParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

public class GarnetorParserManager {
	/**
	 * Entries still waiting for their setting to become true; the list shrinks as entries get
	 * registered.
	 */
	private final List<PendingParser<Mask>> pendingMasks = new ArrayList<>();
	private final List<PendingParser<Pattern>> pendingPatterns = new ArrayList<>();
	private final WorldEdit worldEdit;

	public GarnetorParserManager(WorldEdit worldEdit) {
		this.worldEdit = worldEdit;

		// The lambdas are not evaluated here, so Main.settings may still be unset at construction;
		// it must be set before the first registerPending call.
		mask(() -> Main.settings.aboveMask, AboveMaskParser::new);
		mask(() -> Main.settings.ambientMask, AmbientMaskParser::new);
		mask(() -> Main.settings.angleMask, AngleMaskParser::new);
		mask(() -> Main.settings.belowMask, BelowMaskParser::new);
		mask(() -> Main.settings.cellMask, CellMaskParser::new);
		mask(() -> Main.settings.colorMask, ColorMaskParser::new);
		mask(() -> Main.settings.crackMask, CrackMaskParser::new);
		mask(() -> Main.settings.electricMask, ElectricMaskParser::new);
		mask(() -> Main.settings.fractalMask, FractalMaskParser::new);
		mask(() -> Main.settings.noiseMask, NoiseMaskParser::new);
		mask(() -> Main.settings.proximity3DMask, Proximity3DMaskParser::new);
		mask(() -> Main.settings.proximityMask, ProximityMaskParser::new);
		mask(() -> Main.settings.turbulenceMask, TurbulenceMaskParser::new);
		mask(() -> Main.settings.typeMask, TypeMaskParser::new);
		mask(() -> Main.settings.voronoiMask, VoronoiMaskParser::new);
		mask(() -> Main.settings.yGradientMask, YGradientMaskParser::new);
		mask(() -> Main.settings.yMask, YMaskParser::new);

		// Both blend parsers share the blendPattern setting, so they are always registered in the
		// same pass.
		pattern(() -> Main.settings.blendPattern, BlendPatternParser::new);
		pattern(() -> Main.settings.blendPattern, BlendSimplePatternParser::new);
		pattern(() -> Main.settings.cellPattern, CellRandomParser::new);
		pattern(() -> Main.settings.colorPattern, ColorPatternParser::new);
		pattern(() -> Main.settings.doublePlantPattern, DoublePlantPatternParser::new);
		pattern(() -> Main.settings.electricPattern, ElectricRandomParser::new);
		pattern(() -> Main.settings.fractalPattern, FractalRandomParser::new);
		pattern(() -> Main.settings.turbulencePattern, TurbulenceRandomParser::new);
		pattern(() -> Main.settings.typePattern, TypePatternParser::new);
		pattern(() -> Main.settings.voronoiPattern, VoronoiRandomParser::new);
		pattern(() -> Main.settings.invertPattern, InvertPatternParser::new);
	}

	private void mask(BooleanSupplier isEnabled, Function<WorldEdit, InputParser<Mask>> constructor) {
		pendingMasks.add(new PendingParser<>(isEnabled, constructor));
	}

	private void pattern(BooleanSupplier isEnabled, Function<WorldEdit, InputParser<Pattern>> constructor) {
		pendingPatterns.add(new PendingParser<>(isEnabled, constructor));
	}

	/**
	 * The cast to AbstractFactory exposes register; it throws ClassCastException if the factory is
	 * of another type.
	 */
	public void registerPendingMasks() {
		register(pendingMasks, ((AbstractFactory<Mask>) worldEdit.getMaskFactory())::register);
	}

	public void registerPendingPatterns() {
		register(pendingPatterns, ((AbstractFactory<Pattern>) worldEdit.getPatternFactory())::register);
	}

	// Registers every parser whose setting is enabled now; disabled ones stay pending for a later reload.
	private <T> void register(List<PendingParser<T>> list,
							  Consumer<InputParser<T>> registration) {
		// An explicit iterator allows removal during traversal; calling list.remove inside a
		// for-each over an ArrayList would throw ConcurrentModificationException.
		Iterator<PendingParser<T>> it = list.iterator();

		while (it.hasNext()) {
			PendingParser<T> pending = it.next();

			if (pending.isEnabled()) {
				// Parsers are constructed only when enabled, so a disabled one is never built;
				// e.g. if cellMask is false at startup, the first call skips it, and a call after
				// a reload that set it true registers it and drops it from the list.
				registration.accept(pending.construct(worldEdit));
				it.remove();
			}
		}
	}

	/**
	 * Defers both the enable check and the parser construction until register runs.
	 */
	private static class PendingParser<T> {
		private final BooleanSupplier isEnabled;
		private final Function<WorldEdit, InputParser<T>> constructor;

		public PendingParser(BooleanSupplier isEnabled,
							 Function<WorldEdit, InputParser<T>> constructor) {
			this.isEnabled = isEnabled;
			this.constructor = constructor;
		}

		public boolean isEnabled() {
			return isEnabled.getAsBoolean();
		}

		public InputParser<T> construct(WorldEdit worldEdit) {
			return constructor.apply(worldEdit);
		}
	}
}
