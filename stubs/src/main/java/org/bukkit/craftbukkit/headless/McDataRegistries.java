// Part of the host stand-in (after notes/headless-fawe): WorldEdit's registries with every block id and state and
// every item id of minecraft-data pc/1.21.11 (the stubs jar's mcdata/*.json). Materials come from FAWE's bundled data;
// for blocks newer than that data (1.21.4) a material is derived from minecraft-data.
package org.bukkit.craftbukkit.headless;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sk89q.worldedit.registry.state.BooleanProperty;
import com.sk89q.worldedit.registry.state.DirectionalProperty;
import com.sk89q.worldedit.registry.state.EnumProperty;
import com.sk89q.worldedit.registry.state.IntegerProperty;
import com.sk89q.worldedit.registry.state.Property;
import com.sk89q.worldedit.util.Direction;
import com.sk89q.worldedit.world.block.BlockType;
import com.sk89q.worldedit.world.block.BlockTypes;
import com.sk89q.worldedit.world.registry.BlockCategoryRegistry;
import com.sk89q.worldedit.world.registry.BlockMaterial;
import com.sk89q.worldedit.world.registry.BlockRegistry;
import com.sk89q.worldedit.world.registry.BundledBlockData;
import com.sk89q.worldedit.world.registry.BundledBlockRegistry;
import com.sk89q.worldedit.world.registry.BundledItemRegistry;
import com.sk89q.worldedit.world.registry.BundledRegistries;
import com.sk89q.worldedit.world.registry.ItemRegistry;
import com.sk89q.worldedit.world.registry.PassthroughBlockMaterial;

public final class McDataRegistries extends BundledRegistries {
    private static final Set<String> DIRECTIONS = Set.of("north", "south", "east", "west", "up", "down");
    private static final Set<String> AIR = Set.of("minecraft:air", "minecraft:cave_air", "minecraft:void_air");

    private record Spec(String name, String type, List<String> values) {
    }

    private record Mat(float hardness, float resistance, boolean cube, boolean transparent, int light, int filter,
            boolean tool) {
    }

    private final Map<String, List<Spec>> specs = new HashMap<>();
    private final Map<String, Mat> mats = new HashMap<>();
    private final Map<String, Map<String, Property<?>>> props = new ConcurrentHashMap<>();
    /** Every block's default state ("minecraft:id[prop=value,...]"), which BlockTypesCache reads as the id list. */
    private final List<String> defaults = new ArrayList<>();
    private final List<String> itemIds = new ArrayList<>();
    private final BlockRegistry blocks = new Blocks();
    private final ItemRegistry items = new BundledItemRegistry() {
        @Override
        public Collection<String> values() {
            return itemIds;
        }
    };

    public McDataRegistries() {
        for (JsonElement e : read("/mcdata/blocks.json")) {
            addBlock(e.getAsJsonObject());
        }
        for (JsonElement e : read("/mcdata/items.json")) {
            itemIds.add("minecraft:" + e.getAsJsonObject().get("name").getAsString());
        }
    }

    private static JsonArray read(String resource) {
        try (InputStream in = McDataRegistries.class.getResourceAsStream(resource);
             Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonArray();
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("cannot read " + resource + " (built into the stubs jar)", e);
        }
    }

    private void addBlock(JsonObject b) {
        String id = "minecraft:" + b.get("name").getAsString();
        List<Spec> list = new ArrayList<>();
        for (JsonElement se : b.has("states") ? b.getAsJsonArray("states") : new JsonArray()) {
            JsonObject s = se.getAsJsonObject();
            List<String> values = new ArrayList<>();
            if (s.get("type").getAsString().equals("bool")) {
                values.add("true");
                values.add("false");
            } else {
                s.getAsJsonArray("values").forEach(v -> values.add(v.getAsString()));
            }
            list.add(new Spec(s.get("name").getAsString(), s.get("type").getAsString(), values));
        }
        specs.put(id, list);
        // A null hardness becomes -1, the value the game gives unbreakable blocks such as bedrock.
        mats.put(id, new Mat(b.get("hardness").isJsonNull() ? -1 : b.get("hardness").getAsFloat(),
                b.get("resistance").getAsFloat(), "block".equals(b.get("boundingBox").getAsString()),
                b.get("transparent").getAsBoolean(), b.get("emitLight").getAsInt(), b.get("filterLight").getAsInt(),
                b.has("harvestTools")));
        // the default state's index among the block's states; the last property varies fastest
        int index = b.get("defaultState").getAsInt() - b.get("minStateId").getAsInt();
        String[] chosen = new String[list.size()];
        for (int i = list.size() - 1; i >= 0; i--) {
            List<String> v = list.get(i).values();
            chosen[i] = v.get(index % v.size());
            index /= v.size();
        }
        StringBuilder state = new StringBuilder(id);
        for (int i = 0; i < chosen.length; i++) {
            state.append(i == 0 ? '[' : ',').append(list.get(i).name()).append('=').append(chosen[i]);
        }
        defaults.add(chosen.length == 0 ? id : state.append(']').toString());
    }

