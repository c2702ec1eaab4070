/*
 * Renders a Curios item from the samurai_dynasty namespace pinned to Epic Fight's Head joint, and
 * returns whether it handled the item. render filters by namespace and by a registered curio
 * renderer, then uses ShoulderModelSpace.attach to push the head joint's space. It calls the curio
 * renderer while the humanoid head parts found by headsOf have all six transform fields zeroed.
 * snapshot, zero and restore share one flat array of six floats per part, and the finally block
 * restores those fields and pops the stack entry pushed by attach.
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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.CuriosRendererRegistry;
import top.theillusivec4.curios.api.client.ICurioRenderer;

import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

final class SamuraiMaskPose {
    private SamuraiMaskPose() {
    }

    /**
     * Any rejection before the joint attach returns false and leaves the pose stack and head parts
     * untouched. true is returned only after the curio renderer has returned normally.
     */
    static boolean render(LivingEntityPatch<LivingEntity> entitypatch,
                          LivingEntity livingEntity,
                          SlotContext slotContext,
                          ItemStack stack,
                          PoseStack poseStack,
                          MultiBufferSource buffers,
                          int packedLight,
                          OpenMatrix4f[] poses,
                          float partialTicks) {
        if (entitypatch == null || stack == null || stack.m_41619_()) {
            return false;
        }

        // Matching uses the registry namespace alone, so every item in that namespace that has a
        // curio renderer is handled here.
        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (itemId == null || !"samurai_dynasty".equals(itemId.m_135827_())) {
            return false;
        }

        ICurioRenderer renderer = CuriosRendererRegistry.getRenderer(stack.m_41720_()).orElse(null);
        if (renderer == null) {
            return false;
        }

        // Passes false, so no shoulder lift is applied. If the Head joint is missing or its id is
        // out of range, attach returns false without pushing.
        if (!ShoulderModelSpace.attach(entitypatch.getArmature(), poses, poseStack, "Head", false)) {
            return false;
        }

        // Head parts are zeroed while rendering so the curio renderer doesn't re-apply the head pose.
        List<ModelPart> heads = headsOf(livingEntity);
        // The snapshot must come before zeroing so that restore can put back the exact prior
        // values, even when the renderer throws.
        float[] saved = snapshot(heads);
        try {
            zero(heads);
            ClientCuriosCompat.PatchedCuriosLayerRenderer.applyCurioEditorTransform(poseStack, slotContext, stack);
            // Limb swing, swing amount and the two head-angle arguments are passed as 0. The age
            // argument is f_19797_ plus partialTicks.
            renderer.render(stack, slotContext, poseStack, ClientCuriosCompat.parentRenderer(livingEntity), buffers,
                    packedLight, 0.0F, 0.0F, partialTicks,
                    livingEntity.f_19797_ + partialTicks, 0.0F, 0.0F);
            return true;
        } finally {
            // Restore runs before the pop, and both run even if the renderer throws, so the head
            // parts and the stack are left as they were before the call.
            restore(heads, saved);
            poseStack.m_85849_();
        }
    }

    /**
     * Gathers the head part of the Curios parent renderer and of the dispatcher's renderer for
     * this entity. When both resolve to the same part, it is stored once.
     */
    private static List<ModelPart> headsOf(LivingEntity livingEntity) {
        List<ModelPart> heads = new ArrayList<>();
        addHead(heads, ClientCuriosCompat.parentRenderer(livingEntity));

        EntityRenderer<?> dispatched = Minecraft.m_91087_().m_91290_().m_114382_(livingEntity);
        if (dispatched instanceof LivingEntityRenderer<?, ?> living) {
            addHead(heads, living);
        }
        return heads;
    }

    private static void addHead(List<ModelPart> heads, LivingEntityRenderer<?, ?> renderer) {
        // Null renderers, non-humanoid models and null head parts are skipped.
        if (renderer != null && renderer.m_7200_() instanceof HumanoidModel<?> humanoid
                && humanoid.f_102808_ != null && !heads.contains(humanoid.f_102808_)) {
            heads.add(humanoid.f_102808_);
        }
    }

    private static float[] snapshot(List<ModelPart> heads) {
        // Holds six floats per part, starting at i * 6; the second part, for example, uses indices
        // 6 to 11.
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
        }
        return saved;
    }

    private static void zero(List<ModelPart> heads) {
        for (ModelPart head : heads) {
            head.f_104200_ = 0.0F;
            head.f_104201_ = 0.0F;
            head.f_104202_ = 0.0F;
            head.f_104203_ = 0.0F;
            head.f_104204_ = 0.0F;
            head.f_104205_ = 0.0F;
        }
    }

    private static void restore(List<ModelPart> heads, float[] saved) {
        // Relies on heads being unchanged since snapshot, so that index i * 6 still lines up with
        // the same part.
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
