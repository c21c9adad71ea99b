// Stand-in of Bukkit's BlockDisplay, written from the plug-in's calls (it only tells this kind apart): a display showing
// a block.
package org.bukkit.entity;

public interface BlockDisplay extends Display {
}
