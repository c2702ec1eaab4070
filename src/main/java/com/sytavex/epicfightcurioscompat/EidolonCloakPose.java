/*
 * Picks out the raven_cloak item from either the eidolon or the eidolon_repraised namespace. It
 * passes that item and its Curios renderer to AccessoryPoseSync under the slot name body. Any
 * other item, an empty stack, a missing patch or a missing renderer makes it return false without
 * drawing anything.
 */
package com.sytavex.epicfightcurioscompat;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.CuriosRendererRegistry;
import top.theillusivec4.curios.api.client.ICurioRenderer;

import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

final class EidolonCloakPose {
    private EidolonCloakPose() {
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
            float partialTicks) {
        if (entityPatch == null || stack == null || stack.m_41619_()) return false;
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // The path is checked first and the namespace second. Both must match, so a raven_cloak
        // from any other namespace is ignored.
        if (key == null || !"raven_cloak".equals(key.m_135815_())) return false;
        String namespace = key.m_135827_();
        if (!"eidolon".equals(namespace) && !"eidolon_repraised".equals(namespace)) return false;

        ICurioRenderer renderer = CuriosRendererRegistry.getRenderer(stack.m_41720_()).orElse(null);
        if (renderer == null) return false;
        // The result of AccessoryPoseSync is returned unchanged, so that method decides whether
        // the cloak counts as drawn.
        return AccessoryPoseSync.render(
                "body",
                slotContext,
                renderer,
                entityPatch,
                livingEntity,
                stack,
                poseStack,
                buffers,
                packedLight,
                poses,
                partialTicks);
    }
}
