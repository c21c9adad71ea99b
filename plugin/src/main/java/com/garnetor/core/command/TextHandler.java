/*
 * Loads font files from the plugin's data folder into AWT and builds a chat preview of each font,
 * then serves three WorldEdit commands that list fonts, store a font per player, and draw text
 * into the world. The text command draws the string into an offscreen BufferedImage and places a
 * block for each dark pixel, or a slab for each 2x2 pixel cell when the pattern is a slab. The
 * state is shared through three maps: fonts keyed by lowercase file name without extension,
 * selectedFonts keyed by player name, and fontPreviews keyed like fonts. The fontsLoaded and
 * fontsReady flags are set only by the constructor, and every command refuses to run unless both
 * are true.
 */
package com.garnetor.core.command;

import com.garnetor.core.Main;
import com.fastasyncworldedit.core.configuration.Caption;
import com.fastasyncworldedit.core.registry.state.PropertyKey;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.command.util.CommandPermissions;
import com.sk89q.worldedit.command.util.CommandPermissionsConditionGenerator;
import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.function.pattern.Pattern;
import com.sk89q.worldedit.util.Direction;
import com.sk89q.worldedit.world.block.BaseBlock;
import com.sk89q.worldedit.world.block.BlockStateHolder;
import com.sk89q.worldedit.world.block.BlockType;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.enginehub.piston.annotation.Command;
import org.enginehub.piston.annotation.CommandContainer;
import org.enginehub.piston.annotation.param.Arg;
import org.enginehub.piston.annotation.param.Switch;

@CommandContainer(superTypes = CommandPermissionsConditionGenerator.Registration.class)
public class TextHandler {

    private final WorldEdit worldEdit;
    /**
     * Keys are lowercased file names with the extension stripped, for example "Lobster.otf"
     * becomes "lobster". HashMap iteration order decides both the listing order and which font
     * counts as first.
     */
    private final HashMap<String, Font> fonts;
    private boolean fontsLoaded = false;
    /**
     * Maps a player name to a key of fonts. Only keys that exist in fonts are ever stored here.
     */
    private final HashMap<String, String> selectedFonts;
    /**
     * Hover text for each font key, built once in the constructor.
     */
    private final HashMap<String, BaseComponent[]> fontPreviews;
    private boolean fontsReady = false;


