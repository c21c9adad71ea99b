/*
 * Stores the block variants of one material type: a Material returned by getItem, a TypeEnum,
 * twenty-one BlockType slots and a list of lowercase aliases. An entry is filled through the
 * chained setters and addAlias or addAliases, then read back either through a single getter or
 * through getBlockType, which maps a BlockTypeEnum onto thirteen of the slots. The eight non-waxed
 * slots sit beside their primary slots, and each is set on its own. Nothing here checks that any
 * slot is set, so every reader has to accept null.
 */
package com.garnetor.core.object;

import com.garnetor.core.enums.BlockTypeEnum;
import com.garnetor.core.enums.TypeEnum;
import com.sk89q.worldedit.world.block.BlockType;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;

/**
 * Holds the block variants of one material type, with non-waxed counterparts kept in separate
 * fields. Setters return this so an entry can be built in one chained expression. Any variant that
 * is never set stays null.
 */
public class TypeReplace {

    /**
     * Read only through getItem, and fixed at construction since there is no setter.
     */
    Material material;
    /**
     * Fixed at construction and read back through getTypeEnum, whose name differs from the field.
     */
    TypeEnum type;

    //BLOCKTYPES
    BlockType block;
    /**
     * Each non-waxed slot is independent of its primary twin: setBlock(b) leaves
     * getNonWaxedBlock() returning null until setNonWaxedBlock is called as well.
     */
    BlockType nonWaxedBlock;

    BlockType stairs;
    BlockType nonWaxedStairs;

    BlockType slab;
    BlockType nonWaxedSlab;

    BlockType fence;
    /**
     * The field is spelled fencegate, but its accessors are getFenceGate and setFenceGate, so a
     * rename has to keep all three in step.
     */
    BlockType fencegate;
    BlockType wall;
    BlockType pressurePlate;
    BlockType button;
    BlockType trapdoor;
    BlockType nonWaxedTrapdoor;
    BlockType shelf;

    BlockType nonWaxedChain;
    BlockType chain;

    /**
     * Cracked and Chiseled are capitalised, and their setter parameters share those names, so the
     * this. prefix in the setters is what writes the field rather than the parameter.
     */
    BlockType Cracked;
    BlockType nonWaxedCracked;
    BlockType Chiseled;
    BlockType nonWaxedChiseled;
    /**
     * Declared apart from fence but paired with it like the other non-waxed slots.
     */
    BlockType nonWaxedFence;

    List<String> aliases;

    /**
     * Aliases start empty.
     */
    public TypeReplace(TypeEnum type, Material material) {
        this.type = type;
        this.material = material;
        // Each instance gets its own list, so two entries never share aliases.
        aliases = new ArrayList();
    }

    public Material getItem() {
        return material;
    }

    /**
     * Stored lowercased, so anything matched against these aliases must be lowercased too. Returns
     * this for chaining. A null alias throws NullPointerException.
     */
    public TypeReplace addAlias(String alias) {
        aliases.add(alias.toLowerCase());
        // Returning this lets a whole entry be built in one expression, for example new
        // TypeReplace(t, m).addAlias("Oak").setBlock(b), which leaves aliases as ["oak"].
        return this;
    }

    /**
     * Adds each alias in order through addAlias. A call with no arguments adds nothing, and
     * duplicates are kept.
     */
    public TypeReplace addAliases(String ... aliases){
        // Example: addAliases("Oak", "OAK") stores ["oak", "oak"], since each one passes through
        // the lowercasing in addAlias. A null array, as opposed to no arguments, throws
        // NullPointerException here.
        for (String alias : aliases){
            this.addAlias(alias);
        }
        return this;
    }

    /**
     * Only the primary fields are reachable here. The non-waxed variants (block, stairs, slab,
     * fence, trapdoor, chain, cracked, chiseled) can be read only through their own getters.
     * Returns null for an unset field or an enum value not listed, and throws NullPointerException
     * on a null argument.
     */
    public BlockType getBlockType(BlockTypeEnum blockType){
        // Enum constants compare by identity, so at most one branch matches and the order of the
        // tests does not change the result. A new BlockTypeEnum constant needs its own branch, or
        // it falls through to null.
        if (blockType.equals(BlockTypeEnum.BLOCK)){
            return getBlock();
        } else if(blockType.equals(BlockTypeEnum.STAIRS)){
            return getStairs();
        } else if(blockType.equals(BlockTypeEnum.SLAB)){
            return getSlab();
        } else if(blockType.equals(BlockTypeEnum.FENCE)){
            return getFence();
        } else if(blockType.equals(BlockTypeEnum.FENCE_GATE)){
            // FENCE_GATE reads the fencegate field through getFenceGate.
            return getFenceGate();
        } else if(blockType.equals(BlockTypeEnum.WALL)){
            return getWall();
        } else if(blockType.equals(BlockTypeEnum.TRAPDOOR)){
            return getTrapdoor();
        } else if(blockType.equals(BlockTypeEnum.PRESSURE_PLATE)){
            return getPressurePlate();
        } else if(blockType.equals(BlockTypeEnum.BUTTON)){
            return getButton();
        } else if(blockType.equals(BlockTypeEnum.CRACKED)){
            return getCracked();
        } else if(blockType.equals(BlockTypeEnum.CHISELED)){
            return getChiseled();
        } else if(blockType.equals(BlockTypeEnum.SHELF)){
            return getShelf();
        } else if(blockType.equals(BlockTypeEnum.CHAIN)){
            return getChain();
        } else {
            // This returns the same null as an unset slot, so a caller cannot tell an unmapped
            // enum value from a variant that was never set.
            return null;
        }
    }

