/*
 * Wraps the Modular Backpacks layer so that, in Epic Fight mode, it renders on the armature's
 * "Chest" joint. While it renders, the parent model's body is zeroed and ModularBackpackBodySkip
 * is active. attach registers the wrapper only when the mod is loaded and its layer class
 * resolves. renderLayer sets up three pieces of state only after a successful attach: the skip
 * push, the zeroed body fields and the stack change made by ShoulderModelSpace.attach. It undoes
 * all three in finally, so they hold only for the original layer's render call, even if that call
 * throws. Unlike the Beans wrapper, it applies no editor offset.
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

import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.patched.entity.PatchedLivingEntityRenderer;
import yesman.epicfight.client.renderer.patched.layer.PatchedLayer;
import yesman.epicfight.client.world.capabilites.entitypatch.player.AbstractClientPlayerPatch;

/**
 * Moves Modular Backpacks' {@code BackpackRenderLayer} onto Epic Fight's chest joint.
 *
 * In Epic Fight mode the layer's PoseStack is attached to the chest joint, the parent model's
 * body part is zeroed and the backpack's body-part skip is active while the original layer
 * renders.
 */
@OnlyIn(Dist.CLIENT)
public final class PatchedModularBackpackLayer extends PatchedLayer<
        AbstractClientPlayer,
        AbstractClientPlayerPatch<AbstractClientPlayer>,
        PlayerModel<AbstractClientPlayer>,
        RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>> {
    /**
     * The class is looked up by name at runtime, so this class never needs the mod's classes when
     * it loads.
     */
    private static final String LAYER = "it.mralxart.modular_backpacks.client.layers"
            + ".BackpackRenderLayer";

    /**
     * Does nothing unless modular_backpacks is loaded.
     */
    static void attach(final PatchedLivingEntityRenderer playerRenderer) {
        if (!ModList.get().isLoaded("modular_backpacks")) {
            return;
        }
        try {
            @SuppressWarnings({ "rawtypes", "unchecked" })
            final Class<RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>> layerClass =
                    (Class) Class.forName(LAYER);
            playerRenderer.addPatchedLayerAlways(layerClass, new PatchedModularBackpackLayer());
        } catch (Throwable ignored) {
            // Leave vanilla rendering untouched if the layer class is unavailable.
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
        // Outside Epic Fight mode attach is never called, so the original layer renders exactly as
        // it would unwrapped.
        final boolean attached = entityPatch.isEpicFightMode()
                && ShoulderModelSpace.attach(entityPatch.getArmature(), poses, matStack, "Chest", true);
        // The parent model's body is only touched while attached.
        final ModelPart body = attached ? vanillaLayer.m_117386_().f_102810_ : null;
        // Read back only when body is non-null, which is also when they are overwritten.
        float bodyX = 0.0F;
        float bodyY = 0.0F;
        float bodyZ = 0.0F;
        float bodyXRot = 0.0F;
        float bodyYRot = 0.0F;
        float bodyZRot = 0.0F;
        // Matched by the pop in finally, which uses the same attached condition.
        if (attached) {
            ModularBackpackBodySkip.push();
        }
        // All six fields are saved before they are zeroed, so finally can restore them exactly.
        if (body != null) {
            bodyX = body.f_104200_;
            bodyY = body.f_104201_;
            bodyZ = body.f_104202_;
            bodyXRot = body.f_104203_;
            bodyYRot = body.f_104204_;
            bodyZRot = body.f_104205_;
            body.f_104200_ = 0.0F;
            body.f_104201_ = 0.0F;
            body.f_104202_ = 0.0F;
            body.f_104203_ = 0.0F;
            body.f_104204_ = 0.0F;
            body.f_104205_ = 0.0F;
        }
        try {
            // The two limb arguments come from the player's f_267362_, interpolated with
            // partialTicks.
            vanillaLayer.m_6494_(matStack, buffer, packedLight, player,
                    player.f_267362_.m_267590_(partialTicks),
                    player.f_267362_.m_267711_(partialTicks),
                    partialTicks, bob, yRot, xRot);
        } finally {
            // Restored in finally, so an exception from the layer cannot leave the shared body
            // zeroed for later layers.
            if (body != null) {
                body.f_104200_ = bodyX;
                body.f_104201_ = bodyY;
                body.f_104202_ = bodyZ;
                body.f_104203_ = bodyXRot;
                body.f_104204_ = bodyYRot;
                body.f_104205_ = bodyZRot;
            }
            // The skip flag and the stack state both come from a successful attach, so both are
            // undone only in that case.
            if (attached) {
                ModularBackpackBodySkip.pop();
                matStack.m_85849_();
            }
        }
    }
}
