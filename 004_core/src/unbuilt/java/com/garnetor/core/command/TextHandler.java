/*
 * Loads TrueType and OpenType font files from the plugin's fonts folder when constructed, stores
 * each under its lowercased file name without the extension, and renders a hover preview for each.
 * The //fonts and //font commands list those fonts as clickable, hoverable chat entries, and
 * //font also records a per-player choice in selectedFont, keyed by player name. //text draws the
 * given string with the chosen font into an in-memory image and turns each dark pixel into a block
 * on a vertical plane two blocks ahead of the player, along their cardinal facing. A single slab
 * fill takes a finer path where each block covers a 2x2 pixel cell and becomes a bottom, top or
 * double slab. Every command falls back to a "no fonts" message unless the constructor finished
 * and loaded at least one font.
 */
package com.garnetor.core.command;

import com.garnetor.core.Main;
import com.fastasyncworldedit.core.configuration.Caption;
import com.fastasyncworldedit.core.registry.state.PropertyKey;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.MaxChangedBlocksException;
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
	 * Lowercased base name to loaded Font, e.g. "MyFont.ttf" becomes "myfont"; a later file with
	 * the same base name replaces the earlier entry.
	 */
	private final HashMap<String, Font> fonts;
	/**
	 * Set only when at least one file loaded; every command checks it together with initialized.
	 */
	private boolean hasFonts = false;
	/**
	 * Player name to font key; written by //font and by //text -c, read by //text.
	 */
	private final HashMap<String, String> selectedFont;
	/**
	 * Built once per font key at the end of the constructor and shown as hover text in the font
	 * lists.
	 */
	private final HashMap<String, BaseComponent[]> fontPreviews;
	/**
	 * True only if the whole constructor body ran without throwing; any failure, such as AWT being
	 * unavailable, leaves it false.
	 */
	private boolean initialized = false;

	public TextHandler(WorldEdit worldEdit) {
		this.worldEdit = worldEdit;
		fonts = new HashMap<>();
		selectedFont = new HashMap<>();
		fontPreviews = new HashMap<>();
		
		File dir = new File(Main.main.getDataFolder(), "fonts");
		// Probing for the AWT class first makes a missing AWT throw into the outer catch, which
		// logs and leaves initialized false.
		try {Class.forName("java.awt.GraphicsEnvironment"); 
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		
		if (dir.exists() && dir.getAbsoluteFile().isDirectory()) {
			int count = 0;
			for (File file : dir.getAbsoluteFile().listFiles()) {
		        if (!file.getAbsoluteFile().isDirectory()) {
		        	// endsWith is case-sensitive, so only lowercase ".ttf" and ".otf" files are
		        	// picked up.
		        	if (file.getName().endsWith(".ttf")) {
                    	try {
                            // Both extensions are read with the TRUETYPE_FONT format; a file that
                            // fails to parse is logged and skipped, so the remaining files still
                            // load.
                            Font f = Font.createFont(Font.TRUETYPE_FONT, file);
                            ge.registerFont(f);
                            fonts.put(file.getName().replace(".ttf", "").toLowerCase(), f);
                            count++;
                    	}catch(Exception e) {
                    		e.printStackTrace();
                    		Main.main.getLogger().info("Could not load font: " + file.getName());
                    	}
                	}else if (file.getName().endsWith(".otf")) {
                    	try {
                            Font f = Font.createFont(Font.TRUETYPE_FONT, file);
                            ge.registerFont(f);
                            fonts.put(file.getName().replace(".otf", "").toLowerCase(), f);
                            count++;
                    	}catch(Exception e) {
                    		e.printStackTrace();
                    		Main.main.getLogger().info("Could not load font: " + file.getName());
                    	}
                	}
		        }
			}
			if (count > 0) {
				Main.main.getLogger().info("Loaded " + count + " fonts!");
				hasFonts = true;
			}else {
				Main.main.getLogger().info("Could not load any fonts ...");
				Main.main.getLogger().info("Please put fonts in the fonts folder!");
			}
		}else {
			Main.main.getLogger().info("Could not find fonts folder ...");
			Main.main.getLogger().info("Creating a new fonts folder ...");
			Main.main.getLogger().info("Please put the fonts in the new folder!");
			// mkdir creates only one level, so the data folder has to exist before the fonts
			// folder can be made inside it.
			if (!Main.main.getDataFolder().exists()) Main.main.getDataFolder().mkdir();
			dir.mkdir();
		}
		
		// Previews are rendered only after all fonts are in the map, because getPreview looks each
		// font up by its key.
		for (String font : fonts.keySet()) {
			fontPreviews.put(font, getPreview(font));
		}
		
		initialized = true;
		
		}catch(Exception e) {
			Main.main.getLogger().info("Could not load the fonts due to a java error.");
			Main.main.getLogger().info("This probably means you are missing some AWT libraries.");
			Main.main.getLogger().info("//text and //font will not work correctly.");
		}
	}
	
	@Command(name = "fonts", aliases = {"/fonts"}, desc = "Select a font for text tool.")
    @CommandPermissions({"garnetor.tool.text"})
	public void fontsCommand(Player player, EditSession editSession) {
		// The Bukkit player is looked up by name to reach Spigot's component messages, which carry
		// click and hover events.
		org.bukkit.entity.Player p = Bukkit.getPlayer(player.getName());
		if (hasFonts && initialized) {
			p.sendMessage(Main.prefix + ChatColor.AQUA + "//font [font]");
			p.sendMessage(Main.prefix + ChatColor.DARK_AQUA + "" + ChatColor.BOLD + "Available Fonts:\n");
			
			ComponentBuilder cb = new ComponentBuilder("");
			// Entries go out four per chat line: before the fifth, ninth and later entries the
			// current line is sent and a new one started. With six fonts, one line holds entries 1
			// to 4 and a second holds 5 and 6; only the very last entry lacks the trailing comma.
			// Order follows HashMap iteration.
			int c = 0;
			for (String s : fonts.keySet()) {
				if (c%4 == 0 && c != 0) {
					p.spigot().sendMessage(cb.create());
					cb = new ComponentBuilder("");
				}
				c++;
				if (c == fonts.keySet().size()) {
					cb.append(ChatColor.GREEN + s);
				}else {
					cb.append(ChatColor.GREEN + s + ChatColor.GRAY + ",  ");
				}
				// Events attach to the text just appended, so clicking a name runs //font with
				// that name in quotes, and hovering shows its preview.
				cb.event(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "//font \"" + s + "\""));
				if (fontPreviews.containsKey(s)) {
					cb.event(new HoverEvent(HoverEvent.Action.SHOW_TEXT, fontPreviews.get(s)));
				}
	        }
			p.spigot().sendMessage(cb.create());
			
			
		}else {
			p.sendMessage(Main.prefix + ChatColor.RED + "Could not find any fonts!");
		}
	}
	
	@Command(name = "font", aliases = {"/font"}, desc = "Select a font for text tool.")
    @CommandPermissions({"garnetor.tool.text"})
	public void fontCommand(Player player, EditSession editSession, @Arg(desc = "font") final String font) {
		org.bukkit.entity.Player p = Bukkit.getPlayer(player.getName());
		if (hasFonts && initialized) {
			// Keys are lowercased, so matching ignores case; an empty or unknown name falls
			// through to the same clickable list that //fonts sends.
			if (!font.equalsIgnoreCase("") && fonts.containsKey(font.toLowerCase())) {
				player.print(Main.prefix + ChatColor.GREEN + "You selected font: " + ChatColor.RED + font.toLowerCase());
				selectedFont.put(player.getName(), font.toLowerCase());
			}else {
				p.sendMessage(Main.prefix + ChatColor.AQUA + "//font [font]");
				p.sendMessage(Main.prefix + ChatColor.DARK_AQUA + "" + ChatColor.BOLD + "Available Fonts:\n");
				
				ComponentBuilder cb = new ComponentBuilder("");
				int c = 0;
				for (String s : fonts.keySet()) {
					if (c%4 == 0 && c != 0) {
						p.spigot().sendMessage(cb.create());
						cb = new ComponentBuilder("");
					}
					c++;
					if (c == fonts.keySet().size()) {
						cb.append(ChatColor.GREEN + s);
					}else {
						cb.append(ChatColor.GREEN + s + ChatColor.GRAY + ",  ");
					}
					cb.event(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "//font \"" + s + "\""));
					if (fontPreviews.containsKey(s)) {
						cb.event(new HoverEvent(HoverEvent.Action.SHOW_TEXT, fontPreviews.get(s)));
					}
		        }
				p.spigot().sendMessage(cb.create());
			}
		}else {
			p.sendMessage(Main.prefix + ChatColor.RED + "Could not find any fonts!");
		}
	}

	@Command(name = "text", aliases = {"/text"}, desc = "Write out text, use //font to choose a font.",
			descFooter = "Write out text, use //font to choose a font.\n" + 
					"The -c flag cycles fonts after usage.")
    @CommandPermissions({"garnetor.tool.text"})
	public void textCommand(Player player, EditSession editSession, @Arg(desc = "block") final Pattern fill, @Arg(desc = "size") final int size, @Arg(desc = "text") String text,
			@Switch(name = 'c', desc = "The -c flag cycles the font after each use.")final boolean cycle) throws MaxChangedBlocksException {
		if (hasFonts && initialized) {
			// Placement below handles only north, east, south and west, so diagonal facings are
			// rejected before anything is changed.
			if (!player.getCardinalDirection().isCardinal()) {
				player.printError(Main.prefix + ChatColor.RED + "Not facing a correct direction! (NESW)");
				return;
			}
			Main.main.toolUsed();
			
			// Slab fills render at half-block resolution using bottom, top and double slabs.
			boolean moreDetailed = false;
			
			BlockStateHolder bottomBlock = new BaseBlock(44, 0); //BlockTypes.STONE_SLAB == bottom
			BlockStateHolder topBlock = new BaseBlock(44, 8); //BlockTypes.STONE_SLAB == top
			BlockStateHolder fullBlock = new BaseBlock(43, 0); //BlockTypes.DOUBLE_STONE_SLAB
			
			// Only a single block state can be inspected; for a slab type, its type property is
			// set to bottom, top and double to build the three cell shapes.
			if (fill instanceof BlockStateHolder) {
				BlockStateHolder block = (BlockStateHolder) fill;
				BlockType type = block.getBlockType();
				if (type.toString().toLowerCase().contains("slab")) {
					bottomBlock = block.with(PropertyKey.TYPE, "bottom");
					topBlock = block.with(PropertyKey.TYPE, "top");
					fullBlock = block.with(PropertyKey.TYPE, "double");
					
					moreDetailed = true;
				}
			}
			
			
			// With no stored choice, the font is whichever key the HashMap iterator yields first.
			Font font = fonts.get(fonts.keySet().iterator().next());
			if (selectedFont.containsKey(player.getName())) {
				font = fonts.get(selectedFont.get(player.getName()));
			}
			
			// Walks the keys in HashMap order, flags the current font, and stores the next key as
			// the player's selection. With keys a, b, c and current b, c is chosen; with current
			// c, found is still true after the loop, so the selection wraps round to the first
			// key.
			if (cycle) {
				boolean found = false;
				for (String s : fonts.keySet()) {
					if (found) {
						selectedFont.put(player.getName(), s.toLowerCase());
						player.print(Main.prefix + ChatColor.GREEN + "You cycled to font: " + ChatColor.RED + s.toLowerCase());
						found = false;
					}else {
						if (fonts.get(s).equals(font)) {
							found = true;
						}
					}
				}
				if (found) {
					String s = (String) fonts.keySet().iterator().next();
					selectedFont.put(player.getName(), s.toLowerCase());
					player.print(Main.prefix + ChatColor.GREEN + "You cycled to font: " + ChatColor.RED + s.toLowerCase());
				}
				text = text.replaceAll(" -c", "");
			}
			
			if (moreDetailed) {
				// The image is drawn at twice the scale so each block samples a 2x2 pixel cell.
				// For size 5 and "Hi" the image is 20 by 34 pixels, giving 10 by 17 cells, with
				// the baseline at y 8.
				BufferedImage image = new BufferedImage(text.length() * size * 2, (size * 3 * 2) + 4, BufferedImage.TYPE_INT_ARGB);
				Graphics g = image.getGraphics();
				g.setColor(Color.WHITE);
				g.fillRect(0, 0, image.getWidth(), image.getHeight());
				g.setColor(Color.BLACK);
				g.setFont(new Font(font.getFontName(), Font.PLAIN, size*2));
				g.drawString(text, 2, size*2-2);
				g.dispose();
				
				Direction direction = player.getCardinalDirection();
				
				for (int x = 0;x<(image.getWidth()/2);x++) {
					for (int z = 0;z<(image.getHeight()/2);z++) {
						
						// A pixel counts as ink when its red channel is below 50 on the white
						// background; b1 and b2 are the cell's upper row, b3 and b4 its lower row.
						Boolean b1 = new Color(image.getRGB(x*2,z*2)).getRed() < 50;
						Boolean b2 = new Color(image.getRGB(x*2 + 1,z*2)).getRed() < 50;
						Boolean b3 = new Color(image.getRGB(x*2,z*2 + 1)).getRed() < 50;
						Boolean b4 = new Color(image.getRGB(x*2 + 1,z*2 + 1)).getRed() < 50;
						BlockStateHolder baseBlock;
						
						if (b1 || b2 || b3 || b4) {
							// Three or four dark pixels give a double slab. Otherwise a cell dark
							// only in its upper row gets a top slab, one dark only in its lower
							// row a bottom slab, and one with a dark pixel in each row a double
							// slab; for example b1 and b2 alone give a top slab.
							if (toInt(b1)+toInt(b2)+toInt(b3)+toInt(b4) >= 3) {
								baseBlock = fullBlock;
							}else {
								if (toInt(b3)+toInt(b4) == 0) {
	    							baseBlock = topBlock;
	    						}else {
	    							if (toInt(b1)+toInt(b2) == 0) {
	        							baseBlock = bottomBlock;
	        						}else {
	        							baseBlock = fullBlock;
	        						}
	    						}
	    					}
							
							// Image column x runs to the player's right for every facing (east for
							// north, south for east, north for west, west for south), so the text
							// reads left to right from the player's view. Image row z lands at
							// height size minus z, so the top row sits size blocks above the
							// player's block and lower rows go down from there.
							if (direction == Direction.NORTH) {
	    						editSession.setBlock(player.getBlockIn().add(x, size-z, -2).toBlockPoint(), baseBlock);
	    					}else if (direction == Direction.EAST) {
	    						editSession.setBlock(player.getBlockIn().add(2, size-z, x).toBlockPoint(), baseBlock);
	    					}else if (direction == Direction.WEST) {
	    						editSession.setBlock(player.getBlockIn().add(-2, size-z, -x).toBlockPoint(), baseBlock);
	    					}else if (direction == Direction.SOUTH) {
	    						editSession.setBlock(player.getBlockIn().add(-x, size-z, 2).toBlockPoint(), baseBlock);
	    					}
						}
					}
				}
				
			}else {
				// One pixel per block: each character gets size pixels of width, the height is 3 *
				// size + 4, and text is drawn at the given size with its baseline at size - 2.
				BufferedImage image = new BufferedImage(text.length() * size, size * 3 + 4, BufferedImage.TYPE_INT_ARGB);
				Graphics g = image.getGraphics();
				g.setColor(Color.WHITE);
				g.fillRect(0, 0, image.getWidth(), image.getHeight());
				g.setColor(Color.BLACK);
				g.setFont(new Font(font.getFontName(), Font.PLAIN, size));
				g.drawString(text, 2, size-2);
				g.dispose();
				
				Direction direction = player.getCardinalDirection();
				
				// Light pixels place nothing, so blocks already in the plane between the letters
				// stay as they were.
				for (int x = 0;x<image.getWidth();x++) {
					for (int z = 0;z<image.getHeight();z++) {
						Color c = new Color(image.getRGB(x,z));
						if (c.getRed() < 50) {
							if (direction == Direction.NORTH) {
	    						editSession.setBlock(player.getBlockIn().add(x, size-z, -2).toBlockPoint(), fill);
	    					}else if (direction == Direction.EAST) {
	    						editSession.setBlock(player.getBlockIn().add(2, size-z, x).toBlockPoint(), fill);
	    					}else if (direction == Direction.WEST) {
	    						editSession.setBlock(player.getBlockIn().add(-2, size-z, -x).toBlockPoint(), fill);
	    					}else if (direction == Direction.SOUTH) {
	    						editSession.setBlock(player.getBlockIn().add(-x, size-z, 2).toBlockPoint(), fill);
	    					}
						}
					}
				}
			}

			// Reports how many blocks this edit session changed.
			player.printInfo(Caption.of("fawe.worldedit.visitor.visitor.block", editSession.getBlockChangeCount()));
		}else {
			player.printError(Main.prefix + ChatColor.RED + "Could not find any fonts!");
		}
	}
	
	private int toInt(Boolean b) {
		if (b) return 1;
		return 0;
	}
	
	/**
	 * Renders the letter "A" at 18 points into a 20 by 16 image and turns each pixel into a bold
	 * "[]" pair, gray for ink and black for background, one chat line per pixel row. The result is
	 * a 16-line picture under a "Name:" line for use as hover text.
	 */
	private BaseComponent[] getPreview(String font) {
		BufferedImage image = new BufferedImage(20, 16, BufferedImage.TYPE_INT_ARGB);
		Graphics g = image.getGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setColor(Color.BLACK);
		g.setFont(new Font(fonts.get(font).getFontName(), Font.PLAIN, 18));
		g.drawString("A", 1, 14);
		g.dispose();
		String lore = "";
		for (int z = 0;z<image.getHeight();z++) {
			StringBuilder s = new StringBuilder();
			for (int x = 0;x<image.getWidth();x++) {
				Color c = new Color(image.getRGB(x,z));
				if (c.getRed() < 50) {
					s.append(ChatColor.GRAY + "" + ChatColor.BOLD + "[]");
				}else {
					s.append(ChatColor.BLACK + "" + ChatColor.BOLD + "[]");
				}
			}
			if (z == image.getHeight() - 1) {
				lore = lore + s;
			}else {
				lore = lore + s + "\n";
			}
		}
		
		return new ComponentBuilder("Name: " + ChatColor.GREEN + font + " \n" + lore).create();
	}
	
}
