/*
 * Defines the chest menus for color and type replacement as static SmartInventory instances
 * registered with the plugin's inventory manager. Each menu pairs a provider that fills the slots
 * with a close listener. That listener clears the player's pending source selection and resyncs
 * their inventory one tick later. The three type-replace variants differ only in row count and
 * provider, and all share the id "typereplace". These fields are built during class
 * initialization, so Main.main and its inventoryManager must already exist when Menu is first
 * referenced.
 */
package com.garnetor.core.menus;

import com.garnetor.core.Main;
import com.garnetor.core.menus.inv.ColorReplaceProvider;
import com.garnetor.core.menus.inv.InventoryListener;
import com.garnetor.core.menus.inv.SmartInventory;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;

public class Menu {

    /**
     * Two rows of nine slots.
     */
    public static final SmartInventory COLOR_REPLACE = SmartInventory.builder()
            .manager(Main.main.inventoryManager)
            .id("colorreplace")
            .provider(new ColorReplaceProvider())
            .size(2, 9)
            .listener(new InventoryListener<>(InventoryCloseEvent.class, inventoryCloseEvent -> {
                // Clearing the pending selection on close means that reopening the menu starts
                // with no source color chosen.
                ColorReplaceProvider.colorReplaceFrom.remove(inventoryCloseEvent.getPlayer().getUniqueId());
                // The one-tick delay makes updateInventory resend the player's inventory after the
                // close event has been handled, not during it.
                Bukkit.getScheduler().runTaskLater(Main.main, () -> ((Player)inventoryCloseEvent.getPlayer()).updateInventory(), 1);
            }))
            .title("Color Replace")
            .closeable(true)
            .build();

    /**
     * Five rows, 45 slots.
     */
    public static final SmartInventory TYPE_REPLACE_1_16 = SmartInventory.builder()
            .manager(Main.main.inventoryManager)
            .id("typereplace")
            .provider(new TypeReplaceProvider())
            .size(5, 9)
            .listener(new InventoryListener<>(InventoryCloseEvent.class, inventoryCloseEvent -> {
                // Dropping the player's entry means the next opening draws every type as
                // clickable, with none marked selected.
                TypeReplaceProvider.typeReplaceFrom.remove(inventoryCloseEvent.getPlayer().getUniqueId());
                Bukkit.getScheduler().runTaskLater(Main.main, () -> ((Player)inventoryCloseEvent.getPlayer()).updateInventory(), 1);
            }))
            .title("Type Replace")
            .closeable(true)
            .build();

    /**
     * Six rows, 54 slots; otherwise the same as the five-row variant.
     */
    public static final SmartInventory TYPE_REPLACE_1_17 = SmartInventory.builder()
            .manager(Main.main.inventoryManager)
            .id("typereplace")
            .provider(new TypeReplaceProvider())
            .size(6, 9)
            .listener(new InventoryListener<>(InventoryCloseEvent.class, inventoryCloseEvent -> {
                TypeReplaceProvider.typeReplaceFrom.remove(inventoryCloseEvent.getPlayer().getUniqueId());
                Bukkit.getScheduler().runTaskLater(Main.main, () -> ((Player)inventoryCloseEvent.getPlayer()).updateInventory(), 1);
            }))
            .title("Type Replace")
            .closeable(true)
            .build();

    /**
     * Slots come from TypeReplaceProviderNew, while the close listener clears the same
     * TypeReplaceProvider.typeReplaceFrom map as the other two variants.
     */
    public static final SmartInventory TYPE_REPLACE_1_20 = SmartInventory.builder()
            .manager(Main.main.inventoryManager)
            .id("typereplace")
            .provider(new TypeReplaceProviderNew())
            .size(6, 9)
            .listener(new InventoryListener<>(InventoryCloseEvent.class, inventoryCloseEvent -> {
                TypeReplaceProvider.typeReplaceFrom.remove(inventoryCloseEvent.getPlayer().getUniqueId());
                Bukkit.getScheduler().runTaskLater(Main.main, () -> ((Player)inventoryCloseEvent.getPlayer()).updateInventory(), 1);
            }))
            .title("Type Replace")
            .closeable(true)
            .build();

}
