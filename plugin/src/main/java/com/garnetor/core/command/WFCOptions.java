/*
 * Static helpers for the wave-function-collapse command: a retry budget scaled by output width, a
 * failure message for the player, and an argument check that returns an error string or null. The
 * private constructor keeps the class from being instantiated.
 */
package com.garnetor.core.command;

final class WFCOptions {

    private WFCOptions() {
    }

    /**
     * Wider outputs get fewer attempts. A width of 100 gives 20 attempts, 150 gives 10, and 201
     * gives 5. Zero and negative widths fall into the first band.
     */
    static int attemptsFor(final int outputWidth) {
        if (outputWidth <= 100) {
            return 20;
        }
        if (outputWidth <= 200) {
            return 10;
        }
        return 5;
    }

    /**
     * The closing hint depends on seamless, and only the non-seamless text suggests trying -s.
     */
    static String failureMessage(
            final int size,
            final int sample,
            final int symmetry,
            final boolean seamless,
            final int attempts
    ) {
        return "Could not find a valid Wave Function Collapse after "
                + attempts
                + " attempts (size="
                + size
                + ", sample="
                + sample
                + ", symmetry="
                + symmetry
                + ", seamless="
                + seamless
                + "). "
                + (seamless
                ? "Try a smaller sample, lower symmetry, smaller output size, or a more repetitive selection."
                : "Try a smaller sample, lower symmetry, smaller output size, a more repetitive selection, or -s if the source should wrap.");
    }

    /**
     * Rules are checked in order and the first failing rule's message is returned; null means
     * every rule passed. Example: size 32, symmetry 8, sample 5, not seamless, on a 4 by 10
     * selection, returns the sample-too-large message because 5 is larger than the smaller axis,
     * 4.
     */
    static String validationError(
            final int selectionWidth,
            final int selectionLength,
            final int size,
            final int symmetry,
            final int sample,
            final boolean seamless
    ) {
        if (size <= 0) {
            return "Output size must be at least 1.";
        }
        if (symmetry <= 0 || symmetry > 8) {
            return "Symmetry must be between 1 and 8.";
        }
        if (sample < 0) {
            return "Sample must be 0 for automatic sizing, or at least 1.";
        }

        // Only width and length are compared; the selection height plays no part in this check.
        final int smallestSelectionAxis = Math.min(selectionWidth, selectionLength);
        if (!seamless && sample > smallestSelectionAxis) {
            return "Sample cannot be larger than the selection unless -s is used.";
        }

        return null;
    }
}
