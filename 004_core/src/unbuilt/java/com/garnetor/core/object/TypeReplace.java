/*
 * Holds one replaceable material type: its TypeEnum, the Material used as its menu icon,
 * lower-cased aliases, and the WorldEdit block type for each shape variant. Copper-style variants
 * also keep a non-waxed counterpart. getBlockType maps a BlockTypeEnum shape to the matching
 * default field. The menus read the type enum, the icon and the first alias.
 */
package com.garnetor.core.object;

import com.garnetor.core.enums.BlockTypeEnum;
import com.garnetor.core.enums.TypeEnum;
import com.sk89q.worldedit.world.block.BlockType;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;

public class TypeReplace {

	TypeEnum type;
	Material material;

	/**
	 * Shape fields stay null until their setters are called, and a type may leave any of them
	 * unset.
	 */
	BlockType block;
	BlockType nonWaxedBlock;
	BlockType stairs;
	BlockType nonWaxedStairs;
	BlockType slab;
	BlockType nonWaxedSlab;
	BlockType fence;
	BlockType fencegate;
	BlockType wall;
	BlockType pressurePlate;
	BlockType button;
	BlockType trapdoor;
	BlockType nonWaxedTrapdoor;
	BlockType Cracked;
	BlockType nonWaxedCracked;
	BlockType Chiseled;
	BlockType nonWaxedChiseled;

	/**
	 * The order of aliases matters, because the menus use the first one as the display name and
	 * the command argument.
	 */
	List<String> aliases;

	/**
	 * The alias list starts empty, so at least one addAlias call is needed before the type is
	 * shown in a menu.
	 */
	public TypeReplace(TypeEnum type, Material item){
		this.type = type;
		this.material = item;
		aliases = new ArrayList<String>();
	}

	public Material getItem()
	{
		return material;
	}

	public void addAlias(String s)
	{
		// Aliases are stored lower-cased, so lookups against them are case-insensitive only if the
		// caller also lower-cases.
		aliases.add(s.toLowerCase());
	}

	/**
	 * Returns only the default (waxed or plain) variant; the non-waxed fields are reached only
	 * through their own getters. It returns null for an unset shape or for any enum value not
	 * listed.
	 */
	public BlockType getBlockType(BlockTypeEnum en)
	{
		if( en.equals(BlockTypeEnum.BLOCK) ) return getBlock();
		if( en.equals(BlockTypeEnum.STAIRS) ) return getStairs();
		if( en.equals(BlockTypeEnum.SLAB) ) return getSlab();
		if( en.equals(BlockTypeEnum.FENCE) ) return getFence();
		if( en.equals(BlockTypeEnum.FENCE_GATE) ) return getFenceGate();
		if( en.equals(BlockTypeEnum.WALL) ) return getWall();
		if( en.equals(BlockTypeEnum.TRAPDOOR) ) return getTrapdoor();
		if( en.equals(BlockTypeEnum.PRESSURE_PLATE) ) return getPressurePlate();
		if( en.equals(BlockTypeEnum.BUTTON) ) return getButton();
		if( en.equals(BlockTypeEnum.CRACKED) ) return getCracked();
		if( en.equals(BlockTypeEnum.CHISELED) ) return getChiseled();

		return null;
	}

	public BlockType getCracked() {
		return Cracked;
	}

	public void setCracked(BlockType cracked) {
		Cracked = cracked;
	}

	public BlockType getNonWaxedCracked() {
		return nonWaxedCracked;
	}

	public void setNonWaxedCracked(BlockType nonWaxedCracked) {
		this.nonWaxedCracked = nonWaxedCracked;
	}

	public BlockType getChiseled() {
		return Chiseled;
	}

	public void setChiseled(BlockType chiseled) {
		Chiseled = chiseled;
	}

	public BlockType getNonWaxedChiseled() {
		return nonWaxedChiseled;
	}

	public void setNonWaxedChiseled(BlockType nonWaxedChiseled) {
		this.nonWaxedChiseled = nonWaxedChiseled;
	}

	public BlockType getButton() {
		return button;
	}

	public void setButton(BlockType button) {
		this.button = button;
	}

	public BlockType getPressurePlate() {
		return pressurePlate;
	}

	public void setPressurePlate(BlockType pressurePlate) {
		this.pressurePlate = pressurePlate;
	}

	public BlockType getTrapdoor() {
		return trapdoor;
	}

	public void setTrapdoor(BlockType trapdoor) {
		this.trapdoor = trapdoor;
	}

	public BlockType getNonWaxedTrapdoor() {
		return nonWaxedTrapdoor;
	}

	public void setNonWaxedTrapdoor(BlockType nonWaxedTrapdoor) {
		this.nonWaxedTrapdoor = nonWaxedTrapdoor;
	}

	public BlockType getWall() {
		return wall;
	}
	public void setWall(BlockType bt) {
		wall = bt;
	}

	public BlockType getBlock() {
		return block;
	}
	public void setBlock(BlockType bt) {
		block = bt;
	}

	public BlockType getNonWaxedBlock() {
		return nonWaxedBlock;
	}
	public void setNonWaxedBlock(BlockType bt) {
		nonWaxedBlock = bt;
	}

	public BlockType getStairs() {
		return stairs;
	}
	public void setStairs(BlockType bt) {
		stairs = bt;
	}

	public BlockType getNonWaxedStairs() {
		return nonWaxedStairs;
	}
	public void setNonWaxedStairs(BlockType bt) {
		nonWaxedStairs = bt;
	}

	public BlockType getSlab() {
		return slab;
	}
	public void setSlab(BlockType bt) {
		slab = bt;
	}

	public BlockType getNonWaxedSlab() {
		return nonWaxedSlab;
	}
	public void setNonWaxedSlab(BlockType bt) {
		nonWaxedSlab = bt;
	}

	public BlockType getFence() {
		return fence;
	}
	public void setFence(BlockType bt) {
		fence = bt;
	}

	public BlockType getFenceGate() {
		return fencegate;
	}
	public void setFenceGate(BlockType bt) {
		fencegate = bt;
	}
	
	public TypeEnum getTypeEnum()
	{
		return type;
	}

	/**
	 * Returns the live list, so changes made by callers change this type's aliases.
	 */
	public List<String> getAliases() {
		return aliases;
	}


}
