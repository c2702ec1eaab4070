/*
 * Renders a curio while the head parts of the humanoid models involved are temporarily reset to
 * zero. The curio's renderer therefore sees an unposed head. Head parts come from the given parent
 * renderer and, if it is a different object, from the renderer the game dispatches for the entity.
 * Each head's values are saved, zeroed, used for one render call and restored in a finally block.
 */
package com.sytavex.epicfightcurioscompat;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.ICurioRenderer;

final class CreateGogglesPose {
    private CreateGogglesPose() {
    }

    /**
     * If neither renderer has a humanoid model, the list stays empty and this only forwards to
     * renderer.render with zero arguments.
     */
    static void renderLocked(ICurioRenderer renderer, ItemStack stack, SlotContext slotContext,
            LivingEntity livingEntity, PoseStack poseStack, LivingEntityRenderer<?, ?> parent,
            MultiBufferSource buffers, int packedLight) {
        List<ModelPart> heads = new ArrayList<>();
        addHead(heads, parent);
        EntityRenderer<?> dispatched = Minecraft.m_91087_().m_91290_().m_114382_(livingEntity);
        // The identity check skips the dispatched renderer when it is the parent itself.
        if (dispatched instanceof LivingEntityRenderer<?, ?> living && living != parent) {
            addHead(heads, living);
        }

        // Zero the head pose while rendering, then restore the saved position and rotation
        float[] saved = new float[heads.size() * 6];
        for (int i = 0; i < heads.size(); i++) {
            ModelPart head = heads.get(i);
            int base = i * 6;
            saved[base] = head.f_104200_;
            saved[base + 1] = head.f_104201_;
            saved[base + 2] = head.f_104202_;
            saved[base + 3] = head.f_104203_;
            saved[base + 4] = head.f_104204_;
            saved[base + 5] = head.f_104205_;
            head.f_104200_ = 0.0F;
            head.f_104201_ = 0.0F;
            head.f_104202_ = 0.0F;
            head.f_104203_ = 0.0F;
            head.f_104204_ = 0.0F;
            head.f_104205_ = 0.0F;
        }

        // finally restores every head even if the curio renderer throws; otherwise the zeroed
        // values would stay on those parts.
        try {
            // The trailing six float arguments are all zero.
            renderer.render(stack, slotContext, poseStack, parent, buffers, packedLight,
                    0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        } finally {
            for (int i = 0; i < heads.size(); i++) {
                ModelPart head = heads.get(i);
                int base = i * 6;
                head.f_104200_ = saved[base];
                head.f_104201_ = saved[base + 1];
                head.f_104202_ = saved[base + 2];
                head.f_104203_ = saved[base + 3];
                head.f_104204_ = saved[base + 4];
                head.f_104205_ = saved[base + 5];
            }
        }
    }

    /**
     * Adds nothing for a null renderer, a non-humanoid model or a null head. The contains check
     * keeps the same part from being saved and zeroed twice.
     */
    private static void addHead(List<ModelPart> heads, LivingEntityRenderer<?, ?> renderer) {
        if (renderer == null || !(renderer.m_7200_() instanceof HumanoidModel<?> humanoid)) {
            return;
        }
        if (humanoid.f_102808_ != null && !heads.contains(humanoid.f_102808_)) {
            heads.add(humanoid.f_102808_);
        }
    }
}
