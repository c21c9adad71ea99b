/*
 * Registers the #electric token and its #elec alias. It takes an optional zoom and coverage
 * percentage, turns coverage into a threshold and builds a BillowNoiseMask over the context
 * extent. Bad numbers or construction errors give the usage text. The electricMask setting
 * switches off both suggestions and parsing.
 */
package com.garnetor.core.mask.parser;

import com.garnetor.core.Main;
import com.garnetor.core.mask.BillowNoiseMask;
import com.fastasyncworldedit.core.extension.factory.parser.RichParser;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.command.util.SuggestionHelper;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;

import java.util.stream.Stream;

public final class ElectricParser extends RichParser {

    public ElectricParser(final WorldEdit worldEdit) {
        super(worldEdit, "#electric", "#elec");
    }

    @Override
    protected Stream<String> getSuggestions(final String input, final int index) {
        if (!Main.settings.electricMask) return Stream.empty();
        if (index == 0) {
            return  SuggestionHelper.suggestPositiveDoubles(input);
        } else if (index == 1) {
            return SuggestionHelper.suggestPositiveDoubles(input);
        }
        return Stream.empty();
    }

    private static BillowNoiseMask createElectric(String[] args, ParserContext context) {
        if (!Main.settings.electricMask) return null;
        // With no arguments, zoom is 1 and coverage 50. Three or more arguments match neither
        // branch, so both stay at these defaults.
        double zoom = 1;
        double coverage = 50;
        try {
            if (args.length == 1) {
                zoom = Double.parseDouble(args[0]);
            } else if (args.length == 2) {
                zoom = Double.parseDouble(args[0]);
                coverage = Double.parseDouble(args[1]);
            }

            // coverage 0..100 maps to a threshold from 1.0 down to 0.35
            final double coverageAdjusted = 100d - coverage * 0.65d;
            // For example, coverage 50 gives 100 - 32.5 = 67.5, so the threshold is 0.675, and
            // coverage 0 gives 1.0. Coverage is not clamped, so 200 gives -0.3.
            final double threshold = coverageAdjusted / 100d;
            return new BillowNoiseMask(context.getExtent(), zoom, threshold);
        } catch (InputParseException | NumberFormatException ex) {
            throw new InputParseException("#electric[zoom][coverage]");
        }
    }

    @Override
    protected Object parseFromInput(final String[] parameters, final ParserContext context) {
        return createElectric(parameters, context);
    }
}
