/*
 * Holds, for one color, an item Material and one WorldEdit BlockType per colored block family,
 * along with lowercase name aliases. The constructor sets only the color and item. Each block type
 * is filled later through its setter. getBlockType maps a ColorBlockTypeEnum value to the matching
 * field, so callers can fetch the block of one family for this color without knowing the field
 * names. Aliases gathered through addAlias are exposed through getAliases.
 */
package com.garnetor.core.object;

import com.garnetor.core.enums.ColorBlockTypeEnum;
import com.garnetor.core.enums.ColorEnum;
import com.sk89q.worldedit.world.block.BlockType;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;

public class ColorReplace {

    /**
     * The constructor fills only these two fields. Every BlockType field below stays null until
     * its setter is called, and getBlockType passes that null on.
     */
    Material material;
    ColorEnum color;

    //BLOCKTYPES
    BlockType wool;
    BlockType terracotta;
    BlockType carpet;
    BlockType stainedGlass;
    BlockType stainedGlassPane;
    BlockType shulker;
    BlockType glazedTerracotta;
    BlockType concrete;
    BlockType concretePowder;
    BlockType bed;
    BlockType wallBanner;
    BlockType banner;
    BlockType candle;

    /**
     * Entries are always lowercase because addAlias lowers them. getAliases returns this same
     * list, so a caller that changes it changes this object.
     */
    List<String> aliases;

    public ColorReplace(ColorEnum color, Material material) {
        this.color = color;
        this.material = material;
        aliases = new ArrayList();
    }

    public Material getItem() {
        return material;
    }

    public void addAlias(String alias) {
        // Because the alias is stored lowercased, lookups must compare against a lowercased name.
        // A null alias throws NullPointerException before anything is added.
        aliases.add(alias.toLowerCase());
    }

    /**
     * Calls equals on the argument, so a null colorBlockType throws NullPointerException. For
     * example, CARPET returns getCarpet(), which is still null if setCarpet was never called.
     */
    public BlockType getBlockType(ColorBlockTypeEnum colorBlockType){
        if (colorBlockType.equals(ColorBlockTypeEnum.WOOL)){
            return getWool();
        } else if(colorBlockType.equals(ColorBlockTypeEnum.TERRACOTTA)){
            return getTerracotta();
        } else if(colorBlockType.equals(ColorBlockTypeEnum.CARPET)){
            return getCarpet();
        } else if(colorBlockType.equals(ColorBlockTypeEnum.STAINED_GLASS)){
            return getStainedGlass();
        } else if(colorBlockType.equals(ColorBlockTypeEnum.STAINED_GLASS_PANE)){
            return getStainedGlassPane();
        } else if(colorBlockType.equals(ColorBlockTypeEnum.SHULKER)){
            return getShulker();
        } else if(colorBlockType.equals(ColorBlockTypeEnum.GLAZED_TERRACOTTA)){
            return getGlazedTerracotta();
        } else if(colorBlockType.equals(ColorBlockTypeEnum.CONCRETE)){
            return getConcrete();
        } else if(colorBlockType.equals(ColorBlockTypeEnum.CONCRETE_POWDER)){
            return getConcretePowder();
        } else if(colorBlockType.equals(ColorBlockTypeEnum.BED)){
            return getBed();
        } else if(colorBlockType.equals(ColorBlockTypeEnum.WALL_BANNER)){
            return getWallBanner();
        }else if(colorBlockType.equals(ColorBlockTypeEnum.BANNER)){
            return getBanner();
        }else if(colorBlockType.equals(ColorBlockTypeEnum.CANDLE)){
            return getCandle();
        } else {
            // Reached for any ColorBlockTypeEnum constant not listed above, so callers must handle
            // null both here and for unset families.
            return null;
        }
    }

    public BlockType getWool() {
        return wool;
    }

    public void setWool(BlockType wool) {
        this.wool = wool;
    }

    public BlockType getTerracotta() {
        return terracotta;
    }

    public void setTerracotta(BlockType terracotta) {
        this.terracotta = terracotta;
    }

    public BlockType getCarpet() {
        return carpet;
    }

    public void setCarpet(BlockType carpet) {
        this.carpet = carpet;
    }

    public BlockType getStainedGlass() {
        return stainedGlass;
    }

    public void setStainedGlass(BlockType stainedGlass) {
        this.stainedGlass = stainedGlass;
    }

    public BlockType getStainedGlassPane() {
        return stainedGlassPane;
    }

    public void setStainedGlassPane(BlockType stainedGlassPane) {
        this.stainedGlassPane = stainedGlassPane;
    }

    public BlockType getShulker() {
        return shulker;
    }

    public void setShulker(BlockType shulker) {
        this.shulker = shulker;
    }

    public BlockType getGlazedTerracotta() {
        return glazedTerracotta;
    }

    public void setGlazedTerracotta(BlockType glazedTerracotta) {
        this.glazedTerracotta = glazedTerracotta;
    }

    public BlockType getConcrete() {
        return concrete;
    }

    public void setConcrete(BlockType concrete) {
        this.concrete = concrete;
    }

    public BlockType getConcretePowder() {
        return concretePowder;
    }

    public void setConcretePowder(BlockType concretePowder) {
        this.concretePowder = concretePowder;
    }

    public BlockType getBed() {
        return bed;
    }

    public void setBed(BlockType bed) {
        this.bed = bed;
    }

    public BlockType getWallBanner() {
        return wallBanner;
    }

    public void setWallBanner(BlockType wallBanner) {
        this.wallBanner = wallBanner;
    }

    public BlockType getBanner() {
        return banner;
    }

    public void setBanner(BlockType banner) {
        this.banner = banner;
    }

    public BlockType getCandle() {
        return candle;
    }

    public void setCandle(BlockType candle) {
        this.candle = candle;
    }

    public ColorEnum getColor() {
        return color;
    }

    public List<String> getAliases() {
        return aliases;
    }
}
