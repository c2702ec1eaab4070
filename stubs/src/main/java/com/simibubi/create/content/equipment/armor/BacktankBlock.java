// Stand-in for Create's backtank block: its facing property.
package com.simibubi.create.content.equipment.armor;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class BacktankBlock extends Block {
    public static final Property<Direction> HORIZONTAL_FACING = new Property<>("facing");
}
