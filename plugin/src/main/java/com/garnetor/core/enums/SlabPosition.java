package com.garnetor.core.enums;

/**
 * Which half of a block a slab fills. FULL stands for a top and a bottom slab merged into a
 * double slab.
 */
public enum SlabPosition {
    TOP,
    BOTTOM,
    FULL
}