    public BlockType getCracked() {
        return Cracked;
    }

    /**
     * Each setter overwrites its slot, and passing null puts the slot back to unset.
     */
    public TypeReplace setCracked(BlockType Cracked) {
        this.Cracked = Cracked;
        return this;
    }

    public BlockType getNonWaxedCracked() {
        return nonWaxedCracked;
    }

    public TypeReplace setNonWaxedCracked(BlockType nonWaxedCracked) {
        this.nonWaxedCracked = nonWaxedCracked;
        return this;
    }

    public BlockType getChiseled() {
        return Chiseled;
    }

    public TypeReplace setChiseled(BlockType Chiseled) {
        this.Chiseled = Chiseled;
        return this;
    }

    public BlockType getNonWaxedChiseled() {
        return nonWaxedChiseled;
    }

    public TypeReplace setNonWaxedChiseled(BlockType nonWaxedChiseled) {
        this.nonWaxedChiseled = nonWaxedChiseled;
        return this;
    }

    public BlockType getButton() {
        return button;
    }

    public TypeReplace setButton(BlockType button) {
        this.button = button;
        return this;
    }

    public BlockType getPressurePlate() {
        return pressurePlate;
    }

    public TypeReplace setPressurePlate(BlockType pressurePlate) {
        this.pressurePlate = pressurePlate;
        return this;
    }

    public BlockType getTrapdoor() {
        return trapdoor;
    }

    public TypeReplace setTrapdoor(BlockType trapdoor) {
        this.trapdoor = trapdoor;
        return this;
    }

    public BlockType getNonWaxedTrapdoor() {
        return nonWaxedTrapdoor;
    }

    public TypeReplace setNonWaxedTrapdoor(BlockType nonWaxedTrapdoor) {
        this.nonWaxedTrapdoor = nonWaxedTrapdoor;
        return this;
    }

    public BlockType getWall() {
        return wall;
    }

    public TypeReplace setWall(BlockType wall) {
        this.wall = wall;
        return this;
    }

    public BlockType getBlock() {
        return block;
    }

    public TypeReplace setBlock(BlockType block) {
        this.block = block;
        return this;
    }

    public BlockType getNonWaxedBlock() {
        return nonWaxedBlock;
    }

    public TypeReplace setNonWaxedBlock(BlockType nonWaxedBlock) {
        this.nonWaxedBlock = nonWaxedBlock;
        return this;
    }

    public BlockType getStairs() {
        return stairs;
    }

    public TypeReplace setStairs(BlockType stairs) {
        this.stairs = stairs;
        return this;
    }

    public BlockType getNonWaxedStairs() {
        return nonWaxedStairs;
    }

    public TypeReplace setNonWaxedStairs(BlockType nonWaxedStairs) {
        this.nonWaxedStairs = nonWaxedStairs;
        return this;
    }

    public BlockType getSlab() {
        return slab;
    }

    public TypeReplace setSlab(BlockType slab) {
        this.slab = slab;
        return this;
    }

    public BlockType getNonWaxedSlab() {
        return nonWaxedSlab;
    }

    public TypeReplace setNonWaxedSlab(BlockType nonWaxedSlab) {
        this.nonWaxedSlab = nonWaxedSlab;
        return this;
    }

    public BlockType getFence() {
        return fence;
    }

    public TypeReplace setFence(BlockType fence) {
        this.fence = fence;
        return this;
    }

    public BlockType getNonWaxedFence() {
        return nonWaxedFence;
    }

    public TypeReplace setNonWaxedFence(BlockType nonWaxedFence) {
        this.nonWaxedFence = nonWaxedFence;
        return this;
    }

    public BlockType getFenceGate() {
        return fencegate;
    }

    public TypeReplace setFenceGate(BlockType fenceGate) {
        this.fencegate = fenceGate;
        return this;
    }

    /**
     * The chain getters and setters are not grouped pairwise, but each reads or writes only its
     * own field.
     */
    public BlockType getNonWaxedChain() {
        return nonWaxedChain;
    }

    public BlockType getChain() {
        return chain;
    }

    public TypeReplace setNonWaxedChain(BlockType nonWaxedChain) {
        this.nonWaxedChain = nonWaxedChain;
        return this;
    }

    public TypeReplace setChain(BlockType chain) {
        this.chain = chain;
        return this;
    }

    public TypeEnum getTypeEnum() {
        return type;
    }

    /**
     * Returns the internal list itself, so changes made by the caller alter this object's aliases.
     */
    public List<String> getAliases() {
        return aliases;
    }

    public BlockType getShelf() {
        return shelf;
    }
    /**
     * Shelf is reachable through getBlockType with SHELF, and it has no non-waxed twin.
     */
    public TypeReplace setShelf(BlockType shelf) {
        this.shelf = shelf;
        return this;
    }
}
