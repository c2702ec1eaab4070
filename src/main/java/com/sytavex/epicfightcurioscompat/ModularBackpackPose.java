/*
 * Draws a modular backpack curio on the Chest joint of an Epic Fight armature. The item is
 * recognised by the class name of its Curios renderer, so no reference to that class is needed.
 * While the renderer runs, the position and rotation of the parent humanoid model's body part are
 * set to zero and ModularBackpackBodySkip is pushed. The finally block then pops the skip,
 * restores the six saved body values and pops the pose from attach, in that order. Unlike the
 * other pose classes here, it forwards the real walk animation position and speed, along with the
 * caller's yRot and xRot.
 */
package com.sytavex.epicfightcurioscompat;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.CuriosRendererRegistry;
import top.theillusivec4.curios.api.client.ICurioRenderer;

import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

final class ModularBackpackPose {
    private static final String RENDERER = "it.mralxart.modular_backpacks.client.curios.BackpackCurioRenderer";

    private ModularBackpackPose() {
    }

    static boolean render(
            LivingEntityPatch<LivingEntity> entityPatch,
            LivingEntity livingEntity,
            SlotContext slotContext,
            ItemStack stack,
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight,
            OpenMatrix4f[] poses,
            float partialTicks,
            float yRot,
            float xRot) {
        if (entityPatch == null || stack == null || stack.m_41619_()) return false;

        ICurioRenderer renderer = CuriosRendererRegistry.getRenderer(stack.m_41720_()).orElse(null);
        // Comparing getClass().getName() matches only that exact class, so a subclass of the
        // backpack renderer would not match.
        if (renderer == null || !RENDERER.equals(renderer.getClass().getName())) return false;
        // Attach happens before the body part is touched, so a failed attach returns with the
        // model left unchanged.
        if (!ShoulderModelSpace.attach(entityPatch.getArmature(), poses, poseStack, "Chest", true)) return false;

        // Zero the parent body part while drawing, restored afterwards.
        ModelPart body = parentBody(livingEntity);
        float bodyX = 0.0F;
        float bodyY = 0.0F;
        float bodyZ = 0.0F;
        float bodyXRot = 0.0F;
        float bodyYRot = 0.0F;
        float bodyZRot = 0.0F;
        if (body != null) {
            bodyX = body.f_104200_;
            bodyY = body.f_104201_;
            bodyZ = body.f_104202_;
            bodyXRot = body.f_104203_;
            bodyYRot = body.f_104204_;
            bodyZRot = body.f_104205_;
            body.f_104200_ = 0.0F;
            body.f_104201_ = 0.0F;
            body.f_104202_ = 0.0F;
            body.f_104203_ = 0.0F;
            body.f_104204_ = 0.0F;
            body.f_104205_ = 0.0F;
        }
        // The push and pop surround only the render call. The pop runs in finally, so it still
        // runs if the renderer throws an exception.
        ModularBackpackBodySkip.push();
        try {
            ClientCuriosCompat.PatchedCuriosLayerRenderer.applyCurioEditorTransform(poseStack, slotContext, stack);
            LivingEntityRenderer<?, ?> parent = ClientCuriosCompat.parentRenderer(livingEntity);
            renderer.render(
                    stack,
                    slotContext,
                    poseStack,
                    parent,
                    buffers,
                    packedLight,
                    livingEntity.f_267362_.m_267590_(partialTicks),
                    livingEntity.f_267362_.m_267711_(partialTicks),
                    partialTicks,
                    livingEntity.f_19797_ + partialTicks,
                    yRot,
                    xRot);
            return true;
        } finally {
            ModularBackpackBodySkip.pop();
            if (body != null) {
                body.f_104200_ = bodyX;
                body.f_104201_ = bodyY;
                body.f_104202_ = bodyZ;
                body.f_104203_ = bodyXRot;
                body.f_104204_ = bodyYRot;
                body.f_104205_ = bodyZRot;
            }
            poseStack.m_85849_();
        }
    }

    private static ModelPart parentBody(LivingEntity livingEntity) {
        // Returns the humanoid model's body part itself, not a copy, which is why render can zero
        // and restore its fields in place.
        LivingEntityRenderer<?, ?> parent = ClientCuriosCompat.parentRenderer(livingEntity);
        if (parent == null || !(parent.m_7200_() instanceof HumanoidModel<?> humanoid)) return null;
        return humanoid.f_102810_;
    }
}
