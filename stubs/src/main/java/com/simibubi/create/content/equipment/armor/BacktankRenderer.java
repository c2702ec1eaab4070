// Stand-in for Create's backtank renderer: the partial models of the cogs and the shaft.
package com.simibubi.create.content.equipment.armor;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.minecraft.world.level.block.state.BlockState;

public class BacktankRenderer {
    private static final PartialModel COGS = new PartialModel("backtank_cogs");
    private static final PartialModel SHAFT = new PartialModel("backtank_shaft");

    public static PartialModel getCogsModel(BlockState state) {
        return COGS;
    }

    public static PartialModel getShaftModel(BlockState state) {
        return SHAFT;
    }
}
