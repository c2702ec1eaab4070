/*
 * Unit checks on the pose helpers the drawing paths use: AccessoryPoseMath compose and decompose,
 * the per-slot joint names from AccessoryBoneBinding, ShoulderModelSpace.attach and dropLocalPitch
 * on small hand-built armatures, and a SlotRule applied while the player rides. Each expected
 * point is derived by hand from translations and rotations so each assert checks one rule of the
 * math.
 */
package com.sytavex.epicfightcurioscompat;

import static com.sytavex.epicfightcurioscompat.Draws.assertNear;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.sytavex.epicfightcurioscompat.example.Host;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

/** The pose math and joint rules the drawing paths rest on. */
class PoseRulesTest {
    @Test
    void composeAndDecomposeRoundTripAndADegenerateScaleDropsRotation() {
        // decompose fills this array with nine floats, in the order compose takes them.
        float[] pose = new float[AccessoryPoseMath.POSE_SIZE];
        // With nonzero, unequal scales, the round trip must return all nine inputs within 1e-4.
        AccessoryPoseMath.decompose(AccessoryPoseMath.compose(2F, 24F, -3F, 0.3F, -0.4F, 0.5F, 1F, 2F, 0.5F,
                new Matrix4f()), pose);
        assertArrayEquals(new float[] { 2F, 24F, -3F, 0.3F, -0.4F, 0.5F, 1F, 2F, 0.5F }, pose, 1.0E-4F);

        // A zero scale leaves rotation unrecoverable: decompose reports zero rotation and keeps
        // translation and scale.
        AccessoryPoseMath.decompose(AccessoryPoseMath.compose(1F, 2F, 3F, 0.3F, 0.4F, 0.5F, 0F, 1F, 1F,
                new Matrix4f()), pose);
        assertArrayEquals(new float[] { 1F, 2F, 3F, 0F, 0F, 0F, 0F, 1F, 1F }, pose, 1.0E-4F);
    }

    private static void assertBinding(String slot, String... joints) {
        // The six fields are read in a fixed order: base, body, right and left arm, right and left
        // leg.
        AccessoryBoneBinding binding = AccessoryBoneBinding.forSlot(slot);
        assertArrayEquals(joints, new String[] { binding.base, binding.body, binding.rightArm, binding.leftArm,
                binding.rightLeg, binding.leftLeg }, slot);
    }

    @Test
    void eachSlotBindsItsBones() {
        // Each slot changes only its own joints: head rebases on Head, belt moves base and body to
        // Torso, gloves moves the arms to the hands, boots moves the legs to the Leg joints.
        assertBinding("head", "Head", "Chest", "Arm_R", "Arm_L", "Thigh_R", "Thigh_L");
        assertBinding("belt", "Torso", "Torso", "Arm_R", "Arm_L", "Thigh_R", "Thigh_L");
        assertBinding("gloves", "Chest", "Chest", "Hand_R", "Hand_L", "Thigh_R", "Thigh_L");
        assertBinding("boots", "Chest", "Chest", "Arm_R", "Arm_L", "Leg_R", "Leg_L");
        // An upper-case HAT and a null slot both get the default Chest binding.
        assertBinding("HAT", "Chest", "Chest", "Arm_R", "Arm_L", "Thigh_R", "Thigh_L");
        assertBinding(null, "Chest", "Chest", "Arm_R", "Arm_L", "Thigh_R", "Thigh_L");
    }

    @Test
    void attachRefusesWithoutAUsableJointAndPushesNothing() {
        // Root has id 0, while Chest is given id 5.
        Armature armature = new Armature(new Joint("Root", 0, new OpenMatrix4f()), new Joint("Chest", 5, new OpenMatrix4f()));
        OpenMatrix4f[] poses = armature.getPoseMatrices();
        PoseStack poseStack = new PoseStack();
        // Three refusals: no armature, a joint name the armature lacks, and Chest with its id 5.
        assertFalse(ShoulderModelSpace.attach(null, poses, poseStack, "Root", true));
        assertFalse(ShoulderModelSpace.attach(armature, poses, poseStack, "Head", true));
        assertFalse(ShoulderModelSpace.attach(armature, poses, poseStack, "Chest", true));
        // The stack must pass this check after the refusals, which is what the test name calls
        // pushing nothing.
        assertTrue(poseStack.m_85851_());

        // With Root moved to (1, 2, 3), the origin lands 0.4 higher at y 2.4, the shoulder lift.
        poses[0] = OpenMatrix4f.createTranslation(1F, 2F, 3F);
        assertTrue(ShoulderModelSpace.attach(armature, poses, poseStack, "Root", true));
        assertNear(new Vector3f(1F, 2.4F, 3F), poseStack.m_85850_().m_252922_().transformPosition(new Vector3f()));
        // Flipped into vanilla orientation: +Y points down.
        assertNear(new Vector3f(1F, 1.4F, 3F), poseStack.m_85850_().m_252922_().transformPosition(new Vector3f(0F, 1F, 0F)));
        // One m_85849_ call brings the stack back to the state it had before attach.
        poseStack.m_85849_();
        assertTrue(poseStack.m_85851_());
    }

