package com.garnetor.core.enums;

/**
 * The sixteen dye colors, in the game's dye order. INVALID stands for a block or word that has
 * no color.
 */
public enum ColorEnum {
    WHITE,
    ORANGE,
    MAGENTA,
    LIGHT_BLUE,
    YELLOW,
    LIME,
    PINK,
    GRAY,
    LIGHT_GRAY,
    CYAN,
    PURPLE,
    BLUE,
    BROWN,
    GREEN,
    RED,
    BLACK,
    INVALID
}
