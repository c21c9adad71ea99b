/*
 * Builds each plugin menu once, as a static MenuBuilder tied to the plugin's inventory manager,
 * with an id, a GridListener, a rows-by-columns size, a title and event listeners. Each menu has a
 * close listener that calls updateInventory on the player one tick later. The color and type menus
 * also drop the player's entry from their selections map on close, so a half-finished pick does
 * not carry over to the next opening. The fields read Main.main and its inventoryManager during
 * class initialisation, so this class must not load before those are set.
 */
package com.garnetor.core.gui;

import com.garnetor.core.Main;
import com.garnetor.core.gui.menu.MenuBuilder;
import com.garnetor.core.gui.menu.MenuListener;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;

public final class MenuRegistry {
    /**
     * Two rows of nine give 18 slots for ColorReplaceMenu's row-by-row layout.
     */
    public static final MenuBuilder colorReplaceMenu = MenuBuilder.builder().inventoryManager(Main.main.inventoryManager).id("colorreplace")
            .menu(new ColorReplaceMenu()).size(2, 9).listener(new MenuListener(InventoryCloseEvent.class, (Consumer<InventoryCloseEvent>) event -> {
                ColorReplaceMenu.selections.remove(event.getPlayer().getUniqueId());
                // Scheduled with a delay of 1 tick, so the refresh runs on a later server tick
                // rather than inside the close event.
                Bukkit.getScheduler().runTaskLater(Main.main, () -> ((Player)event.getPlayer()).updateInventory(), 1L);
            }
)).title("Color Replace").persistent(true).build();

    /**
     * Five rows of nine give 45 slots for TypeReplaceMenu's nine-per-row layout.
     */
    public static final MenuBuilder typeReplaceMenu = MenuBuilder.builder().inventoryManager(Main.main.inventoryManager).id("typereplace")
            .menu(new TypeReplaceMenu()).size(5, 9).listener(new MenuListener(InventoryCloseEvent.class, (Consumer<InventoryCloseEvent>) event -> {
        TypeReplaceMenu.selections.remove(event.getPlayer().getUniqueId());
        Bukkit.getScheduler().runTaskLater(Main.main, () -> ((Player)event.getPlayer()).updateInventory(), 1L);
    }
)).title("Type Replace").persistent(true).build();

    /**
     * Uses the same listener class and id as typeReplaceMenu but has six rows, for 54 slots.
     */
    public static final MenuBuilder typeReplaceFixedMenu = MenuBuilder.builder().inventoryManager(Main.main.inventoryManager).id("typereplace")
            .menu(new TypeReplaceMenu()).size(6, 9).listener(new MenuListener(InventoryCloseEvent.class, (Consumer<InventoryCloseEvent>) event -> {
        TypeReplaceMenu.selections.remove(event.getPlayer().getUniqueId());
        Bukkit.getScheduler().runTaskLater(Main.main, () -> ((Player)event.getPlayer()).updateInventory(), 1L);
    }
    )).title("Type Replace").persistent(true).build();

    /**
     * The paged menu stores its picks in TypeReplaceMenu.selections, so that map is the one
     * cleared here.
     */
    public static final MenuBuilder typeReplacePagedMenu = MenuBuilder.builder().inventoryManager(Main.main.inventoryManager).id("typereplace")
            .menu(new TypeReplacePagedMenu()).size(6, 9).listener(new MenuListener(InventoryCloseEvent.class, (Consumer<InventoryCloseEvent>) event -> {
        TypeReplaceMenu.selections.remove(event.getPlayer().getUniqueId());
        Bukkit.getScheduler().runTaskLater(Main.main, () -> ((Player)event.getPlayer()).updateInventory(), 1L);
    })).title("Type Replace").persistent(true).build();

    /**
     * Holds no selection state, so closing only triggers the delayed inventory refresh.
     */
    public static final MenuBuilder yourAssetsMenu = MenuBuilder.builder().inventoryManager(Main.main.inventoryManager).id("assetplacerlist")
            .menu(new AssetMenu()).size(6, 9).listener(new MenuListener(InventoryCloseEvent.class, (Consumer<InventoryCloseEvent>) event -> Bukkit.getScheduler().runTaskLater(Main.main, () -> ((Player)event.getPlayer()).updateInventory(), 1L)
    )).title("Your Assets").persistent(true).build();

    /**
     * Chains two listeners, one for close and one for clicks. Three rows give 27 slots.
     */
    public static final MenuBuilder assetSettingsMenu = MenuBuilder.builder().inventoryManager(Main.main.inventoryManager).id("assetplacersettings")
            .menu(new SettingsMenu()).size(3, 9).listener(new MenuListener(InventoryCloseEvent.class, (Consumer<InventoryCloseEvent>) event -> Bukkit.getScheduler().runTaskLater(Main.main, () -> ((Player)event.getPlayer()).updateInventory(), 1L)
    )).listener(new MenuListener(InventoryClickEvent.class, (Consumer<InventoryClickEvent>) event -> {
        // A click is cancelled only when the clicked inventory is of type PLAYER. All other clicks
        // pass through untouched.
        if (event.getClickedInventory() != null && event.getClickedInventory().getType().equals(InventoryType.PLAYER)) {
            event.setCancelled(true);
        }
    })).title("Asset Settings").persistent(true).build();
}
