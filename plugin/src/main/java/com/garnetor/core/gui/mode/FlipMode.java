package com.garnetor.core.gui.mode;

/**
 * Which axes a placed asset may be mirrored on; each allowed axis is flipped with an even chance.
 * The label is written into the asset item's lore and read back with lore.contains(label), so no
 * label may contain another (or a PlacementMode label). Ids start at 1 and follow the declaration
 * order, since the settings menu indexes values()[id - 1].
 */
public enum FlipMode {
    NONE(1, "No Flip"),
    // x and z only, so the asset stays upright
    XZ(2, "Random Flip X/Z"),
    // x, z and also y (upside down)
    XYZ(3, "Random Flip X/Y/Z");

    private final int id;
    private final String label;

    private FlipMode(int id, String label) {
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
