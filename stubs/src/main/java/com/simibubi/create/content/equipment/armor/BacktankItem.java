// Stand-in for Create's backtank item: worn in the chest slot, placed as its block.
package com.simibubi.create.content.equipment.armor;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public class BacktankItem extends Item {
    public static final EquipmentSlot SLOT = EquipmentSlot.CHEST;

    private final Block block;

    public BacktankItem(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }
}
