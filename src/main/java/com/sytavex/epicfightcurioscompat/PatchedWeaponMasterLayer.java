/*
 * Adapts a third-party humanoid item layer so it renders through Epic Fight's patched renderer.
 * attach registers one instance against that layer's class, but only when the mod id is loaded and
 * the class resolves. At render time, renderLayer either calls the layer unchanged or wraps the
 * call between AccessoryPoseSync.beginWearable and endWearable so the model follows the body
 * joint. endWearable runs only after beginWearable has reported success.
 */
package com.sytavex.epicfightcurioscompat;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.ModList;

import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.patched.entity.PatchedLivingEntityRenderer;
import yesman.epicfight.client.renderer.patched.layer.PatchedLayer;
import yesman.epicfight.client.world.capabilites.entitypatch.player.AbstractClientPlayerPatch;

/**
 * Renders Weapon Master's item layer through Epic Fight. In Epic Fight mode the
 * layer's model is posed to the body joint; otherwise it renders as vanilla.
 */
@OnlyIn(Dist.CLIENT)
public final class PatchedWeaponMasterLayer extends PatchedLayer<AbstractClientPlayer,
        AbstractClientPlayerPatch<AbstractClientPlayer>,
        PlayerModel<AbstractClientPlayer>,
        RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>> {

    /**
     * Runs once per patched renderer. It returns without registering when the mod id is not
     * loaded, so Class.forName is never tried for an absent mod.
     */
    static void attach(PatchedLivingEntityRenderer renderer) {
        if (!ModList.get().isLoaded("weaponmaster_ydm")) {
            return;
        }
        // Catches Throwable rather than just ClassNotFoundException, so linkage errors during
        // lookup or registration also leave the layer unpatched instead of breaking renderer
        // setup.
        try {
            Class<?> layerClass = Class.forName(
                    "com.minecraftserverzone.weaponmaster.itemlayers.HumanoidItemLayer");
            renderer.addPatchedLayerAlways(layerClass, new PatchedWeaponMasterLayer());
        } catch (Throwable ignored) {
            // Layer class unavailable — leave it vanilla.
        }
    }

    @Override
    protected void renderLayer(AbstractClientPlayerPatch<AbstractClientPlayer> entitypatch,
                               AbstractClientPlayer player,
                               RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> layer,
                               PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                               OpenMatrix4f[] poses, float bob, float yRot, float xRot, float partialTicks) {
        // A null layer has nothing to draw, and the calls below would dereference it.
        if (layer == null) {
            return;
        }
        // Outside Epic Fight mode, or without poses, render the layer unposed.
        if (!entitypatch.isEpicFightMode() || poses == null) {
            // Uses the same argument list as the posed call below, so both branches give the layer
            // identical animation inputs.
            layer.m_6494_(poseStack, buffer, packedLight, player,
                    player.f_267362_.m_267590_(partialTicks),
                    player.f_267362_.m_267711_(partialTicks),
                    partialTicks, bob, yRot, xRot);
            return;
        }
        // beginWearable poses the layer's model to the "body" joint.
        boolean posed = AccessoryPoseSync.beginWearable(
                layer.m_117386_(), entitypatch.getArmature(), poses, "body", poseStack);
        // The try/finally keeps the pose stack balanced: if the layer throws, endWearable still
        // runs for a successful beginWearable.
        try {
            layer.m_6494_(poseStack, buffer, packedLight, player,
                    player.f_267362_.m_267590_(partialTicks),
                    player.f_267362_.m_267711_(partialTicks),
                    partialTicks, bob, yRot, xRot);
        } finally {
            // endWearable is paired only with a true result from beginWearable. On false, the
            // layer has drawn with the stack as it was, and there is nothing to end.
            if (posed) {
                AccessoryPoseSync.endWearable(poseStack);
            }
        }
    }
}
