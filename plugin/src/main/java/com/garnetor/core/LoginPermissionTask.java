/*
 * Runs after a player logs in: it first sends the player version info, then grants the wildcard
 * permission garnetor.axiom.* through PermissionMessenger.
 */
package com.garnetor.core;

import com.garnetor.core.messaging.PermissionMessenger;

import org.bukkit.event.player.PlayerLoginEvent;

final class LoginPermissionTask implements Runnable
{
    final PlayerLoginEvent event;
    final Main plugin;
    
    LoginPermissionTask(final Main plugin, final PlayerLoginEvent event) {
        this.plugin = plugin;
        this.event = event;
    }
    
    @Override
    public final void run() {
        PermissionMessenger.sendVersionInfo(this.event.getPlayer());
        PermissionMessenger.grantPermissions(this.event.getPlayer(), "garnetor.axiom.*");
    }
}
