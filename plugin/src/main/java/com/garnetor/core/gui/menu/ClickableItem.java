package com.garnetor.core.gui.menu;

import java.util.function.Consumer;

import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * An item shown in a menu slot together with what a click on it does. Items made without an
 * action ignore clicks.
 */
public final class ClickableItem {
  private final ItemStack item;
  private final Consumer<InventoryClickEvent> action;

  private ClickableItem(ItemStack item, Consumer<InventoryClickEvent> action) {
    this.item = item;
    this.action = action;
  }

  public static ClickableItem of(ItemStack item) {
    return new ClickableItem(item, event -> {});
  }

  public static ClickableItem of(ItemStack item, Consumer<InventoryClickEvent> action) {
    return new ClickableItem(item, action);
  }

  public final ItemStack getItem() {
    return this.item;
  }

  public final void run(InventoryClickEvent event) {
    this.action.accept(event);
  }
}
