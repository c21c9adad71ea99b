/*
 * Shape categories of block variants, such as stairs, slabs and walls, plus INVALID.
 */
package com.garnetor.core.enums;

public enum BlockTypeEnum {
    BLOCK,
    STAIRS,
    SLAB,
    FENCE,
    FENCE_GATE,
    WALL,
    TRAPDOOR,
    PRESSURE_PLATE,
    BUTTON,
    CRACKED,
    CHISELED,
    INVALID,
    SHELF,
    CHAIN
}
