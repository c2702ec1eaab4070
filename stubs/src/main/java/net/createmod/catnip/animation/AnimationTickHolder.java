// Stand-in for Catnip's AnimationTickHolder: render time in ticks from the level's game time.
package net.createmod.catnip.animation;

import net.minecraft.world.level.LevelAccessor;

public final class AnimationTickHolder {
    private AnimationTickHolder() {
    }

    public static float getRenderTime(LevelAccessor level) {
        return level == null ? 0.0F : level.m_46467_();
    }
}
