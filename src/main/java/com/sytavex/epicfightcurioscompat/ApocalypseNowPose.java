package com.sytavex.epicfightcurioscompat;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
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

/**
 * Poses Apocalypse: Now gear on the Epic Fight armature.
 * <p>
 * Head slots attach to the Head joint and body slots to the Chest; body
 * slots of a sneaking or riding entity attach from Root instead. The
 * vanilla crouch offset is then cancelled while sneaking.
 */
final class ApocalypseNowPose {
    /** Fixed downward offset of the vanilla crouch pose. */
    private static final float VANILLA_CROUCH_DROP = 0.1875F;

    private ApocalypseNowPose() {
    }

    static boolean render(
        String slotId, LivingEntityPatch<LivingEntity> entityPatch,
        LivingEntity entity, SlotContext slotContext, ItemStack stack,
        PoseStack poseStack, MultiBufferSource buffer, int light,
        OpenMatrix4f[] poses, float partialTicks
    ) {
        // Null or empty stacks fall back to the caller's default path.
        if (entityPatch == null || stack == null || stack.m_41619_()) {
            return false;
        }

        ResourceLocation itemId =
            ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (itemId == null || !"apocalypsenow".equals(itemId.m_135827_())) {
            return false;
        }

        // Items in this namespace with no registered Curios renderer are left to the caller.
        ICurioRenderer renderer = CuriosRendererRegistry
            .getRenderer(stack.m_41720_())
            .orElse(null);
        if (renderer == null) {
            return false;
        }

        boolean head = isHeadSlot(ClientCuriosCompat.SlotRule.normalizeSlotId(slotId));
        // Body slots use the Root-anchored pose while sneaking or riding.
        boolean sneakingOrRiding = entity.m_6047_() || entity.m_20159_();
        boolean attached;
        // Body slots of a sneaking or riding entity attach from Root with the second flag false.
        if (!head && sneakingOrRiding) {
            attached = ShoulderModelSpace.attach(
                entityPatch.getArmature(), poses, poseStack,
                "Head", false, "Root"
            );
        } else {
            attached = ShoulderModelSpace.attach(
                entityPatch.getArmature(), poses, poseStack,
                head ? "Head" : "Chest", !head, null
            );
        }
        // A successful attach leaves one pose entry, which the finally block pops. On failure
        // nothing is popped.
        if (!attached) {
            return false;
        }
        try {
            ClientCuriosCompat.PatchedCuriosLayerRenderer
                .applyCurioEditorTransform(poseStack, slotContext, stack);

            // Runs after the editor transform, so the crouch correction is applied in edited
            // space.
            cancelVanillaCrouch(poseStack, entity,
                rotatesWhenCrouching(itemId));

            LivingEntityRenderer<?, ?> renderTarget =
                ClientCuriosCompat.parentRenderer(entity);

            renderer.render(
                stack, slotContext, poseStack, renderTarget, buffer,
                light,
                entity.f_267362_.m_267590_(partialTicks),
                entity.f_267362_.m_267711_(partialTicks),
                partialTicks,
                entity.f_19797_ + partialTicks,
                0.0F, 0.0F
            );
            return true;
        } finally {
            poseStack.m_85849_();
        }
    }

    /**
     * "faceslot" is also matched by the "face" check.
     */
    private static boolean isHeadSlot(String slotId) {
        return "head".equals(slotId)
            || "faceslot".equals(slotId)
            || slotId.contains("face")
            || slotId.contains("mask");
    }

    private static boolean rotatesWhenCrouching(ResourceLocation itemId) {
        // Only the path is compared. The namespace was already checked to be "apocalypsenow".
        String name = itemId.m_135815_();
        return "bandolier".equals(name)
            || "grenades_belt".equals(name)
            || "shotgun_belt".equals(name);
    }

    /**
     * While sneaking, undoes the vanilla crouch drop and, for items that
     * rotate when crouching, the vanilla body pitch.
     */
    private static void cancelVanillaCrouch(
        PoseStack poseStack, LivingEntity entity,
        boolean rotatesWhenCrouching
    ) {
        // Riding alone does not trigger the correction; only sneaking does.
        if (!entity.m_6047_()) {
            return;
        }
        if (rotatesWhenCrouching) {
            float bodyPitch = vanillaBodyPitch(entity);
            if (bodyPitch != 0.0F) {
                // Rotating by the negative pitch undoes the body tilt before the drop is
                // cancelled.
                poseStack.m_252781_(Axis.f_252529_
                    .m_252961_(-bodyPitch));
            }
        }
        // Lifts by the fixed 0.1875 crouch drop, after any pitch correction.
        poseStack.m_85837_(0.0, -VANILLA_CROUCH_DROP, 0.0);
    }

    /**
     * Body pitch (radians) of the parent renderer's humanoid model, or 0
     * if there is none.
     */
    private static float vanillaBodyPitch(LivingEntity entity) {
        LivingEntityRenderer<?, ?> target =
            ClientCuriosCompat.parentRenderer(entity);
        if (target != null && target.m_7200_() instanceof HumanoidModel<?> humanoid) {
            return humanoid.f_102810_.f_104203_;
        }
        return 0.0F;
    }

}
