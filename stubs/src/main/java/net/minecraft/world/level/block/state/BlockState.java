// Stand-in for Minecraft's BlockState: a block and its property values.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Object> values;

    public BlockState(Block block, Map<Property<?>, Object> values) {
        this.block = block;
        this.values = values;
    }

    /** setValue */
    public <T, V extends T> BlockState m_61124_(Property<T> property, V value) {
        // Any property is accepted here; Minecraft throws IllegalArgumentException for a property
        // the block lacks.
        Map<Property<?>, Object> next = new HashMap<>(values);
        next.put(property, value);
        return new BlockState(block, next);
    }
}
