/*
 * Draws Curios items from the dungeons_and_combat namespace on an Epic Fight armature rather than
 * on the vanilla model. render checks the stack and looks up its Curios renderer. It then sends
 * steel_shoulder to drawShoulders and any other item to drawBody. Both paths push a pose tied to a
 * joint in the animated poses array, apply the curio editor transform, and call draw. draw opens
 * its own nested pose, cancels the vanilla crouch offset, and invokes the item's renderer. Each
 * pose pushed here is popped in a finally block, so a throwing renderer leaves the caller's
 * PoseStack depth unchanged.
 */
package com.sytavex.epicfightcurioscompat;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.CuriosRendererRegistry;
import top.theillusivec4.curios.api.client.ICurioRenderer;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.MathUtils;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

final class DungeonsCombatPose {
    /**
     * This is three sixteenths of a unit, which undoVanillaCrouch subtracts from Y on crouching
     * entities.
     */
    private static final float VANILLA_CROUCH_DROP = 0.1875F;

    private DungeonsCombatPose() {
    }

    // steel_shoulder is drawn once on each arm. Every other dungeons_and_combat item
    // is drawn on the chest.
    static boolean render(
            LivingEntityPatch<LivingEntity> entityPatch,
            LivingEntity livingEntity,
            SlotContext slotContext,
            ItemStack stack,
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight,
            OpenMatrix4f[] poses,
            float partialTicks) {
        // Returns false, meaning nothing was drawn, for a missing patch or an empty stack. The
        // other early exits in render also return false before any pose is pushed.
        if (entityPatch == null || stack == null || stack.m_41619_()) return false;
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // Only items registered under the dungeons_and_combat namespace are handled. An
        // unregistered item gives a null key and is rejected.
        if (key == null || !"dungeons_and_combat".equals(key.m_135827_())) return false;

        // Items without a Curios renderer are skipped, because this code has nothing else to draw
        // them with.
        ICurioRenderer renderer = CuriosRendererRegistry.getRenderer(stack.m_41720_()).orElse(null);
        if (renderer == null) return false;

        if ("steel_shoulder".equals(key.m_135815_())) {
            return drawShoulders(entityPatch, livingEntity, slotContext, stack, poseStack, buffers, packedLight, poses, partialTicks, renderer);
        }
        return drawBody(entityPatch, livingEntity, slotContext, stack, poseStack, buffers, packedLight, poses, partialTicks, renderer);
    }

    private static boolean drawBody(
            LivingEntityPatch<LivingEntity> entityPatch,
            LivingEntity livingEntity,
            SlotContext slotContext,
            ItemStack stack,
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight,
            OpenMatrix4f[] poses,
            float partialTicks,
            ICurioRenderer renderer) {
        // The Chest joint anchors body pieces. If attach fails, nothing is drawn and nothing is
        // popped, so the pop in the finally block relies on attach having pushed one pose whenever
        // it returns true.
        if (!ShoulderModelSpace.attach(entityPatch.getArmature(), poses, poseStack, "Chest", true)) return false;
        try {
            ClientCuriosCompat.PatchedCuriosLayerRenderer.applyCurioEditorTransform(poseStack, slotContext, stack);
            // Passes true so that the vanilla body pitch is also undone while crouching, since the
            // piece is placed on the chest joint.
            draw(renderer, stack, slotContext, livingEntity, poseStack, buffers, packedLight, partialTicks, true);
            return true;
        } finally {
            poseStack.m_85849_();
        }
    }

    // The plate is drawn on both arms, mirrored for the right arm.
    private static boolean drawShoulders(
            LivingEntityPatch<LivingEntity> entityPatch,
            LivingEntity livingEntity,
            SlotContext slotContext,
            ItemStack stack,
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight,
            OpenMatrix4f[] poses,
            float partialTicks,
            ICurioRenderer renderer) {
        Armature armature = entityPatch.getArmature();
        // The right arm is drawn first. If it cannot attach, the method returns false and the left
        // arm is never tried. A failed left arm still returns true, because the right plate was
        // already drawn.
        if (!drawShoulder(armature, poses, poseStack, "Arm_R", false, renderer, stack, slotContext, livingEntity, buffers, packedLight, partialTicks)) return false;
        drawShoulder(armature, poses, poseStack, "Arm_L", true, renderer, stack, slotContext, livingEntity, buffers, packedLight, partialTicks);
        return true;
    }

