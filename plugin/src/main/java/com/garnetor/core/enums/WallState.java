package com.garnetor.core.enums;

/**
 * Height of a wall's side connection. The constants are lower case on purpose: toString() gives
 * the value of the wall's north/east/south/west block property directly.
 */
public enum WallState {
    none,
    low,
    tall
}
