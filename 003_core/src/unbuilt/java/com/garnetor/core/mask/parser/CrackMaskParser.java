/*
 * Parses the #crack keyword into a CrackMask over the parser context's extent, and offers number
 * suggestions for its three bracketed arguments. Both suggestion and parsing read
 * Main.settings.crackMask on every call, so turning it off silences the parser without rebuilding
 * it. A malformed number, or an InputParseException from the CrackMask constructor, is rethrown as
 * the usage text.
 */
package com.garnetor.core.mask.parser;

import com.garnetor.core.Main;
import com.garnetor.core.mask.CrackMask;
import com.fastasyncworldedit.core.extension.factory.parser.RichParser;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.command.util.SuggestionHelper;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.function.mask.Mask;

import java.util.stream.Stream;

/**
 * Handles "#crack[zoom][coverage][jitter]" with the same defaults and coverage mapping as the
 * #cell parser.
 */
public class CrackMaskParser extends RichParser<Mask> {
    public CrackMaskParser(WorldEdit worldEdit) {
        super(worldEdit, "#crack");
    }

    @Override
    protected Stream<String> getSuggestions(String input, int index) {
        if (!Main.settings.crackMask) return Stream.empty();

        // Index 0 is zoom, 1 is coverage and 2 is jitter, matching the order parseFromInput reads
        // them.
        if (index == 0) {
            return SuggestionHelper.suggestPositiveDoubles(input);
        } else if (index == 1) {
            return SuggestionHelper.suggestPositiveDoubles(input);
        } else if (index == 2) {
            return SuggestionHelper.suggestPositiveDoubles(input);
        } else {
            return Stream.empty();
        }
    }

    @Override
    protected Mask parseFromInput(String[] input, ParserContext parserContext) throws InputParseException {
        // When disabled, this returns null instead of throwing.
        if (!Main.settings.crackMask) return null;

        // Coverage is not range checked, so 150 maps to a threshold of (100 - 150) / 100 * 0.6 +
        // 0.2 = -0.1.
        double zoom = 1;
        double coverage = 50;
        int jitter = 70;

        // Exactly one, two or three arguments are read in order. Any other count keeps zoom 1,
        // coverage 50 and jitter 70.
        try {
            if (input.length == 1) zoom = Double.parseDouble(input[0]);
            else if (input.length == 2) {
                zoom = Double.parseDouble(input[0]);
                coverage = Double.parseDouble(input[1]);
            } else if (input.length == 3) {
                zoom = Double.parseDouble(input[0]);
                coverage = Double.parseDouble(input[1]);
                // Jitter goes through Integer.parseInt, so a value like 1.5 fails and becomes the
                // usage message.
                jitter = Integer.parseInt(input[2]);
            }
        } catch (NumberFormatException e) {
            throw new InputParseException("#crack[zoom][coverage][jitter]");
        }

        // Coverage 25 gives 75/100 * 0.6 + 0.2 = 0.65, and coverage 50 gives 0.5.
        try {
            // Coverage percent is mapped to a threshold between 0.2 (full) and 0.8 (none)
            return new CrackMask(parserContext.getExtent(), zoom, (100 - coverage) / 100 * 0.6 + 0.2, jitter);
        } catch (InputParseException e) {
            // The constructor's own message is replaced, so the caller only sees the usage form.
            throw new InputParseException("#crack[zoom][coverage][jitter]");
        }
    }
}
