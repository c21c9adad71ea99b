/*
 * Evaluates a function at 5, truncates the result, and raises it to at least 5: 7.9 gives 7 and
 * 2.0 gives 5.
 */
package com.garnetor.core.util;

import java.util.function.DoubleUnaryOperator;

public final class SampleSizer {
    private static final int MIN_SIZE = 5;

    private static int clampSize(double raw) {
        int v = (int) raw;
        return Math.max(MIN_SIZE, v);
    }

    public static int computeSize(DoubleUnaryOperator base) {
        return clampSize(base.applyAsDouble(5));
    }

}
