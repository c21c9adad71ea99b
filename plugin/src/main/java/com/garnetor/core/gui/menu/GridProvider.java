/*
 * Tracks, per player UUID, the MenuBuilder and SlotGridImpl that player has open, and handles that
 * player's inventory events through an inner listener that initialize() registers.
 * MenuBuilder.open stores the grid and the menu through setGrid and setMenu before it renders, so
 * the open event already finds the menu. A click in the top inventory is cancelled, turned into a
 * row and column from the menu's column count, and run on the grid's item. Closing or quitting
 * drops both entries, and a menu that is not persistent is reopened one tick later. Disabling the
 * plugin clears all state before it closes every viewer's inventory.
 */
package com.garnetor.core.gui.menu;

import com.garnetor.core.gui.menu.api.SlotGrid;
import com.garnetor.core.gui.menu.api.SlotGridImpl;
import com.garnetor.core.inventory.renderer.ChestRenderer;
import com.garnetor.core.inventory.renderer.InventoryRenderer;
import com.garnetor.core.inventory.renderer.NonChestRenderer;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps which menu and grid each player has open, and turns the inventory events of those menus
 * into item clicks and menu listener calls. Clicks and drags in a menu never move items.
 */
public final class GridProvider {
  private final JavaPlugin plugin;
  /**
   * findRenderer searches this list in order, so the chest renderer wins for any type that both
   * renderers report they support.
   */
  private final List<InventoryRenderer> renderers = ImmutableList.of(new ChestRenderer(), new NonChestRenderer());
  /**
   * Both maps are keyed by player UUID and forget clears both together; a grid exists without its
   * menu only between setGrid and setMenu inside MenuBuilder.open.
   */
  private final Map<UUID, MenuBuilder> menus = new HashMap<>();
  private final Map<UUID, SlotGridImpl> grids = new HashMap<>();

  public GridProvider(JavaPlugin plugin) {
    this.plugin = plugin;
  }

  /**
   * Without this call the maps still fill, but no event is handled, so clicks in a menu would move
   * items.
   */
  public final void initialize() {
    Bukkit.getPluginManager().registerEvents(new MenuEvents(), this.plugin);
  }

  public final Optional<InventoryRenderer> findRenderer(InventoryType type) {
    return this.renderers.stream().filter(renderer -> renderer.supports(type)).findFirst();
  }

  /**
   * Matches by identity, so only players viewing this exact MenuBuilder instance count; entries
   * whose player is offline (getPlayer returns null) are dropped.
   */
  public final List<Player> getViewers(MenuBuilder menu) {
    return this.menus.entrySet().stream().filter(entry -> entry.getValue() == menu)
        .map(entry -> Bukkit.getPlayer(entry.getKey())).filter(player -> player != null).collect(Collectors.toList());
  }

  public final Optional<MenuBuilder> getMenu(Player player) {
    return Optional.ofNullable(this.menus.get(player.getUniqueId()));
  }

  public final Optional<SlotGrid> getGrid(Player player) {
    return Optional.ofNullable(this.grids.get(player.getUniqueId()));
  }

  /**
   * Package-private so that MenuBuilder.open writes these; a second put replaces the player's
   * earlier entry.
   */
  final void setMenu(Player player, MenuBuilder menu) {
    this.menus.put(player.getUniqueId(), menu);
  }

  final void setGrid(Player player, SlotGridImpl grid) {
    this.grids.put(player.getUniqueId(), grid);
  }

  private void forget(Player player) {
    this.menus.remove(player.getUniqueId());
    this.grids.remove(player.getUniqueId());
  }

  // Passes the event to each of the menu's listeners registered for exactly its type.
  @SuppressWarnings("unchecked")
  private <T extends Event> void fire(MenuBuilder menu, T event) {
    for (MenuListener<?> listener : menu.getListeners()) {
      // This is an exact class match, so a listener registered for a supertype such as
      // InventoryEvent receives nothing here.
      if (listener.getType() == event.getClass()) {
        ((MenuListener<T>) listener).accept(event);
      }
    }
  }

