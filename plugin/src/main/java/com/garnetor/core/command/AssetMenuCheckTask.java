/*
 * On servers at 1.20.0 or newer, counts the player's cached assets; with none it prints two red
 * chat hints naming the save command and stops, otherwise it opens the shared assets menu.
 */
package com.garnetor.core.command;

import com.garnetor.core.Main;
import com.garnetor.core.gui.MenuRegistry;
import com.garnetor.core.util.ServerVersion;
import com.sk89q.worldedit.entity.Player;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;

class AssetMenuCheckTask implements Runnable {
	final Player player;
	final AssetHandler handler;

	AssetMenuCheckTask(AssetHandler handler, Player player) {
		this.handler = handler;
		this.player = player;
	}

	@Override
	public void run() {
		if (ServerVersion.isAtLeast(1, 20, 0)) {
			int assetCount = AssetHandler.getCache(player.getUniqueId()).values().size();
			if (assetCount == 0) {
				player.print(Main.prefix + ChatColor.RED + "Could not find any assets!");
				player.print(Main.prefix + ChatColor.RED + "You can create new assets with" + ChatColor.GREEN + "//ap save [name]");
				return;
			}
			// The menu is opened for the Bukkit player found by the WorldEdit player's name.
			MenuRegistry.yourAssetsMenu.open(Bukkit.getPlayer(player.getName()));
		}
	}
}