    @Override
    public BlockRegistry getBlockRegistry() {
        return blocks;
    }

    @Override
    public ItemRegistry getItemRegistry() {
        return items;
    }

    /**
     * Block tags: minecraft-data has none. The two the plug-in reads hold, in the game, exactly the blocks whose id
     * ends in "_stairs" (#minecraft:stairs) or "_wall" (#minecraft:walls); any other tag is empty here.
     */
    @Override
    public BlockCategoryRegistry getBlockCategoryRegistry() {
        return name -> {
            String suffix = switch (name) {
                case "minecraft:stairs" -> "_stairs";
                case "minecraft:walls" -> "_wall";
                default -> null;
            };
            Set<BlockType> members = new HashSet<>();
            if (suffix != null) {
                specs.keySet().stream().filter(id -> id.endsWith(suffix)).map(BlockTypes::get).forEach(members::add);
            }
            return members;
        };
    }

    /**
     * Made on first use: a property's constructor reads BlockTypesCache.BIT_OFFSET, so properties may only be made
     * while BlockTypesCache is being set up (it asks for them) or after.
     */
    private Map<String, Property<?>> properties(String id) {
        return props.computeIfAbsent(id, k -> {
            Map<String, Property<?>> map = new LinkedHashMap<>();
            for (Spec s : specs.getOrDefault(k, List.of())) {
                map.put(s.name(), switch (s.type()) {
                    case "bool" -> new BooleanProperty(s.name(), List.of(true, false));
                    case "int" -> new IntegerProperty(s.name(), s.values().stream().map(Integer::valueOf).toList());
                    default -> DIRECTIONS.containsAll(s.values())
                            ? new DirectionalProperty(s.name(), s.values().stream()
                                    .map(v -> Direction.valueOf(v.toUpperCase(Locale.ROOT))).toList())
                            : new EnumProperty(s.name(), s.values());
                });
            }
            return map;
        });
    }

    /** A material for a block FAWE's bundled data lacks. */
    private static BlockMaterial derived(String id, Mat m) {
        boolean container = id.endsWith("_shelf") || id.endsWith("_chest") || id.endsWith("_golem_statue")
                || id.endsWith("test_block") || id.endsWith("test_instance_block");
        return new PassthroughBlockMaterial(null) {
            @Override public boolean isAir() { return AIR.contains(id); }
            @Override public boolean isFullCube() { return m.cube() && !m.transparent(); }
            @Override public boolean isOpaque() { return !m.transparent(); }
            @Override public boolean isSolid() { return m.cube(); }
            @Override public boolean isMovementBlocker() { return m.cube(); }
            // Random ticking and burning are false for every derived block, whatever the block
            // does in the game. The other answers come only from minecraft-data's hardness,
            // resistance, bounding box, transparency, light and harvest-tool fields, and the
            // container and tile flags come only from the id endings above.
            @Override public boolean isTicksRandomly() { return false; }
            @Override public boolean isBurnable() { return false; }
            @Override public boolean isToolRequired() { return m.tool(); }
            @Override public boolean isTranslucent() { return m.transparent(); }
            @Override public float getHardness() { return m.hardness(); }
            @Override public float getResistance() { return m.resistance(); }
            @Override public int getLightValue() { return m.light(); }
            @Override public int getLightOpacity() { return m.filter(); }
            @Override public boolean hasContainer() { return container; }
            @Override public boolean isTile() { return container; }
        };
    }

    private final class Blocks extends BundledBlockRegistry {
        @Override
        public Collection<String> values() {
            return defaults;
        }

        @Override
        public BlockMaterial getMaterial(BlockType type) {
            Mat m = mats.get(type.id());
            if (m != null && BundledBlockData.getInstance().findById(type.id()) == null) {
                return derived(type.id(), m);
            }
            BlockMaterial bundled = super.getMaterial(type);
            // the bundled data has no air flag
            return AIR.contains(type.id()) ? new PassthroughBlockMaterial(bundled) {
                @Override
                public boolean isAir() {
                    return true;
                }
            } : bundled;
        }

        @Override
        public Map<String, ? extends Property<?>> getProperties(BlockType type) {
            return properties(type.id());
        }

        @Override
        public Map<String, ? extends List<Property<?>>> getAllProperties() {
            Map<String, List<Property<?>>> all = new HashMap<>();
            specs.keySet().forEach(id -> properties(id).forEach((k, p) ->
                    all.computeIfAbsent(k, x -> new ArrayList<>()).add(p)));
            return all;
        }
    }
}