  private final class MenuEvents implements Listener {

    /**
     * LOWEST priority runs this handler before the handlers of other plugins, so they see the
     * cancelled state set here.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onClick(InventoryClickEvent event) {
      if (!(event.getWhoClicked() instanceof Player)) return;
      Player player = (Player) event.getWhoClicked();
      MenuBuilder menu = menus.get(player.getUniqueId());
      if (menu == null) return;

      // Shift clicks and double clicks in the player's own inventory would move items into the
      // menu, so they are refused too.
      if (event.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY
          || event.getAction() == InventoryAction.COLLECT_TO_CURSOR
          || event.getAction() == InventoryAction.NOTHING) {
        event.setCancelled(true);
      }
      // Listeners get every click of a viewer, including clicks in the player's own inventory, and
      // they run before the top-inventory cancel below, so an ordinary top click still reports
      // isCancelled false to them.
      fire(menu, event);
      Inventory top = event.getView().getTopInventory();
      // Clicks in the player's own inventory stop here and stay allowed unless the action was
      // refused above.
      if (event.getClickedInventory() != top) return;

      event.setCancelled(true);
      // With 9 columns, slot 20 gives row 2 and column 2.
      int row = event.getSlot() / menu.getColumns();
      int column = event.getSlot() % menu.getColumns();
      SlotGridImpl grid = grids.get(player.getUniqueId());
      if (grid != null) {
        grid.getItem(row, column).ifPresent(item -> item.run(event));
      }
      // Resends the inventory so the client drops any item it showed moving despite the cancel.
      player.updateInventory();
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onDrag(InventoryDragEvent event) {
      if (!(event.getWhoClicked() instanceof Player)) return;
      MenuBuilder menu = menus.get(event.getWhoClicked().getUniqueId());
      if (menu == null) return;

      // Raw slots below the top size are menu slots; touching even one cancels the whole drag,
      // while a drag only over the player's inventory goes through.
      int topSize = event.getView().getTopInventory().getSize();
      for (int slot : event.getRawSlots()) {
        if (slot < topSize) {
          event.setCancelled(true);
          break;
        }
      }
      fire(menu, event);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onOpen(InventoryOpenEvent event) {
      MenuBuilder menu = menus.get(event.getPlayer().getUniqueId());
      if (menu != null) fire(menu, event);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onClose(InventoryCloseEvent event) {
      if (!(event.getPlayer() instanceof Player)) return;
      Player player = (Player) event.getPlayer();
      MenuBuilder menu = menus.get(player.getUniqueId());
      if (menu == null) return;

      fire(menu, event);
      // When MenuBuilder.open closes an old menu to show a new one, this removes the old entry,
      // and open then records the new menu before the scheduled task runs.
      forget(player);
      if (!menu.isPersistent()) {
        // A menu that may not be closed comes back on the next tick.
        Bukkit.getScheduler().runTask(plugin, () -> {
          // In that case containsKey is true, so the old menu is not reopened; a player who went
          // offline is skipped as well.
          if (player.isOnline() && !menus.containsKey(player.getUniqueId())) menu.open(player);
        });
      }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onQuit(PlayerQuitEvent event) {
      MenuBuilder menu = menus.get(event.getPlayer().getUniqueId());
      if (menu == null) return;

      fire(menu, event);
      forget(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onDisable(PluginDisableEvent event) {
      // PluginDisableEvent fires for every plugin, so only this plugin's own disable is handled.
      if (event.getPlugin() != plugin) return;

      // Menus cannot outlive the plugin that drives them; the state goes first so none reopens.
      List<UUID> viewers = new ArrayList<>(menus.keySet());
      // Clearing comes before closeInventory, so the close events it triggers find no menu: no
      // listener fires and no reopen is scheduled.
      menus.clear();
      grids.clear();
      for (UUID viewer : viewers) {
        Player player = Bukkit.getPlayer(viewer);
        if (player != null) player.closeInventory();
      }
    }
  }
}
