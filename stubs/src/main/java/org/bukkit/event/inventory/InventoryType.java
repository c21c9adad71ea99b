// Stand-in of Bukkit's InventoryType, written from the plug-in's calls: the kinds of inventory and their sizes.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST(27, "Chest"), DISPENSER(9, "Dispenser"), DROPPER(9, "Dropper"), FURNACE(3, "Furnace"),
    WORKBENCH(10, "Crafting"), CRAFTING(5, "Crafting"), ENCHANTING(2, "Enchanting"), BREWING(5, "Brewing"),
    PLAYER(41, "Player"), ENDER_CHEST(27, "Ender Chest"), ANVIL(3, "Repairing"), BEACON(1, "Beacon"),
    HOPPER(5, "Item Hopper");

    private final int defaultSize;
    private final String defaultTitle;

    InventoryType(int defaultSize, String defaultTitle) {
        this.defaultSize = defaultSize;
        this.defaultTitle = defaultTitle;
    }

    public int getDefaultSize() {
        return defaultSize;
    }

    public String getDefaultTitle() {
        return defaultTitle;
    }
}
