// Stand-in for Catnip's CachedBuffers: a fresh buffer for a block state or a partial model.
package net.createmod.catnip.render;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.minecraft.world.level.block.state.BlockState;

public final class CachedBuffers {
    private CachedBuffers() {
    }

    public static SuperByteBuffer block(BlockState state) {
        return new SuperByteBuffer();
    }

    public static SuperByteBuffer partial(PartialModel model, BlockState state) {
        return new SuperByteBuffer();
    }
}
