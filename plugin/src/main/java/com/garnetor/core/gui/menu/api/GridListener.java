package com.garnetor.core.gui.menu.api;

import org.bukkit.entity.Player;

/**
 * Listener for menus being opened.
 */
public interface GridListener {

  /**
   * Called when a menu is opened.
   *
   * @param player Player that is opening the menu
   * @param grid SlotGrid of the opened menu
   */
  void onOpen(Player player, SlotGridImpl grid);
}
