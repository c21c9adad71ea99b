/*
 * Builds player-head ItemStacks that carry a skin given as base64 texture data, choosing the
 * technique by server version through NMSUtil. The static block looks up server-internal skull,
 * world and block-position members by version-qualified class names and ignores lookup failures.
 * create lazily resolves and caches the SkullMeta field or method it writes to. Below the 1, 20, 2
 * version it writes a GameProfile into the meta by reflection. From that version on it strips the
 * JSON wrapper from the decoded text and passes the bare URL to Bukkit's PlayerTextures. target is
 * built once at class load from targetBase64 with a random profile id.
 */
package com.garnetor.core.util;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.lang.reflect.Constructor;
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

public class HeadUtil {

    // Reflective variables
    private static Field skullMetaProfileField;
    /**
     * Set by the static block. Because one catch wraps all lookups, a failure leaves every field
     * after the failing line null.
     */
    private static Method tileEntitySkullSetGameProfileMethod;
    private static Field tileEntitySkullGameProfileField;

    private static Method craftWorldGetHandleMethod;
    /**
     * Filled lazily by create on first use, not by the static block, and reused afterwards.
     */
    private static Method skullMetaSetProfileMethod;
    private static Constructor<?> blockPositionConstructor;
    private static Method worldGetTileEntityMethod;

    static {
        try {
            // Each name is prefixed with NMSUtil.getVersion(). If such a class does not exist,
            // Class.forName throws and the rest of the block is skipped.
            Class<?> tileEntitySkullClass = Class.forName("net.minecraft.server." + NMSUtil.getVersion() + ".TileEntitySkull");
            tileEntitySkullSetGameProfileMethod = tileEntitySkullClass.getDeclaredMethod("setGameProfile", GameProfile.class);

            tileEntitySkullGameProfileField = tileEntitySkullClass.getDeclaredField("gameProfile");
            tileEntitySkullGameProfileField.setAccessible(true);

            Class<?> craftWorldClass = Class.forName("org.bukkit.craftbukkit." + NMSUtil.getVersion() + ".CraftWorld");
            craftWorldGetHandleMethod = craftWorldClass.getDeclaredMethod("getHandle");

            Class<?> blockPositionClass = Class.forName("net.minecraft.server." + NMSUtil.getVersion() + ".BlockPosition");
            blockPositionConstructor = blockPositionClass.getConstructor(int.class, int.class, int.class);

            Class<?> worldClass = Class.forName("net.minecraft.server." + NMSUtil.getVersion() + ".World");
            worldGetTileEntityMethod = worldClass.getDeclaredMethod("getTileEntity", blockPositionClass);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /**
     * Creates a {@link ItemStack} with the Material
     * {@link Material#PLAYER_HEAD PLAYER_HEAD} that will have the
     * texture specified by the base64 encoded texture data.
     *
     * @param base64 The base64 encoded texture data.
     * @param amount Amount of the ItemStack.
     * @param name The display name of the ItemStack. Disabled by typing in an empty String "".
     * @param lore The lore of the ItemStack. Disabled by typing in an empty String "".
     * @param uuid The id of the profile carrying the texture.
     * @return A skull ItemStack with the specified texture.
     */
    public static ItemStack create(String base64, int amount, String name, String lore, UUID uuid) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD, amount);
        SkullMeta headMeta = (SkullMeta) item.getItemMeta();

        // The same uuid and fixed name are used for both the authlib profile here and the Bukkit
        // profile below.
        GameProfile profile = new GameProfile(uuid, "Garnetor");
        // String.valueOf turns a null base64 into the text "null" rather than passing null on.
        profile.getProperties().put("textures", new Property("textures", String.valueOf(base64)));

        // Below 1, 15, 2, both this field write and the setProfile branch below run, because that
        // version is also below 1, 20, 2.
        if(NMSUtil.isBelowVersion(1, 15, 2)) {
            try {
                if (skullMetaProfileField == null) {
                    // Looked up on the runtime meta class, which the server supplies, so the
                    // declared field is found there and not on the SkullMeta interface.
                    skullMetaProfileField = headMeta.getClass().getDeclaredField("profile");
                    skullMetaProfileField.setAccessible(true);
                }

                skullMetaProfileField.set(headMeta, profile);
            } catch (Exception ignored) {
            }
        }

        if(NMSUtil.isBelowVersion(1, 20, 2)) {
            try {
                if (skullMetaSetProfileMethod == null) {
                    skullMetaSetProfileMethod = headMeta.getClass().getDeclaredMethod("setProfile", GameProfile.class);
                    skullMetaSetProfileMethod.setAccessible(true);
                }

                skullMetaSetProfileMethod.invoke(headMeta, profile);
            } catch (Exception ignored) {
            }
        }else {
            try {
                PlayerProfile playerProfile = Bukkit.getServer().createPlayerProfile(uuid, "Garnetor");
                PlayerTextures texture = playerProfile.getTextures();

                String url = null;

                // Invalid base64 throws here and is caught by the outer catch, so the head is
                // returned without a custom texture.
                byte[] decoded = Base64.getDecoder().decode(base64);

                try {
                    url = new String(decoded, StandardCharsets.UTF_8);
                } catch (Exception e) {
                }

                // Only a decoded text that begins and ends with exactly these fragments reduces to
                // a bare URL. Any other layout makes new URL throw, and the skin stays unset.
                url = url.replace("{\"textures\":{\"SKIN\":{\"url\":\"", "");
                url = url.replace("\"}}}", "");
                texture.setSkin(new URL(url));
                headMeta.setOwnerProfile(playerProfile);
            } catch (Exception e) {
            }
        }

        // An empty lore string gives an empty lore list, which still replaces any existing lore.
        List<String> loreList = new ArrayList<>();

        if(!lore.isEmpty()) loreList.add(lore);

        headMeta.setLore(loreList);
        // An empty name keeps the item's default display name.
        if(!name.isEmpty()) headMeta.setDisplayName(name);

        item.setItemMeta(headMeta);
        return(item);
    }

    public static String coffeeBase64 = "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvN2VhMGY3NzU3MTg1YmU5ZGY1YjJmYzlkODVkNDA2NDJlYTRmZGI0NTE1ZjMxNGRhMThmNTljNjk2ZTViZTkifX19";
    public static String targetBase64 = "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYTFiMDE3NDllNDhmOTkwYTBiZGI1YTJhNTY2YmY1Y2E3MzI2NGVkZWQ2NjU1MDNlZjc2ODVkZGZkMzkwYjE4OSJ9fX0=";
    public static ItemStack target = HeadUtil.create(targetBase64, 1, "", "", UUID.randomUUID());
}
