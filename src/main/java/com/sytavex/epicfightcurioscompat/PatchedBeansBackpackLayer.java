/*
 * Wraps a Beans' Backpacks render layer so that, in Epic Fight mode, it draws on the armature's
 * "Chest" joint and then hands off to the original layer. attach tries each known class name and
 * registers a wrapper for every name that loads. renderLayer pairs each setup step with an undo in
 * finally. BeansBodySkip is pushed and popped, the six body fields are saved, zeroed and restored,
 * and m_85849_ is called only when attach succeeded. If the original layer throws, the shared
 * model and PoseStack are still put back as they were.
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
 * Replaces Beans' Backpacks' {@code BackFeature} with an Epic Fight patched layer.
 *
 * In Epic Fight mode the PoseStack is attached to the chest joint, the "back" editor offset
 * is applied and the parent model's body part is zeroed while the original layer renders,
 * then everything is restored.
 */
@OnlyIn(Dist.CLIENT)
public final class PatchedBeansBackpackLayer extends PatchedLayer<
		AbstractClientPlayer,
		AbstractClientPlayerPatch<AbstractClientPlayer>,
		PlayerModel<AbstractClientPlayer>,
		RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>> {
	/**
	 * Two candidate locations for the same layer class. attach tries both names, so whichever one
	 * exists gets wrapped, and both would be wrapped if both loaded.
	 */
	private static final String[] LAYER_CLASSES = {
			"com.beansgalaxy.backpacks.client.renderer.features.BackFeature",
			"com.beansgalaxy.backpacks.client.renderer.BackFeature"
	};

	/**
	 * Does nothing unless beansbackpacks is loaded. A failure to load a name or to register it is
	 * swallowed, and the loop moves on to the next name.
	 */
	static void attach(final PatchedLivingEntityRenderer playerRenderer) {
		if (!ModList.get().isLoaded("beansbackpacks")) {
			return;
		}
		for (final String className : LAYER_CLASSES) {
			try {
				@SuppressWarnings({ "rawtypes", "unchecked" })
				final Class<RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>> layerClass =
						(Class) Class.forName(className);
				playerRenderer.addPatchedLayerAlways(layerClass, new PatchedBeansBackpackLayer());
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
		// With no original layer there is nothing to delegate to, so nothing is drawn.
		if (vanillaLayer == null) {
			return;
		}
		// Short-circuits outside Epic Fight mode: attach is never called and attached stays false.
		// The layer then renders with the stack, body and skip flag untouched.
		final boolean attached = entityPatch.isEpicFightMode() && ShoulderModelSpace.attach(entityPatch.getArmature(), poses, matStack, "Chest", true);
		if (attached) {
			// The "back" offset is applied only after a successful attach, so it is added on top
			// of the chest transform.
			ClientCuriosCompat.applyFirstEditorOffset(matStack, player, "back", true);
		}
		// body is null whenever attached is false, and that null gates the save, zero and restore
		// steps below.
		final ModelPart body = attached ? vanillaLayer.m_117386_().f_102810_ : null;
		// These zeros are read back only when body is non-null, which is also when they are
		// overwritten, so they never reach a part.
		float bodyX = 0.0F;
		float bodyY = 0.0F;
		float bodyZ = 0.0F;
		float bodyXRot = 0.0F;
		float bodyYRot = 0.0F;
		float bodyZRot = 0.0F;
		// Matched by the pop in finally, which uses the same attached condition.
		if (attached) {
			BeansBodySkip.push();
		}
		// The values are saved before they are zeroed so finally can restore them exactly. Zeroing
		// keeps the body's own offset and rotation from adding to the chest transform.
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
			// Runs even if the layer throws, so the shared model never keeps the zeroed body.
			if (body != null) {
				body.f_104200_ = bodyX;
				body.f_104201_ = bodyY;
				body.f_104202_ = bodyZ;
				body.f_104203_ = bodyXRot;
				body.f_104204_ = bodyYRot;
				body.f_104205_ = bodyZRot;
			}
			// Undoes attach-time state only when attach succeeded. The skip is popped first, then
			// m_85849_ is called.
			if (attached) {
				BeansBodySkip.pop();
				matStack.m_85849_();
			}
		}
	}
}