    @Test
    void dropLocalPitchKeepsTheParentsTurn() {
        Armature armature = new Armature(new Joint("Torso", 0, new OpenMatrix4f()), new Joint("Chest", 1, new OpenMatrix4f()));
        OpenMatrix4f[] poses = armature.getPoseMatrices();
        // Torso pitched 0.2 rad; Chest sits 0.375 above it with its own 0.3 rad pitch.
        poses[0] = OpenMatrix4f.fromQuaternion(new Quaternionf().rotationX(0.2F));
        poses[1] = OpenMatrix4f.mul(OpenMatrix4f.mul(poses[0], OpenMatrix4f.createTranslation(0F, 0.375F, 0F), null),
                OpenMatrix4f.fromQuaternion(new Quaternionf().rotationX(0.3F)), null);
        PoseStack poseStack = new PoseStack();
        yesman.epicfight.api.utils.math.MathUtils.mulStack(poseStack, poses[1]);
        // After the drop, up is turned only by the torso's 0.2, so the chest's own 0.3 is gone.
        ShoulderModelSpace.dropLocalPitch(armature, poses, "Chest", "Torso", poseStack);
        Vector3f up = poseStack.m_85850_().m_252922_().transformDirection(new Vector3f(0F, 1F, 0F));
        assertNear(new Vector3f(0F, 1F, 0F).rotateX(0.2F), up);

        // Leaned and turned: only the lean comes off, the turn stays.
        poses[1] = OpenMatrix4f.mul(OpenMatrix4f.mul(poses[0], OpenMatrix4f.createTranslation(0F, 0.375F, 0F), null),
                OpenMatrix4f.fromQuaternion(new Quaternionf().rotationXYZ(0.3F, 0.5F, 0F)), null);
        poseStack = new PoseStack();
        yesman.epicfight.api.utils.math.MathUtils.mulStack(poseStack, poses[1]);
        ShoulderModelSpace.dropLocalPitch(armature, poses, "Chest", "Torso", poseStack);
        Vector3f forward = poseStack.m_85850_().m_252922_().transformDirection(new Vector3f(0F, 0F, 1F));
        // Forward keeps the chest's 0.5 yaw, then the torso's 0.2 pitch; only the chest's 0.3 lean
        // is removed.
        assertNear(new Vector3f(0F, 0F, 1F).rotateY(0.5F).rotateX(0.2F), forward);
    }

    @Test
    void aRuleUsesItsSneakOffsetAndAnglesWhileRiding() throws Exception {
        Host host = new Host("epicfight");
        // Besides the scale of 2, the rule holds two sets of offsets and angles: (0.1, 0.2, 0.3)
        // with no rotation, and (0.4, 0.5, 0.6) with 90 degrees about X.
        ClientCuriosCompat.SlotRule rule = new ClientCuriosCompat.SlotRule("test", "Chest",
                0.1F, 0.2F, 0.3F, 0F, 0F, 0F, 2F, 0.4F, 0.5F, 0.6F, 90F, 0F, 0F);
        // Calling m_20329_ with a new Entity is the riding condition this test relies on.
        host.player.m_20329_(new net.minecraft.world.entity.Entity(null, null));
        PoseStack poseStack = new PoseStack();
        // Traced: +Y turned 90 about X gives +Z, scaled by 2 gives (0, 0, 2), and the second
        // offset gives (0.4, 0.5, 2.6) in Chest space.
        ClientCuriosCompat.PatchedCuriosLayerRenderer.applyRuleTransform(poseStack, host.patch,
                host.armature.getPoseMatrices(), rule, host.player);
        // Turned 90 degrees about X and scaled by 2: local +Y lands on +Z, two units long.
        assertNear(Draws.joint(host, "Chest", 0.4F, 0.5F, 2.6F),
                poseStack.m_85850_().m_252922_().transformPosition(new Vector3f(0F, 1F, 0F)));
    }
}
