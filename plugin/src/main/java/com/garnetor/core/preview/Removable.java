package com.garnetor.core.preview;

/**
 * A preview entity that can take itself out of the world.
 */
public interface Removable {
    void remove();
}
