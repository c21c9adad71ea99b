package com.garnetor.core.gui.menu;

import com.garnetor.core.gui.menu.api.GridListener;
import com.garnetor.core.gui.menu.api.SlotGridImpl;
import com.garnetor.core.inventory.renderer.InventoryRenderer;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;

/**
 * A menu definition: id, title, size, the GridListener that fills it and the listeners for its
 * events. One definition serves every player; each open gets its own SlotGridImpl.
 */
public final class MenuBuilder {
  private String id = "unknown";
  private String title = "";
  private InventoryType type = InventoryType.CHEST;
  private int rows = 6;
  private int columns = 9;
  // A persistent menu closes like any inventory; a menu that is not persistent is reopened on the
  // next tick whenever it is closed.
  private boolean persistent = true;
  private GridListener menu;
  private GridProvider provider;
  private final List<MenuListener<?>> listeners = new ArrayList<>();

  private MenuBuilder() {
  }

  public static MenuBuilder builder() {
    return new MenuBuilder();
  }

  public final MenuBuilder inventoryManager(GridProvider provider) {
    this.provider = provider;
    return this;
  }

  public final MenuBuilder id(String id) {
    this.id = id;
    return this;
  }

  public final MenuBuilder menu(GridListener menu) {
    this.menu = menu;
    return this;
  }

  public final MenuBuilder size(int rows, int columns) {
    this.rows = rows;
    this.columns = columns;
    return this;
  }

  public final MenuBuilder listener(MenuListener<?> listener) {
    this.listeners.add(listener);
    return this;
  }

  public final MenuBuilder title(String title) {
    this.title = title;
    return this;
  }

  public final MenuBuilder persistent(boolean persistent) {
    this.persistent = persistent;
    return this;
  }

  public final MenuBuilder build() {
    return this;
  }

  /**
   * Builds a fresh grid for the player, renders it into a new inventory and opens that, then lets
   * the menu fill it, so a menu that closes the inventory in onOpen stays closed. A menu already
   * open for the player is replaced.
   */
  public final Inventory open(Player player) {
    if (this.provider.getMenu(player).isPresent()) {
      player.closeInventory();
    }
    SlotGridImpl grid = new SlotGridImpl(this, player);
    this.provider.setGrid(player, grid);
    InventoryRenderer renderer = this.provider.findRenderer(this.type)
        .orElseThrow(() -> new IllegalStateException("No renderer for inventory type " + this.type));
    // Recorded before rendering, so the open event already reaches this menu's listeners.
    this.provider.setMenu(player, this);
    Inventory inventory = renderer.createInventory(this, player);
    this.menu.onOpen(player, grid);
    return inventory;
  }

  public final String getId() {
    return this.id;
  }

  public final String getTitle() {
    return this.title;
  }

  /**
   * For chests the size is the row count; other inventory types take their size from the type.
   */
  public final InventoryType getSize() {
    return this.type;
  }

  public final int getRows() {
    return this.rows;
  }

  public final int getColumns() {
    return this.columns;
  }

  public final boolean isPersistent() {
    return this.persistent;
  }

  public final GridListener getMenu() {
    return this.menu;
  }

  public final GridProvider getProvider() {
    return this.provider;
  }

  public final List<MenuListener<?>> getListeners() {
    return this.listeners;
  }
}
