package com.garnetor.core.enums;

/**
 * Kinds of blocks that come in every dye color. Together with a ColorEnum it names one block
 * type; INVALID stands for a block that is not one of these kinds.
 */
public enum ColorBlockTypeEnum {
    WOOL,
    TERRACOTTA,
    CARPET,
    STAINED_GLASS,
    STAINED_GLASS_PANE,
    SHULKER,
    GLAZED_TERRACOTTA,
    CONCRETE,
    CONCRETE_POWDER,
    BED,
    WALL_BANNER,
    BANNER,
    CANDLE,
    INVALID
}