    private static boolean drawShoulder(
            Armature armature,
            OpenMatrix4f[] poses,
            PoseStack poseStack,
            String jointName,
            boolean left,
            ICurioRenderer renderer,
            ItemStack stack,
            SlotContext slotContext,
            LivingEntity livingEntity,
            MultiBufferSource buffers,
            int packedLight,
            float partialTicks) {
        // On failure attachArm has pushed nothing, so returning before the try keeps the stack
        // balanced.
        if (!attachArm(armature, poses, poseStack, jointName, left)) return false;
        try {
            ClientCuriosCompat.PatchedCuriosLayerRenderer.applyCurioEditorTransform(poseStack, slotContext, stack);
            // Passes false, so arm pieces only drop the crouch offset and keep the body pitch.
            draw(renderer, stack, slotContext, livingEntity, poseStack, buffers, packedLight, partialTicks, false);
            return true;
        } finally {
            poseStack.m_85849_();
        }
    }

    // Attaches directly to the arm joint's pose and flips into the renderer frame
    // (z always, x only on the right arm). Pushes a pose that the caller must pop.
    private static boolean attachArm(Armature armature, OpenMatrix4f[] poses, PoseStack poseStack, String jointName, boolean left) {
        if (armature == null || poses == null) return false;
        Joint joint = armature.searchJointByName(jointName);
        // The joint id indexes poses, so ids outside the array are rejected instead of throwing.
        if (joint == null || joint.getId() < 0 || joint.getId() >= poses.length) return false;
        poseStack.m_85836_();
        MathUtils.mulStack(poseStack, poses[joint.getId()]);
        // The scale comes before the translate below, so the offset is mirrored as well. On the
        // left arm x stays at +0.3125, while on the right arm the -1 scale turns it into -0.3125
        // in joint space.
        poseStack.m_85841_(left ? 1.0F : -1.0F, 1.0F, -1.0F);
        // Fixed offset from the arm joint to the shoulder cap.
        poseStack.m_252880_(0.3125F, -0.125F, 0.0F);
        return true;
    }

    private static void draw(
            ICurioRenderer renderer,
            ItemStack stack,
            SlotContext slotContext,
            LivingEntity livingEntity,
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight,
            float partialTicks,
            boolean undoBodyPitch) {
        // The nested pose keeps the crouch correction out of the pose that drawBody and
        // drawShoulder pop afterwards.
        poseStack.m_85836_();
        try {
            undoVanillaCrouch(poseStack, livingEntity, undoBodyPitch);
            // Limb swing, limb swing amount, head yaw and head pitch are all passed as zero, and
            // age is tickCount plus partialTicks. The renderer therefore gets no vanilla limb or
            // head motion on top of the armature pose.
            renderer.render(
                    stack,
                    slotContext,
                    poseStack,
                    ClientCuriosCompat.parentRenderer(livingEntity),
                    buffers,
                    packedLight,
                    0.0F,
                    0.0F,
                    partialTicks,
                    livingEntity.f_19797_ + partialTicks,
                    0.0F,
                    0.0F);
        } finally {
            poseStack.m_85849_();
        }
    }

    // While crouching, cancels the vanilla crouch drop and, if asked, the vanilla body
    // pitch, so the piece follows the Epic Fight pose. Standing layout is untouched.
    private static void undoVanillaCrouch(PoseStack poseStack, LivingEntity entity, boolean undoBodyPitch) {
        if (!entity.m_6047_()) {
            return;
        }
        // The pitch is undone by rotating about X by its negative, in radians. The translate that
        // follows is then applied in that rotated frame.
        if (undoBodyPitch) {
            float bodyPitch = vanillaBodyPitch(entity);
            if (bodyPitch != 0.0F) {
                poseStack.m_252781_(Axis.f_252529_.m_252961_(-bodyPitch));
            }
        }
        poseStack.m_252880_(0.0F, -VANILLA_CROUCH_DROP, 0.0F);
    }

    private static float vanillaBodyPitch(LivingEntity entity) {
        // Reads the body xRot held by the entity's vanilla humanoid model. A non-living renderer
        // or a non-humanoid model gives 0, which skips the rotation.
        EntityRenderer<?> renderer = Minecraft.m_91087_().m_91290_().m_114382_(entity);
        if (!(renderer instanceof LivingEntityRenderer<?, ?> livingRenderer)) {
            return 0.0F;
        }
        if (livingRenderer.m_7200_() instanceof HumanoidModel<?> humanoidModel) {
            return humanoidModel.f_102810_.f_104203_;
        }
        return 0.0F;
    }
}
