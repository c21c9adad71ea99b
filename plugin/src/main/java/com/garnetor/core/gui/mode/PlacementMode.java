package com.garnetor.core.gui.mode;

/**
 * How a placed asset is turned. The label is written into the asset item's lore and read back
 * with lore.contains(label), so no label may contain another (or a FlipMode label). Ids start at
 * 1 and follow the declaration order, since the settings menu indexes values()[id - 1].
 */
public enum PlacementMode {
    // Keeps the facing the asset was saved with
    FIXED(1, "Fixed Rotation"),
    // Turns the asset the way the player faces, relative to the facing it was saved with
    PLAYER(2, "Face Player"),
    // Adds a random number of quarter turns to the saved facing
    RANDOM(3, "Random Rotation");

    private final int id;
    private final String label;

    private PlacementMode(int id, String label) {
        this.id = id;
        this.label = label;
    }

    public int getId() {
        return this.id;
    }

    public String getLabel() {
        return this.label;
    }
}