    /**
     * Default fonts are copied from the plugin jar only when the whole fonts folder is missing. A
     * single font deleted from an existing folder is not restored.
     */
    public TextHandler(WorldEdit worldEdit) {
        this.worldEdit = worldEdit;
        fonts = new HashMap<>();
        selectedFonts = new HashMap<>();
        fontPreviews = new HashMap<>();

        // Check if the fonts folder exists
        File fontsFolder = new File(Main.main.getDataFolder(), "fonts");
        if (!fontsFolder.exists()) {
            // If not, create a new folder and save the default fonts
            fontsFolder.mkdirs();
            String[] defaultFonts = {
                "comicsans.ttf",
                "georgia.ttf",
                "impact.ttf",
                "king.ttf",
                "lobster.otf",
                "medieval.ttf",
                "minecraft.ttf",
                "papyrus.ttf",
                "trebuchet.ttf",
                "unicode.ttf",
                "verdana.ttf",
            };
            for (String font : defaultFonts) {
                File fontFile = new File(Main.main.getDataFolder(), "fonts/" + font);
                if (!fontFile.exists()) {
                    fontFile.getParentFile().mkdirs();
                    Main.main.saveResource("fonts/" + font, false);
                }
            }
        }

        try {
            // If AWT cannot be loaded, this throws and the outer catch logs the problem, so both
            // flags stay false and all three commands answer "Could not find any fonts!".
            Class.forName("java.awt.GraphicsEnvironment");

            // Load and register the fonts from the fonts folder
            GraphicsEnvironment localGraphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();
            // This branch is reached only when the folder is still missing or the path is not a
            // directory, for example when mkdirs failed. The commands then stay disabled because
            // fontsLoaded is never set.
            if (!fontsFolder.exists() || !fontsFolder.getAbsoluteFile().isDirectory()) {
                Main.main.getLogger().info("Could not find fonts folder ...");
                Main.main.getLogger().info("Creating a new fonts folder ...");
                Main.main.getLogger().info("Please put the fonts in the new folder!");
                if (!Main.main.getDataFolder().exists()) Main.main.getDataFolder().mkdir();
                fontsFolder.mkdir();
            } else {
                int index = 0;
                for (File fontFile : fontsFolder.getAbsoluteFile().listFiles()) {
                    if (!fontFile.getAbsoluteFile().isDirectory()) {
                        // The extension check is case sensitive, so a file such as "Impact.TTF" is
                        // skipped without a message.
                        if (fontFile.getName().endsWith(".ttf")) {
                            try {
                                Font fontData = Font.createFont(Font.TRUETYPE_FONT, fontFile);
                                // Registering the font lets later new Font(name, ...) calls find
                                // it by its face name.
                                localGraphicsEnvironment.registerFont(fontData);
                                fonts.put(fontFile.getName().replace(".ttf", "").toLowerCase(), fontData);
                                index++;
                            } catch (Exception e) {
                                // A single bad file is logged and skipped, so the remaining fonts
                                // still load.
                                e.printStackTrace();
                                Main.main.getLogger().info("Could not load font: " + fontFile.getName());
                            }
                        } else if (fontFile.getName().endsWith(".otf")) {
                            try {
                                Font fontData = Font.createFont(Font.TRUETYPE_FONT, fontFile);
                                localGraphicsEnvironment.registerFont(fontData);
                                fonts.put(fontFile.getName().replace(".otf", "").toLowerCase(), fontData);
                                index++;
                            } catch (Exception e) {
                                e.printStackTrace();
                                Main.main.getLogger().info("Could not load font: " + fontFile.getName());
                            }
                        }
                    }
                }

                // fontsLoaded means at least one font was loaded. The text command depends on this
                // when it takes the first key of fonts.
                if(index > 0){
                    Main.main.getLogger().info("Loaded " + index + " fonts!");
                    fontsLoaded = true;
                }
                else{
                    Main.main.getLogger().info("Could not load any fonts ...");
                    Main.main.getLogger().info("Please put fonts in the fonts folder!");
                }
            }
            // Render a small preview of the letter "A" for each font, shown on hover
            for (String fontName : fonts.keySet()) {
                // Draws a 20x16 image with a black 18pt "A" on white. Each pixel becomes a bold
                // "[]" cell, giving 16 chat lines of 20 cells each.
                BufferedImage image = new BufferedImage(20,16,BufferedImage.TYPE_INT_ARGB);
                Graphics g = image.getGraphics();
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, image.getWidth(), image.getHeight());
                g.setColor(Color.BLACK);
                Font f = new Font(fonts.get(fontName).getFontName(), Font.PLAIN, 18);
                g.setFont(f);
                g.drawString("A", 1, 14);
                g.dispose();
                String str = "";

                for (int y = 0; y < image.getHeight(); y++) {

                    StringBuilder builder = new StringBuilder();

                    for (int x = 0; x < image.getWidth(); x++) {

                        Color c = new Color(image.getRGB(x, y));

                        // Red below 50 counts as ink, because the image holds only white and black
                        // plus anti-aliased shades between them.
                        if (c.getRed() < 50) {

                            builder.append(ChatColor.GRAY.toString()).append(ChatColor.BOLD).append("[]");

                        } else {

                            builder.append(ChatColor.BLACK.toString()).append(ChatColor.BOLD).append("[]");

                        }
                    }
                    // The last row gets no trailing newline, so the hover box has no empty final
                    // line.
                    if (y == image.getHeight() - 1) {
                        str += builder.toString();
                    } else {
                        str += builder.toString() + "\n";
                    }
                }
                fontPreviews.put(fontName, new ComponentBuilder("Name: " + ChatColor.GREEN + fontName + " \n" + str).create());
            }
            // Set only after every preview is built. An exception in any preview leaves this false
            // and disables the commands.
            fontsReady = true;
        } catch (Exception e) {
            Main.main.getLogger().info("Could not load the fonts due to a java error.");
            Main.main.getLogger().info("This probably means you are missing some AWT libraries.");
            Main.main.getLogger().info("//text and //font will not work correctly.");
        }

    }

    @Command(name = "fonts", aliases = {"/fonts"}, desc = "Select a font for text tool.")
    @CommandPermissions({"garnetor.tool.text"})
    public void fontsCommand(Player player, EditSession editSession) {

        // The Bukkit player is looked up by name so that Spigot chat components with click and
        // hover events can be sent.
        org.bukkit.entity.Player p = Bukkit.getPlayer(player.getName());
        if(fontsLoaded && fontsReady) {

            // Print the different fonts that are available.
            p.sendMessage(Main.prefix + ChatColor.AQUA + "//font [font]");
            p.sendMessage(Main.prefix + ChatColor.DARK_AQUA + ChatColor.BOLD.toString() + "Available Fonts:\n");

            // Select color and has click and hover events
            ComponentBuilder builder = new ComponentBuilder("");
            int index = 0;
            for (String font : fonts.keySet()) {
                // Fonts are sent four to a chat message. With 6 fonts, the first message holds 4
                // entries and the second holds 2.
                if ((index % 4) == 0 && index != 0) {
                    p.spigot().sendMessage(builder.create());
                    builder = new ComponentBuilder("");
                }
                index++;
                // The last entry gets no trailing comma.
                if (index == fonts.keySet().size()) {
                    builder.append(ChatColor.GREEN + font);
                } else {
                    builder.append(ChatColor.GREEN + font + ChatColor.GRAY + ",  ");
                }
                // event() applies to the component just appended, so each font name carries its
                // own click and hover. Clicking runs //font with the name in quotes.
                builder.event(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "//font \"" + font + "\""));
                if (fontPreviews.containsKey(font))
                    builder.event(new HoverEvent(HoverEvent.Action.SHOW_TEXT, (fontPreviews.get(font))));
            }
            p.spigot().sendMessage(builder.create());

        }
        else{
            p.sendMessage(Main.prefix + ChatColor.RED + "Could not find any fonts!");
        }

    }

    /**
     * Stores the chosen font for this player. An empty or unknown name prints the same clickable
     * list as //fonts instead.
     */
    @Command(name = "font", aliases = {"/font"}, desc = "Select a font for text tool.")
    @CommandPermissions({"garnetor.tool.text"})
    public void fontCommand(Player player, EditSession editSession, @Arg(desc = "font") String font) {

        org.bukkit.entity.Player p = Bukkit.getPlayer(player.getName());
        if(fontsLoaded && fontsReady) {

            // Check if the font argument is valid
            if (font.equalsIgnoreCase("") || !fonts.containsKey(font.toLowerCase())) {

                // Print the different fonts that are available.
                p.sendMessage(Main.prefix + ChatColor.AQUA + "//font [font]");
                p.sendMessage(Main.prefix + ChatColor.DARK_AQUA + ChatColor.BOLD.toString() + "Available Fonts:\n");

                // Select colour and has click and hover events
                ComponentBuilder builder = new ComponentBuilder("");
                int index = 0;
                for (String f : fonts.keySet()) {
                    if ((index % 4) == 0 && index != 0) {
                        p.spigot().sendMessage(builder.create());
                        builder = new ComponentBuilder("");
                    }
                    index++;
                    if (index == fonts.keySet().size()) {
                        builder.append(ChatColor.GREEN + f);
                    } else {
                        builder.append(ChatColor.GREEN + f + ChatColor.GRAY + ",  ");
                    }
                    builder.event(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "//font \"" + f + "\""));
                    if (fontPreviews.containsKey(f)) {
                        builder.event(new HoverEvent(HoverEvent.Action.SHOW_TEXT, (fontPreviews.get(f))));
                    }
                }
                p.spigot().sendMessage((builder.create()));

            }
            //If the user submitted a valid font argument, select that font.
            else {
                player.print(Main.prefix + ChatColor.GREEN + "You selected font: " +
                        ChatColor.RED + font.toLowerCase());
                // The selection is kept in memory under the player's name, so it holds for later
                // //text calls by that name.
                selectedFonts.put(player.getName(), font.toLowerCase());
            }
        }
        else{
            p.sendMessage(Main.prefix + ChatColor.RED + "Could not find any fonts!");
        }

    }
    /**
     * Draws the text with the player's selected font in a vertical plane two blocks ahead of the
     * player. The -c switch moves the player's selection on to the next font after this draw.
     */
    @Command(
            name = "text",
            aliases = {"/text"},
            desc = "Write out text, use //font to choose a font.",
            descFooter = "Write out text, use //font to choose a font.\n" +
                    "The -c flag cycles fonts after usage."
    )
    @CommandPermissions({"garnetor.tool.text"})
    public void textCommand(Player player, EditSession editSession,
                            @Arg(desc = "block") Pattern block,
                            @Arg(desc = "size") int size,
                            @Arg(desc = "text") String text,
                            @Switch(name = 'c', desc = "The -c flag cycles the font after each use.") boolean c){

        if(fontsLoaded && fontsReady) {
            Direction direction = player.getCardinalDirection();
            // Text can be placed only along one of the four horizontal axes, because the placement
            // code has one branch for each of them.
            if(!direction.isCardinal()){
                player.printError(Main.prefix + ChatColor.RED + "Not facing a correct direction! (NESW)");
                return;
            }
            int maxRadius = worldEdit.getConfiguration().maxRadius;
            // size must be at least 1. When the configured maxRadius is positive, size may not
            // exceed it, for example 12 with a maxRadius of 10 is rejected.
            if (size < 1 || (maxRadius > 0 && size > maxRadius)) {
                player.printError(Main.prefix + ChatColor.RED + "Invalid size!");
                return;
            }
            // Main.toolUsed is called only after the direction and size checks pass.
            Main.main.toolUsed();
            boolean slab = false;
            BlockStateHolder bottom = new BaseBlock(44,0);
            BlockStateHolder top = new BaseBlock(44,8);
            BlockStateHolder doubleSlab = new BaseBlock(43,0);
            // Slab mode is chosen when the pattern is a single block whose type name contains
            // "slab". In that case all three slab variants are derived from that block, so its
            // other properties are kept.
            if(block instanceof BlockStateHolder) {
                BlockStateHolder baseBlock = (BlockStateHolder) block;
                BlockType blockMaterial = baseBlock.getBlockType();
                if (blockMaterial.toString().toLowerCase().contains("slab")) {
                    bottom = baseBlock.with(PropertyKey.TYPE,"bottom");
                    top = baseBlock.with(PropertyKey.TYPE,"top");
                    doubleSlab = baseBlock.with(PropertyKey.TYPE,"double");
                    slab = true;
                }
            }

            // fontsLoaded guarantees at least one entry. This first key is the default when the
            // player has never selected a font.
            Font font = fonts.get(fonts.keySet().iterator().next());
            boolean found = false;
            if(selectedFonts.containsKey(player.getName())){
                // Stored names always come from keys of fonts, so this lookup finds a font.
                font = fonts.get(selectedFonts.get(player.getName()));
            }
            // Cycling changes only the stored selection. This draw still uses the font picked
            // above, and the next //text call uses the new one.
            if(c) {
                // Select the font that follows the current one, wrapping around to the first
                for (String f : fonts.keySet()) {
                    // The key after the current font is selected, and found is reset so no later
                    // key is taken. With keys a, b, c and current b, c is selected.
                    if (found) {
                        selectedFonts.put(player.getName(), f.toLowerCase());
                        player.print(Main.prefix + ChatColor.GREEN + "You cycled to font: " +
                                ChatColor.RED + f.toLowerCase());
                        found = false;
                        continue;
                    }
                    if (fonts.get(f).equals(font)) {
                        found = true;
                    }
                }
                // found is still true only when the current font was the last key, so the
                // selection wraps to the first key. With keys a, b, c and current c, a is
                // selected.
                if (found) {
                    String f = fonts.keySet().iterator().next();
                    selectedFonts.put(player.getName(), f.toLowerCase());
                    player.print(Main.prefix + ChatColor.GREEN + "You cycled to font: " +
                            ChatColor.RED + f.toLowerCase());
                }
                // Removes a literal " -c" that may have been captured as part of the text
                // argument.
                text = text.replaceAll(" -c", "");
            }

            if(slab) {
                // Render at double resolution; each 2x2 pixel cell becomes a top, bottom or double slab
                BufferedImage image = new BufferedImage(text.length() * size * 2, (size * 2 * 3) + 4, BufferedImage.TYPE_INT_ARGB);
                Graphics g = image.getGraphics();
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, image.getWidth(), image.getHeight());
                g.setColor(Color.BLACK);
                // The font is created from the face name of the loaded font, which works because
                // that font was registered with the graphics environment at startup.
                Font f = new Font(font.getFontName(), Font.PLAIN, 2 * size);
                g.setFont(f);
                g.drawString(text, 2, size * 2 - 2);
                g.dispose();
                Direction direction2 = player.getCardinalDirection();
                // Here y walks the horizontal cells and x walks the vertical cells, each 2 pixels
                // wide. b1 and b2 are the cell's top pixels, and b3 and b4 are its bottom pixels.
                for (int y = 0; y < image.getWidth()/2; y++) {
                    for (int x = 0; x < image.getHeight()/2; x++) {
                        Boolean b1 = new Color(image.getRGB(y*2,x*2)).getRed() < 50 ;
                        Boolean b2 = new Color(image.getRGB(y*2+1,x*2)).getRed() < 50 ;
                        Boolean b3 = new Color(image.getRGB(y*2,x*2+1)).getRed() < 50 ;
                        Boolean b4 = new Color(image.getRGB(y*2+1,x*2+1)).getRed() < 50 ;
                        if (!(b1 || b2 || b3 || b4)) continue;
                        BlockStateHolder blockSet;
                        // With fewer than 3 ink pixels, ink only in the top row gives a top slab,
                        // ink only in the bottom row gives a bottom slab, and a diagonal pair
                        // gives a double slab. For example, b1 and b2 alone give a top slab. Three
                        // or four ink pixels always give a double slab.
                        if((boolToInt(b1) + boolToInt(b2) + boolToInt(b3) + boolToInt(b4)) < 3){
                            if(boolToInt(b3) + boolToInt(b4) == 0){
                                blockSet = top;
                            }
                            else if(boolToInt(b1) + boolToInt(b2) == 0){
                                blockSet = bottom;
                            }
                            else{
                                blockSet = doubleSlab;
                            }
                        }
                        else{
                            blockSet = doubleSlab;
                        }
                        // Cell row x is placed at height size - x relative to the player's block,
                        // so the top row sits size blocks up. Each branch lays columns toward the
                        // player's right-hand side, so the text reads left to right, and places
                        // them two blocks ahead along the facing direction.
                        if(direction2 == Direction.NORTH){
                            editSession.setBlock(player.getBlockIn().add((double) y, (double) size - x, -2.0D).toBlockPoint(), blockSet);
                        }
                        else if(direction2 == Direction.EAST){
                            editSession.setBlock(player.getBlockIn().add(2.0D, (double) size - x, (double) y).toBlockPoint(), blockSet);
                        }
                        else if(direction2 == Direction.WEST){
                            editSession.setBlock(player.getBlockIn().add(-2.0D, (double) size - x, (double) -y).toBlockPoint(), blockSet);

                        }
                        else if(direction2 == Direction.SOUTH){
                            editSession.setBlock(player.getBlockIn().add((double) -y, (double) size - x, 2.0D).toBlockPoint(), blockSet);

                        }
                    }
                }
            }
            else{
                // Each pixel maps to one block. For text "Hi" at size 10, the image is 20 by 34
                // pixels with a 10pt font drawn on a baseline 8 pixels down.
                BufferedImage image = new BufferedImage(text.length() * size, size * 3 + 4, BufferedImage.TYPE_INT_ARGB);
                Graphics g = image.getGraphics();
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, image.getWidth(), image.getHeight());
                g.setColor(Color.BLACK);
                Font f = new Font(font.getFontName(), Font.PLAIN, size);
                g.setFont(f);
                g.drawString(text, 2, size - 2);
                g.dispose();
                Direction direction2 = player.getCardinalDirection();
                for (int y = 0; y < image.getWidth(); y++) {
                    for (int x = 0; x < image.getHeight(); x++) {
                        Color c2 = new Color(image.getRGB(y,x));
                        // Dark pixels get the pattern itself. Its slab-free placement uses the
                        // same axis mapping as slab mode, without any halving.
                        if (c2.getRed() < 50) {
                            if(direction2 == Direction.NORTH){
                                editSession.setBlock(player.getBlockIn().add((double) y, (double) size - x, -2.0D).toBlockPoint(), block);
                            }
                            else if(direction2 == Direction.EAST){
                                editSession.setBlock(player.getBlockIn().add(2.0D, (double) size - x, (double) y).toBlockPoint(), block);
                            }
                            else if(direction2 == Direction.WEST){
                                editSession.setBlock(player.getBlockIn().add(-2.0D, (double) size - x, (double) -y).toBlockPoint(), block);

                            }
                            else if(direction2 == Direction.SOUTH){
                                editSession.setBlock(player.getBlockIn().add((double) -y, (double) size - x, 2.0D).toBlockPoint(), block);

                            }
                        }
                    }
                }
            }
            // Reports how many blocks the edit session changed, using FAWE's shared caption.
            player.printInfo(Caption.of("fawe.worldedit.visitor.visitor.block", editSession.getBlockChangeCount()));
        }
        else{
            player.printError(Main.prefix + ChatColor.RED + "Could not find any fonts!");
        }
    }
    /**
     * Turns each corner flag into 0 or 1 so that the ink pixels in a 2x2 cell can be counted by
     * adding them.
     */
    private static int boolToInt(Boolean b) { return b == true ? 1 : 0; }
}
