/*
 * Wraps the Tool Belt layer so that, in Epic Fight mode, it renders relative to the armature's
 * "Chest" joint, which attachToChest looks up by name. attachToChest calls m_85836_, multiplies in
 * the chest pose, then lifts and flips the stack. It returns true only after all of these are
 * done. renderLayer pushes ToolBeltBodySkip only on that true result. In finally it pops the skip
 * and calls m_85849_ to match the m_85836_. The parent model's body fields are not touched here.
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

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.MathUtils;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.patched.entity.PatchedLivingEntityRenderer;
import yesman.epicfight.client.renderer.patched.layer.PatchedLayer;
import yesman.epicfight.client.world.capabilites.entitypatch.player.AbstractClientPlayerPatch;

/**
 * Moves Tool Belt's {@code ToolBeltLayer} onto Epic Fight's chest joint.
 *
 * In Epic Fight mode the PoseStack is attached to the "Chest" joint, lifted and flipped into
 * vanilla model orientation, and the belt's body-part skip is active while the original
 * layer renders.
 */
@OnlyIn(Dist.CLIENT)
public final class PatchedToolBeltLayer extends PatchedLayer<
        AbstractClientPlayer,
        AbstractClientPlayerPatch<AbstractClientPlayer>,
        PlayerModel<AbstractClientPlayer>,
        RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>> {
    /**
     * The lift amount along y that attachToChest applies after the chest matrix and before the
     * flip.
     */
    private static final float SHOULDER_LIFT = 0.4F;

    /**
     * Does nothing unless toolbelt is loaded. If the class cannot be found or registered, the
     * error is swallowed and the original layer is left as it was.
     */
    static void attach(final PatchedLivingEntityRenderer playerRenderer) {
        if (!ModList.get().isLoaded("toolbelt")) {
            return;
        }
        try {
            @SuppressWarnings({ "rawtypes", "unchecked" })
            final Class<RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>>
                    toolBeltLayer = (Class) Class.forName(
                    "dev.gigaherz.toolbelt.client.ToolBeltLayer");
            playerRenderer.addPatchedLayerAlways(toolBeltLayer, new PatchedToolBeltLayer());
        } catch (Throwable ignored) {
            // Leave Tool Belt's vanilla layer untouched if its client class is unavailable.
        }
    }

    @Override
    protected void renderLayer(
            final AbstractClientPlayerPatch<AbstractClientPlayer> entityPatch,
            final AbstractClientPlayer player,
            final RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> vanillaLayer,
            final PoseStack matStack,
            final MultiBufferSource buffer,
            final int packedLight,
            final OpenMatrix4f[] poses,
            final float bob,
            final float yRot,
            final float xRot,
            final float partialTicks
    ) {
        // With no original layer there is nothing to delegate to.
        if (vanillaLayer == null) {
            return;
        }
        // The && keeps attachToChest from running outside Epic Fight mode, so no m_85836_ happens
        // there and no matching m_85849_ is needed.
        final boolean attached = entityPatch.isEpicFightMode()
                && attachToChest(entityPatch, poses, matStack);
        // Matched by the pop in finally, which uses the same attached condition.
        if (attached) {
            ToolBeltBodySkip.push();
        }
        try {
            vanillaLayer.m_6494_(matStack, buffer, packedLight, player,
                    player.f_267362_.m_267590_(partialTicks),
                    player.f_267362_.m_267711_(partialTicks),
                    partialTicks, bob, yRot, xRot);
        } finally {
            // Runs even if the layer throws. It pops the skip and calls the m_85849_ that balances
            // the m_85836_ made in attachToChest.
            if (attached) {
                ToolBeltBodySkip.pop();
                matStack.m_85849_();
            }
        }
    }

    /**
     * Every false return happens before m_85836_, so a false result leaves matStack untouched and
     * the caller has nothing to undo.
     */
    private static boolean attachToChest(
            final AbstractClientPlayerPatch<AbstractClientPlayer> entityPatch,
            final OpenMatrix4f[] poses,
            final PoseStack matStack
    ) {
        final Armature armature = entityPatch.getArmature();
        // A missing armature or missing poses means there is no joint matrix to use.
        if (armature == null || poses == null) {
            return false;
        }
        // Finds the joint by name, so it works for any armature that has a "Chest" joint, not only
        // humanoid ones.
        final Joint chest = armature.searchJointByName("Chest");
        // The id must index poses. For example, with 20 poses, ids 0 to 19 pass.
        if (chest == null || chest.getId() < 0 || chest.getId() >= poses.length) {
            return false;
        }
        // From here on the steps always complete and return true.
        matStack.m_85836_();
        MathUtils.mulStack(matStack, poses[chest.getId()]);
        // Applied after the chest matrix, so the lift is measured in the joint's own frame.
        matStack.m_85837_(0.0D, SHOULDER_LIFT, 0.0D);
        // The -1, -1, 1 arguments are the flip described above. The third axis is left as is.
        matStack.m_85841_(-1.0F, -1.0F, 1.0F);
        return true;
    }
}
