/*
 * Wraps Eidolon's raven layer, from either of two known packages, so that in Epic Fight mode it
 * renders relative to the armature's "Chest" joint. attach registers a wrapper for each class name
 * that resolves, provided either mod id is loaded. renderLayer does no body or skip handling. It
 * attaches the stack, delegates to the original layer, and calls m_85849_ in finally only if
 * attach succeeded.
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
 * Moves Eidolon's raven render onto the EF chest joint.
 *
 * The {@code RavenVariantLayer} is wrapped and, in Epic Fight mode, its PoseStack is
 * attached to the chest joint before delegating to the original layer.
 */
@OnlyIn(Dist.CLIENT)
public final class PatchedRavenShoulderLayer extends PatchedLayer<
        AbstractClientPlayer,
        AbstractClientPlayerPatch<AbstractClientPlayer>,
        PlayerModel<AbstractClientPlayer>,
        RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>> {
    /**
     * One name per mod variant. Both are tried, and any name that fails to load is skipped.
     */
    private static final String[] LAYER_CLASSES = {
            "elucent.eidolon.client.renderer.RavenVariantLayer",
            "alexthw.eidolon_repraised.client.renderer.RavenVariantLayer"
    };

    /**
     * Skips entirely only when neither eidolon nor eidolon_repraised is loaded. Load or
     * registration failures are swallowed for each name.
     */
    static void attach(final PatchedLivingEntityRenderer playerRenderer) {
        if (!ModList.get().isLoaded("eidolon") && !ModList.get().isLoaded("eidolon_repraised")) {
            return;
        }
        for (final String className : LAYER_CLASSES) {
            try {
                @SuppressWarnings({ "rawtypes", "unchecked" })
                final Class<RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>> layerClass =
                        (Class) Class.forName(className);
                playerRenderer.addPatchedLayerAlways(layerClass, new PatchedRavenShoulderLayer());
            } catch (final Throwable ignored) {
            }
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
        // Outside Epic Fight mode, or if attach fails, attached is false and the stack is passed
        // through unchanged.
        final boolean attached = entityPatch.isEpicFightMode()
                && ShoulderModelSpace.attach(entityPatch.getArmature(), poses, matStack, "Chest", true);
        // The two limb arguments come from the player's f_267362_, interpolated with partialTicks.
        try {
            vanillaLayer.m_6494_(matStack, buffer, packedLight, player,
                    player.f_267362_.m_267590_(partialTicks),
                    player.f_267362_.m_267711_(partialTicks),
                    partialTicks, bob, yRot, xRot);
        } finally {
            // Undoes only the stack state left by a successful attach. It runs even if the layer
            // throws.
            if (attached) {
                matStack.m_85849_();
            }
        }
    }
}
