/*
 * Opens the shared assets menu for the Bukkit player with the WorldEdit player's name, only on
 * servers at 1.20.0 or newer, without first checking whether any assets are cached.
 */
package com.garnetor.core.command;

import com.garnetor.core.gui.MenuRegistry;
import com.garnetor.core.util.ServerVersion;
import com.sk89q.worldedit.entity.Player;

import org.bukkit.Bukkit;

class AssetMenuTask implements Runnable {
	final Player player;
	final AssetHandler handler;

	AssetMenuTask(AssetHandler handler, Player player) {
		this.handler = handler;
		this.player = player;
	}

	@Override
	public void run() {
		if (ServerVersion.isAtLeast(1, 20, 0)) {
			MenuRegistry.yourAssetsMenu.open(Bukkit.getPlayer(player.getName()));
		}
	}
}
