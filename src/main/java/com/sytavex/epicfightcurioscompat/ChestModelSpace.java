package com.sytavex.epicfightcurioscompat;

import com.mojang.blaze3d.vertex.PoseStack;

import yesman.epicfight.api.utils.math.MathUtils;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

/**
 * Moves the pose stack into the posed chest joint's space, as {@link ShoulderModelSpace#attach}
 * does for "Chest" with the lift. The caller pushes before and pops after.
 */
final class ChestModelSpace {
    private ChestModelSpace() {
    }

    static void apply(PoseStack poseStack, OpenMatrix4f chestPose) {
        MathUtils.mulStack(poseStack, chestPose);
        // The lift comes before the flip, so it moves along the joint's own +Y.
        poseStack.m_85837_(0.0D, ShoulderModelSpace.SHOULDER_LIFT, 0.0D);
        poseStack.m_85841_(-1F, -1F, 1F);
    }
}
