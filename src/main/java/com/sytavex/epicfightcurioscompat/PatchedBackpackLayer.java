package com.sytavex.epicfightcurioscompat;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.ModList;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.MathUtils;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.patched.entity.PatchedLivingEntityRenderer;
import yesman.epicfight.client.renderer.patched.layer.PatchedLayer;
import yesman.epicfight.client.world.capabilites.entitypatch.player.AbstractClientPlayerPatch;

/**
 * EpicFight replacement for Backpacked's {@code BackpackLayer}.
 *
 * <p>In EpicFight mode the layer is bound to the {@code Chest} joint via {@link #attachToChest}, so
 * the backpack follows the animated torso. For that draw the vanilla body part is zeroed and the
 * body is skipped, then everything is restored afterwards.
 */
@OnlyIn(Dist.CLIENT)
public final class PatchedBackpackLayer
        extends PatchedLayer<AbstractClientPlayer, AbstractClientPlayerPatch<AbstractClientPlayer>,
        PlayerModel<AbstractClientPlayer>, RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>> {

    /**
     * Registration only happens when the mod is loaded. A missing layer class is ignored and the
     * original layer stays in place.
     */
    static void attach(PatchedLivingEntityRenderer renderer) {
        if (!ModList.get().isLoaded("backpacked")) {
            return;
        }
        try {
            Class<?> layerClass = Class.forName("com.mrcrayfish.backpacked.client.renderer.entity.layers.BackpackLayer");
            renderer.addPatchedLayerAlways(layerClass, new PatchedBackpackLayer());
        } catch (Throwable ignored) {
            // Layer class unavailable - nothing to replace.
        }
    }

    @Override
    protected void renderLayer(AbstractClientPlayerPatch<AbstractClientPlayer> entityPatch, AbstractClientPlayer player,
                               RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> vanillaLayer,
                               PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                               OpenMatrix4f[] poses, float bob, float yRot, float xRot, float partialTicks) {
        if (vanillaLayer == null) {
            return;
        }
        // A true result means one pose entry was pushed; the finally block pops it.
        boolean attached = entityPatch.isEpicFightMode()
                && attachToChest(entityPatch, player, poses, poseStack);
        ModelPart body = attached ? playerBody(vanillaLayer) : null;
        float bodyX = 0f, bodyY = 0f, bodyZ = 0f, bodyXRot = 0f, bodyYRot = 0f, bodyZRot = 0f;
        // Push and pop are paired by the same flag, so the body skip never outlives this draw.
        if (attached) {
            BackpackBodySkip.push();
        }
        if (body != null) {
            // The chest transform already places the layer; keep the body part neutral so it is
            // not offset a second time.
            bodyX = body.f_104200_;
            bodyY = body.f_104201_;
            bodyZ = body.f_104202_;
            bodyXRot = body.f_104203_;
            bodyYRot = body.f_104204_;
            bodyZRot = body.f_104205_;
            body.f_104200_ = 0f;
            body.f_104201_ = 0f;
            body.f_104202_ = 0f;
            body.f_104203_ = 0f;
            body.f_104204_ = 0f;
            body.f_104205_ = 0f;
        }
        try {
            // When not attached, the layer still renders, unskipped, at the entity root.
            vanillaLayer.m_6494_(poseStack, buffer, packedLight, player,
                    player.f_267362_.m_267590_(partialTicks),
                    player.f_267362_.m_267711_(partialTicks),
                    partialTicks, bob, yRot, xRot);
        } finally {
            // Restoring in finally keeps the shared player model unchanged even if the layer
            // throws.
            if (body != null) {
                body.f_104200_ = bodyX;
                body.f_104201_ = bodyY;
                body.f_104202_ = bodyZ;
                body.f_104203_ = bodyXRot;
                body.f_104204_ = bodyYRot;
                body.f_104205_ = bodyZRot;
            }
            if (attached) {
                BackpackBodySkip.pop();
                poseStack.m_85849_();
            }
        }
    }

    private static ModelPart playerBody(
            RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> vanillaLayer) {
        // The layer's parent model must be a PlayerModel.
        return vanillaLayer.m_117386_().f_102810_;
    }

    /** Upward offset applied in the chest joint's local space. */
    private static final float SHOULDER_LIFT = 0.4f;

    private static boolean attachToChest(AbstractClientPlayerPatch<AbstractClientPlayer> entityPatch, AbstractClientPlayer player,
                                         OpenMatrix4f[] poses, PoseStack poseStack) {
        Armature armature = entityPatch.getArmature();
        if (armature == null || poses == null) {
            return false;
        }
        Joint chest = armature.searchJointByName("Chest");
        // The joint id indexes poses; an out-of-range id returns before anything is pushed.
        if (chest == null || chest.getId() < 0 || chest.getId() >= poses.length) {
            return false;
        }

        // Every exit after this push returns true, so the caller always pops it.
        poseStack.m_85836_();
        // Move into the chest joint's space.
        MathUtils.mulStack(poseStack, poses[chest.getId()]);
        // The editor offset for the back slot is applied in chest space, before the lift and flip.
        ClientCuriosCompat.applyFirstEditorOffset(poseStack, player, "back", false);
        // Unlike the back-weapon layer, no pitch is dropped while crouching or riding. The lift
        // comes before the flip, so it moves the backpack upward.
        poseStack.m_85837_(0.0, SHOULDER_LIFT, 0.0);
        // Flip X and Y so the vanilla layer draws upright in chest space.
        poseStack.m_85841_(-1f, -1f, 1f);
        return true;
    }
}
