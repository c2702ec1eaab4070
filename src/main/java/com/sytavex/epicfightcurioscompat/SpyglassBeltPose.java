/*
 * Draws a spyglass worn in a belt or waist slot as a plain item model. It is positioned by a fixed
 * slot rule anchored to the Hips joint and by the curio editor transform, then rotated downward
 * and scaled to 0.7. render returns false when the item, slot or armature doesn't fit, and true
 * once drawing has been attempted, even if it threw.
 */
package com.sytavex.epicfightcurioscompat;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import top.theillusivec4.curios.api.SlotContext;

import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Renders a spyglass worn in a belt or waist slot attached to the Hips joint.
 */
final class SpyglassBeltPose {
    /**
     * Anchored to the Hips joint. The remaining values are read by applyRuleTransform in the order
     * declared by the SlotRule constructor.
     */
    private static final ClientCuriosCompat.SlotRule RULE = new ClientCuriosCompat.SlotRule(
            "spyglass_belt", "Hips",
            -0.18F,  0.02F,  0.10F,
             0.0F,   0.0F,   0.0F,
             1.0F,
             -0.18F, 0.08F,  0.06F,
             0.0F,   0.0F,   0.0F);

    private SpyglassBeltPose() {
    }

    /**
     * normalizedSlotId is compared exactly against belt and waist.
     */
    static boolean render(String normalizedSlotId,
                          SlotContext slotContext,
                          LivingEntityPatch<LivingEntity> entitypatch,
                          LivingEntity livingEntity,
                          ItemStack stack,
                          PoseStack poseStack,
                          MultiBufferSource buffers,
                          int packedLight,
                          OpenMatrix4f[] poses) {
        // The cheapest checks come first, so the item and slot tests reject before any pose work
        // or stack push.
        if (stack == null || stack.m_41619_() || stack.m_41720_() != Items.f_151059_) {
            return false;
        }
        if (!"belt".equals(normalizedSlotId) && !"waist".equals(normalizedSlotId)) {
            return false;
        }
        if (entitypatch == null || entitypatch.getArmature() == null) {
            return false;
        }

        // A single push covers every transform below, so the one pop in finally undoes them all,
        // whether drawing succeeds or throws.
        poseStack.m_85836_();
        try {
            ClientCuriosCompat.PatchedCuriosLayerRenderer.applyRuleTransform(poseStack, entitypatch, poses, RULE,
                    livingEntity);
            // Order matters: the rule transform comes first, then the editor adjustment, then the
            // downward rotation and the 0.7 scale, which therefore act in the already adjusted
            // frame.
            ClientCuriosCompat.PatchedCuriosLayerRenderer.applyCurioEditorTransform(poseStack, slotContext, stack);
            // Point the spyglass downward along the belt.
            poseStack.m_252781_(Direction.DOWN.m_253075_());
            poseStack.m_85841_(0.7F, 0.7F, 0.7F);

            ItemRenderer itemRenderer = Minecraft.m_91087_().m_91291_();
            BakedModel model = itemRenderer.m_174264_(stack, livingEntity.m_9236_(), livingEntity, 0);
            // ItemDisplayContext.NONE selects no named display context for the model, and
            // OverlayTexture.f_118083_ is passed as the overlay.
            itemRenderer.m_115143_(stack, ItemDisplayContext.NONE, true, poseStack, buffers,
                    packedLight, OverlayTexture.f_118083_, model);
        } catch (Throwable ignored) {
            // Render failures are swallowed; the stack is restored in finally.
        } finally {
            poseStack.m_85849_();
        }
        // Returns true even after a swallowed failure: once the checks above pass, the item counts
        // as handled.
        return true;
    }
}
