/*
 * Builds a one-item stack of mat, setting lore and display name only when their strings are
 * non-empty.
 */
package com.garnetor.core.util;

import java.util.ArrayList;
import java.util.Collections;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class ItemBuilder
{
  public static ItemStack createItem(Material mat, int type, String displayName, String lore)
  {
    ItemStack i = new ItemStack(mat);
    i.setAmount(1);
    ItemMeta im = i.getItemMeta();
    
    // "%n" separates lore lines
    if (!lore.equals("")) {
      // split takes a regex, and "%n" has no special characters: "A%nB" gives lines A and B, and
      // trailing empty pieces are dropped.
      String[] splitLore = lore.split("%n");
      ArrayList<String> objectLore = new ArrayList<>();
      Collections.addAll(objectLore, splitLore);
      im.setLore(objectLore);
    }
    
    if (!displayName.equals("")) im.setDisplayName(displayName);
    i.setItemMeta(im);
    return i;
  }
}
