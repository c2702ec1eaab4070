package com.sytavex.epicfightcurioscompat;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.MathUtils;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

/**
 * Transforms the active pose stack into a posed joint's model space so
 * accessories stay anchored to that joint.
 */
final class ShoulderModelSpace {
    /**
     * Lift applied along the posed joint's local +Y to move render origins up to
     * the shoulder anchor.
     */
    static final float SHOULDER_LIFT = 0.4F;

    private ShoulderModelSpace() {
    }

    /**
     * Plain attach with no straightening. On true the caller owns one pushed pose and must pop it;
     * on false nothing is pushed.
     */
    static boolean attach(Armature armature, OpenMatrix4f[] poses, PoseStack poseStack, String jointName,
                          boolean liftToShoulder) {
        return attach(armature, poses, poseStack, jointName, liftToShoulder, null);
    }

    /**
     * Like {@link #attach} but, when {@code pitchParent} is given, strips only the
     * joint's pitch relative to that parent, keeping the rest of its rotation.
     */
    static boolean attachPitchLocked(Armature armature, OpenMatrix4f[] poses, PoseStack poseStack, String jointName,
                                     boolean liftToShoulder, String pitchParent) {
        if (armature == null || poses == null || jointName == null) {
            return false;
        }

        Joint joint = armature.searchJointByName(jointName);
        if (joint == null || joint.getId() < 0 || joint.getId() >= poses.length) {
            return false;
        }

        // The push happens only after every check has passed, so a false return never leaves the
        // stack unbalanced.
        poseStack.m_85836_();
        MathUtils.mulStack(poseStack, poses[joint.getId()]);
        if (pitchParent != null) {
            dropLocalPitch(armature, poses, jointName, pitchParent, poseStack);
        }
        // The lift comes after any pitch removal, so it follows the adjusted +Y axis.
        if (liftToShoulder) {
            poseStack.m_85837_(0.0D, SHOULDER_LIFT, 0.0D);
        }
        // X and Y are flipped after the lift, so the lift uses the joint's own +Y rather than the
        // flipped axis.
        poseStack.m_85841_(-1F, -1F, 1F);
        return true;
    }

    /**
     * Same push/pop contract as the plain attach. straightenTo names the parent whose relative
     * rotation is removed.
     */
    static boolean attach(Armature armature, OpenMatrix4f[] poses, PoseStack poseStack, String jointName,
                          boolean liftToShoulder, String straightenTo) {
        if (armature == null || poses == null || jointName == null) {
            return false;
        }

        Joint joint = armature.searchJointByName(jointName);
        if (joint == null || joint.getId() < 0 || joint.getId() >= poses.length) {
            return false;
        }

        poseStack.m_85836_();
        MathUtils.mulStack(poseStack, poses[joint.getId()]);
        // Optionally strip the joint's rotation relative to the given parent.
        if (straightenTo != null) {
            dropLocalRotation(armature, poses, jointName, straightenTo, poseStack);
        }
        if (liftToShoulder) {
            poseStack.m_85837_(0.0D, SHOULDER_LIFT, 0.0D);
        }
        poseStack.m_85841_(-1F, -1F, 1F);
        return true;
    }

    /**
     * Cancels the joint's local rotation relative to its parent on the current
     * pose stack. Leaves the stack untouched if any joint is missing or out of
     * range, or if the inverse rotation would also shift the position.
     */
    static void dropLocalRotation(Armature armature, OpenMatrix4f[] poses, String jointName, String parentName,
                                  PoseStack poseStack) {
        if (armature == null || poses == null || jointName == null || parentName == null) {
            return;
        }
        Joint joint = armature.searchJointByName(jointName);
        Joint parent = armature.searchJointByName(parentName);
        if (joint == null || parent == null) {
            return;
        }
        int jid = joint.getId();
        int pid = parent.getId();
        if (jid < 0 || pid < 0 || jid >= poses.length || pid >= poses.length) {
            return;
        }

        // Joint transform in the parent's space: inverse(parent) × joint.
        OpenMatrix4f localTransform = OpenMatrix4f.mul(
                OpenMatrix4f.invert(poses[pid], null), poses[jid], null);
        OpenMatrix4f translation = OpenMatrix4f.createTranslation(
                localTransform.m30, localTransform.m31, localTransform.m32);
        // Inverting the local transform and re-adding its translation should leave a pure
        // rotation. The check below rejects results whose translation is not near zero.
        OpenMatrix4f inverseRotation = OpenMatrix4f.mul(
                OpenMatrix4f.invert(localTransform, null), translation, null);
        float rx = inverseRotation.m30;
        float ry = inverseRotation.m31;
        float rz = inverseRotation.m32;
        // 0.0004 is 0.02 squared, so any leftover shift longer than 0.02 units skips the
        // correction.
        if (rx * rx + ry * ry + rz * rz > 0.0004F) {
            return;
        }
        MathUtils.mulStack(poseStack, inverseRotation);
    }

    /**
     * Like {@link #dropLocalRotation} but cancels only the X (pitch) component of
     * the joint's rotation relative to its parent.
     */
    static void dropLocalPitch(Armature armature, OpenMatrix4f[] poses, String jointName, String parentName,
                               PoseStack poseStack) {
        if (armature == null || poses == null || jointName == null || parentName == null) {
            return;
        }
        Joint joint = armature.searchJointByName(jointName);
        Joint parent = armature.searchJointByName(parentName);
        if (joint == null || parent == null) {
            return;
        }
        int jid = joint.getId();
        int pid = parent.getId();
        if (jid < 0 || pid < 0 || jid >= poses.length || pid >= poses.length) {
            return;
        }

        OpenMatrix4f localTransform = OpenMatrix4f.mul(
                OpenMatrix4f.invert(poses[pid], null), poses[jid], null);
        OpenMatrix4f translation = OpenMatrix4f.createTranslation(
                localTransform.m30, localTransform.m31, localTransform.m32);
        // Takes the translation out first, leaving only the joint's rotation relative to its
        // parent.
        OpenMatrix4f rotation = OpenMatrix4f.mul(
                OpenMatrix4f.invert(translation, null), localTransform, null);
        float rx = rotation.m30;
        float ry = rotation.m31;
        float rz = rotation.m32;
        // Same 0.02-unit tolerance as dropLocalRotation.
        if (rx * rx + ry * ry + rz * rz > 0.0004F) {
            return;
        }

        // Euler (XYZ) of the off-parent rotation: x = pitch.
        Matrix3f basis = new Matrix3f(
                rotation.m00, rotation.m01, rotation.m02,
                rotation.m10, rotation.m11, rotation.m12,
                rotation.m20, rotation.m21, rotation.m22);
        Vector3f euler = new Quaternionf().setFromUnnormalized(basis)
                .getEulerAnglesXYZ(new Vector3f());
        // Below 0.01 rad (about 0.57°) the pitch is treated as zero.
        if (Math.abs(euler.x) < 0.01F) {
            return; // no pitch to drop
        }
        // Only the X rotation is undone; yaw and roll relative to the parent are kept. XYZ puts
        // the pitch first, so it comes off in the parent's frame: inverse(R) × inverse(X) × R.
        OpenMatrix4f inverseLean = OpenMatrix4f.mul(OpenMatrix4f.invert(rotation, null), OpenMatrix4f.mul(OpenMatrix4f.invert(
                OpenMatrix4f.fromQuaternion(new Quaternionf().rotationX(euler.x)), null), rotation, null), null);
        MathUtils.mulStack(poseStack, inverseLean);
    }
}
