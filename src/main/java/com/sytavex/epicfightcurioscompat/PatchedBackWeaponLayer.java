/*
 * Replaces the curiosbackslot back weapon layer on a patched player renderer so it is drawn from
 * the armature's Chest joint. attach registers it only when that mod is loaded and its layer class
 * loads. In Epic Fight mode renderLayer pushes the chest transform, raises BackWeaponBodySkip,
 * zeroes six fields of the player body part, then calls the original layer. A finally block
 * restores the body fields, lowers the skip and pops the pose stack. Outside Epic Fight mode, or
 * when the chest joint is unavailable, the layer draws with the pose stack as received.
 */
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
 * EpicFight replacement for Curios Back Slot's {@code BackWeaponRenderer} layer.
 *
 * <p>In EpicFight mode the layer is bound to the {@code Chest} joint via {@link #attachToChest},
 * so the weapons move and turn with the animated torso. For that draw the vanilla body part is
 * zeroed and the body is skipped, then everything is restored afterwards.
 */
@OnlyIn(Dist.CLIENT)
public final class PatchedBackWeaponLayer
        extends PatchedLayer<AbstractClientPlayer, AbstractClientPlayerPatch<AbstractClientPlayer>, PlayerModel<AbstractClientPlayer>, RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>> {

    static void attach(PatchedLivingEntityRenderer renderer) {
        // Checking the mod list first avoids looking up the class by name when the mod is absent.
        if (!ModList.get().isLoaded("curiosbackslot")) {
            return;
        }
        try {
            Class<?> layerClass = Class.forName("com.kermitemperor.curiosbackslot.render.BackWeaponRenderer");
            renderer.addPatchedLayerAlways(layerClass, new PatchedBackWeaponLayer());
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

        // attachToChest runs only in Epic Fight mode and pushes the pose stack only when it
        // returns true, which is why the pop below is guarded by this flag.
        boolean attached = entityPatch.isEpicFightMode()
                && attachToChest(entityPatch, player, poses, poseStack);
        ModelPart body = attached ? playerBody(vanillaLayer) : null;
        float bodyX = 0;
        float bodyY = 0;
        float bodyZ = 0;
        float bodyXRot = 0;
        float bodyYRot = 0;
        float bodyZRot = 0;

        if (attached) {
            BackWeaponBodySkip.push();
        }
        // The six values are saved before zeroing so the exact prior pose can be put back; the
        // chest transform already places the layer, and a nonzero body offset would move it a
        // second time.
        if (body != null) {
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
            vanillaLayer.m_6494_(poseStack, buffer, packedLight, player,
                    player.f_267362_.m_267590_(partialTicks),
                    player.f_267362_.m_267711_(partialTicks),
                    partialTicks, bob, yRot, xRot);
        } finally {
            // Restoring in finally keeps the shared player model from staying zeroed for later
            // draws if the layer throws.
            if (body != null) {
                body.f_104200_ = bodyX;
                body.f_104201_ = bodyY;
                body.f_104202_ = bodyZ;
                body.f_104203_ = bodyXRot;
                body.f_104204_ = bodyYRot;
                body.f_104205_ = bodyZRot;
            }
            // The skip is lowered before the pop, undoing the two steps in reverse order of setup.
            if (attached) {
                BackWeaponBodySkip.pop();
                poseStack.m_85849_();
            }
        }
    }

    private static ModelPart playerBody(
            RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> vanillaLayer) {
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
        // The id indexes poses, so an id outside 0..length-1 aborts before anything is pushed.
        if (chest == null || chest.getId() < 0 || chest.getId() >= poses.length) {
            return false;
        }

        // Pushed only after all checks pass, so every false return leaves the pose stack
        // unchanged.
        poseStack.m_85836_();
        // Move into the chest joint's space.
        MathUtils.mulStack(poseStack, poses[chest.getId()]);
        ClientCuriosCompat.applyFirstEditorOffset(poseStack, player, "back_weapon", false);
        // While crouching or riding, drop the chest's local pitch.
        if (player.m_6047_() || player.m_20159_()) {
            // Uses the Chest and Torso joints from the current poses.
            ShoulderModelSpace.dropLocalPitch(armature, poses, "Chest", "Torso", poseStack);
        }
        poseStack.m_85837_(0.0, SHOULDER_LIFT, 0.0);
        // Flip X and Y so the vanilla layer draws upright in chest space.
        poseStack.m_85841_(-1f, -1f, 1f);
        return true;
    }
}
