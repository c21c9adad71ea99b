/*
 * Builds player-head ItemStacks that carry a skin texture given as a base64 value, taking one of
 * two paths by ServerVersion.isLegacy(1, 20, 2). When it is true, a GameProfile with a textures
 * property is written into the SkullMeta by reflection; otherwise the value is decoded to a URL
 * and set through Bukkit's PlayerProfile API. Reflective handles are cached in static fields after
 * their first lookup. Every failure is swallowed, so a head may come back without a skin, and
 * headItem is built once when the class loads.
 */
package com.garnetor.core.util;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

public final class HeadItems
{
  /**
   * profileField and setProfileMethod come from the first SkullMeta's runtime class and are reused
   * for every later meta.
   */
  private static Field profileField;
  private static Field tileProfileField;
  private static Method setProfileMethod;
  public static String skinValue = "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvN2VhMGY3NzU3MTg1YmU5ZGY1YjJmYzlkODVkNDA2NDJlYTRmZGI0NTE1ZjMxNGRhMThmNTljNjk2ZTViZTkifX19";
  public static String skinValueAlt = "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYTFiMDE3NDllNDhmOTkwYTBiZGI1YTJhNTY2YmY1Y2E3MzI2NGVkZWQ2NjU1MDNlZjc2ODVkZGZkMzkwYjE4OSJ9fX0=";
  /**
   * Built in the static block from skinValueAlt, as one item with no name or lore;
   * PreviewDisplay's seven-argument constructor shows it.
   */
  public static ItemStack headItem;
  
  static
  {
    headItem = createSkullItem(skinValueAlt, 1, "", "", UUID.randomUUID());
    try
    {
      // The class name includes ServerVersion.getNmsVersion(); any ReflectiveOperationException
      // leaves tileProfileField null, and headItem is already built before this lookup.
      Class<?> tileEntitySkullClass = Class.forName("net.minecraft.server." + ServerVersion.getNmsVersion() + ".TileEntitySkull");
      
      tileProfileField = tileEntitySkullClass.getDeclaredField("gameProfile");
      tileProfileField.setAccessible(true);
    }
    catch (ReflectiveOperationException reflectiveOperationException) {}
  }
  
  /**
   * skinURL holds the base64 texture value, not a URL; an empty name keeps the default name and an
   * empty lore gives an empty lore list.
   */
  public static ItemStack createSkullItem(String skinURL, int amount, String name, String lore, UUID uuid) {
    ItemStack item = new ItemStack(Material.PLAYER_HEAD, amount);
    SkullMeta meta = (SkullMeta)item.getItemMeta();
    
    GameProfile profile = new GameProfile(uuid, "Stonevale");
    if (ServerVersion.isLegacy(1, 20, 2)) profile.getProperties().put("textures", new Property("textures", skinURL));
    // When both version checks pass, the profile is set through the field and again through
    // setProfile.
    if (ServerVersion.isLegacy(1, 15, 2)) {
      try {
        if (profileField == null) {
          profileField = meta.getClass().getDeclaredField("profile");
          profileField.setAccessible(true);
        }
        profileField.set(meta, profile);
      } catch (Exception exception) {}
    }
    
    if (ServerVersion.isLegacy(1, 20, 2)) {
      try {
        if (setProfileMethod == null) {
          setProfileMethod = meta.getClass().getDeclaredMethod("setProfile", new Class[] {GameProfile.class });
          setProfileMethod.setAccessible(true);
        }
        setProfileMethod.invoke(meta, new Object[] { profile });
      }
      catch (Exception exception) {}
    }
    else {
      try { PlayerProfile playerprofile = Bukkit.getServer().createPlayerProfile(uuid, "Stonevale");
        PlayerTextures textures = playerprofile.getTextures();
        String jsonstring = null;
        byte[] skinbytes = Base64.getDecoder().decode(skinURL);
        try {
          jsonstring = new String(skinbytes, StandardCharsets.UTF_8);
        }
        catch (Exception exception) {}
        // strip the JSON wrapper to leave only the texture URL
        jsonstring = jsonstring.replace("{\"textures\":{\"SKIN\":{\"url\":\"", "");
        jsonstring = jsonstring.replace("\"}}}", "");
        URL u = new URL(jsonstring);
        textures.setSkin(u);
        meta.setOwnerProfile(playerprofile); }
      catch (Exception exception) {}
    }
    
    List<String> loreList = new ArrayList();
    if (!lore.isEmpty()) {
      loreList.add(lore);
    }
    meta.setLore(loreList);
    if (!name.isEmpty()) meta.setDisplayName(name);
    item.setItemMeta(meta);
    return item;
  }
}
