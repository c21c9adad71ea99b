/*
 * Turns "#fractal" or "#frac" input into an FbmNoiseMask: zero to two arguments give a zoom and a
 * coverage, and the coverage becomes the mask's threshold. Suggestions offer positive doubles for
 * both positions. While Main.settings.fractalMask is off, suggestions are empty and parsing
 * returns null. Bad numbers come back as the usage string.
 */
package com.garnetor.core.mask.parser;

import com.garnetor.core.Main;
import com.garnetor.core.mask.FbmNoiseMask;
import com.fastasyncworldedit.core.extension.factory.parser.RichParser;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.command.util.SuggestionHelper;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;

import java.util.stream.Stream;

/**
 * Registers "#fractal" and "#frac" for an FbmNoiseMask. It takes only zoom and coverage.
 */
public final class FractalParser extends RichParser {

    public FractalParser(final WorldEdit worldEdit) {
        super(worldEdit, "#fractal", "#frac");
    }

    @Override
    protected Stream<String> getSuggestions(String input, int index) {
        if (!Main.settings.fractalMask) return Stream.empty();
        if (index == 0) {
            return  SuggestionHelper.suggestPositiveDoubles(input);
        } else if (index == 1) {
            return SuggestionHelper.suggestPositiveDoubles(input);
        }
        return Stream.empty();
    }

    /**
     * With no arguments the defaults give zoom 1 and threshold 0.2 + 0.5 * 0.6 = 0.5.
     */
    private static FbmNoiseMask createFractal(String[] args, ParserContext context) {
        if (!Main.settings.fractalMask) return null;
        double zoom = 1;
        double coverage = 50;
        try {
            // With more than two arguments neither branch matches, leaving zoom 1 and coverage 50.
            if (args.length == 1) {
                zoom = Double.parseDouble(args[0]);
            } else if (args.length == 2) {
                zoom = Double.parseDouble(args[0]);
                coverage = Double.parseDouble(args[1]);
            }

            // coverage 0..100 maps to a threshold from 0.8 down to 0.2
            final double low = 0.2;
            // For example, coverage 25 gives 0.2 + 0.75 * 0.6 = 0.65. Coverage outside 0..100 is
            // not clamped.
            final double high = low + ((100 - coverage) / 100) * 0.6;
            return new FbmNoiseMask(context.getExtent(), zoom, high);
        } catch (InputParseException | NumberFormatException ex) {
            throw new InputParseException("#fractal[zoom][coverage]");
        }
    }

    @Override
    protected Object parseFromInput(final String[] parameters, final ParserContext context) {
        return createFractal(parameters, context);
    }
}
