/*
 * Pairs a config condition with a factory for one WorldEdit input parser. check re-evaluates the
 * condition on every call, and create builds a new parser from the given WorldEdit instance and
 * casts the result to InputParser.
 */
package com.garnetor.core;

import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.internal.registry.InputParser;

import java.util.function.BooleanSupplier;
import java.util.function.Function;

final class ParserEntry
{
    private final BooleanSupplier condition;
    private final Function factory;
    
    public ParserEntry(final BooleanSupplier condition, final Function factory) {
        this.condition = condition;
        this.factory = factory;
    }
    
    public final boolean check() {
        return this.condition.getAsBoolean();
    }
    
    public final InputParser create(final WorldEdit worldEdit) {
        return (InputParser)this.factory.apply(worldEdit);
    }
}
