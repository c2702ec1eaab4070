// Stand-in for Minecraft's Block.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    /** defaultBlockState */
    public BlockState m_49966_() {
        // A new state per call; Minecraft returns one stored state.
        return new BlockState(this, Map.of());
    }
}
