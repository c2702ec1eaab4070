/*
 * Runs a backpack layer on the humanoid chest joint whenever the armature is a HumanoidArmature
 * whose chest id indexes poses. It does not check whether Epic Fight mode is on. If any check
 * fails, it renders the original layer with the stack as given. Otherwise parentBody finds the
 * layer's parent model by reflection, caching the Method in a static field. The body's nine fields
 * are captured into VanillaModelPartPose and reset. The stack then goes through m_85836_,
 * ChestModelSpace.apply, the render and m_85849_, and the body is restored in finally.
 * renderVanilla always passes zero limb swing and amount.
 */
package com.sytavex.epicfightcurioscompat;

import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Method;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.patched.layer.PatchedLayer;
import yesman.epicfight.model.armature.HumanoidArmature;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Renders a backpack layer on the humanoid chest joint.
 *
 * When the armature has a usable chest joint, the parent model's body part (found
 * reflectively) is reset to the identity pose, the PoseStack is moved into chest model space
 * and the original layer renders; the body pose is restored afterwards. Otherwise the
 * original layer renders unchanged.
 */
final class PatchedReliableBackpackLayer extends PatchedLayer<
        LivingEntity,
        LivingEntityPatch<LivingEntity>,
        HumanoidModel<LivingEntity>,
        RenderLayer<LivingEntity, HumanoidModel<LivingEntity>>> {
    /**
     * Resolved from the class of the first layer that reaches parentBody, then reused for every
     * later layer without checking the layer's class again.
     */
    private static Method parentModelMethod;

    @Override
    protected void renderLayer(
            final LivingEntityPatch<LivingEntity> entityPatch,
            final LivingEntity entity,
            final RenderLayer<LivingEntity, HumanoidModel<LivingEntity>> vanillaLayer,
            final PoseStack matStack,
            final MultiBufferSource buffer,
            final int packedLight,
            final OpenMatrix4f[] poses,
            final float bob,
            final float yRot,
            final float xRot,
            final float partialTicks
    ) {
        // With no original layer there is nothing to render, on either path.
        if (vanillaLayer == null) {
            return;
        }
        final Armature armature = entityPatch.getArmature();
        // Not a HumanoidArmature, or no poses: the layer renders with the stack unchanged and the
        // body left alone.
        if (!(armature instanceof HumanoidArmature humanoidArmature) || poses == null) {
            renderVanilla(vanillaLayer, entity, matStack, buffer, packedLight,
                    bob, yRot, xRot, partialTicks);
            return;
        }
        final Joint chest = humanoidArmature.chest;
        // The id must index poses. For example, with 20 poses, ids 0 to 19 pass, while -1 or 20
        // fall back to the unchanged render.
        if (chest == null || chest.getId() < 0 || chest.getId() >= poses.length) {
            renderVanilla(vanillaLayer, entity, matStack, buffer, packedLight,
                    bob, yRot, xRot, partialTicks);
            return;
        }

        // null when the parent model is not a HumanoidModel or reflection fails. The render still
        // happens, just without the reset.
        final ModelPart body = parentBody(vanillaLayer);
        // Captured before resetBody so that finally can put back all nine values.
        final VanillaModelPartPose original = body == null ? null : VanillaModelPartPose.capture(body);
        if (body != null) {
            resetBody(body);
        }
        // Paired with the m_85849_ in finally, so the stack is balanced even if apply or the
        // render throws.
        matStack.m_85836_();
        try {
            ChestModelSpace.apply(matStack, poses[chest.getId()]);
            renderVanilla(vanillaLayer, entity, matStack, buffer, packedLight,
                    bob, yRot, xRot, partialTicks);
        } finally {
            matStack.m_85849_();
            // original is non-null only when body is, so apply always receives the part it was
            // captured from.
            if (original != null) {
                original.apply(body);
            }
        }
    }

    // Limb swing and limb swing amount are passed as zero.
    private static void renderVanilla(
            final RenderLayer<LivingEntity, HumanoidModel<LivingEntity>> vanillaLayer,
            final LivingEntity entity,
            final PoseStack matStack,
            final MultiBufferSource buffer,
            final int packedLight,
            final float bob,
            final float yRot,
            final float xRot,
            final float partialTicks
    ) {
        // Both paths of renderLayer delegate through here, so limb motion is never passed to the
        // layer.
        vanillaLayer.m_6494_(matStack, buffer, packedLight, entity,
                0.0F, 0.0F, partialTicks, bob, yRot, xRot);
    }

    /**
     * Returns null on any failure, including an exception thrown by the invoked method.
     */
    private static ModelPart parentBody(final RenderLayer<?, ?> vanillaLayer) {
        try {
            Method method = parentModelMethod;
            if (method == null) {
                method = findParentModel(vanillaLayer.getClass());
                parentModelMethod = method;
            }
            // method was found on the first layer's class hierarchy. Invoking it on a layer of an
            // unrelated class throws, and the catch below turns that into null.
            final Object model = method.invoke(vanillaLayer);
            // Only a HumanoidModel yields its f_102810_. Any other model type gives null.
            return model instanceof HumanoidModel<?> humanoid ? humanoid.f_102810_ : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Walks from layerClass up through its superclasses. At each level it tries getParentModel
     * before m_117386_, and returns the first declared match.
     */
    private static Method findParentModel(final Class<?> layerClass) throws NoSuchMethodException {
        for (Class<?> type = layerClass; type != null; type = type.getSuperclass()) {
            for (final String name : new String[]{ "getParentModel", "m_117386_" }) {
                try {
                    final Method method = type.getDeclaredMethod(name);
                    // getDeclaredMethod can return non-public methods, so access is enabled before
                    // the method is invoked.
                    method.setAccessible(true);
                    return method;
                } catch (final NoSuchMethodException ignored) {
                }
            }
        }
        // Reached only when no class in the chain declares either name. parentBody catches this
        // and returns null, and the cache stays null so the next call searches again.
        throw new NoSuchMethodException("getParentModel");
    }

    /**
     * Zeroes the six fields that the other wrappers zero, and also sets the three fields captured
     * as xScale, yScale and zScale to 1.
     */
    private static void resetBody(final ModelPart body) {
        body.f_104200_ = 0.0F;
        body.f_104201_ = 0.0F;
        body.f_104202_ = 0.0F;
        body.f_104203_ = 0.0F;
        body.f_104204_ = 0.0F;
        body.f_104205_ = 0.0F;
        body.f_233553_ = 1.0F;
        body.f_233554_ = 1.0F;
        body.f_233555_ = 1.0F;
    }

    /**
     * A snapshot of exactly the nine fields that resetBody overwrites, so capture followed by
     * apply is a full round trip.
     */
    private record VanillaModelPartPose(
            float x, float y, float z,
            float xRot, float yRot, float zRot,
            float xScale, float yScale, float zScale
    ) {
        /**
         * Reads all nine fields, in the same order as the record's components.
         */
        static VanillaModelPartPose capture(final ModelPart part) {
            return new VanillaModelPartPose(
                    part.f_104200_, part.f_104201_, part.f_104202_,
                    part.f_104203_, part.f_104204_, part.f_104205_,
                    part.f_233553_, part.f_233554_, part.f_233555_);
        }

        /**
         * Writes each stored value back to the field it came from.
         */
        void apply(final ModelPart part) {
            part.f_104200_ = x;
            part.f_104201_ = y;
            part.f_104202_ = z;
            part.f_104203_ = xRot;
            part.f_104204_ = yRot;
            part.f_104205_ = zRot;
            part.f_233553_ = xScale;
            part.f_233554_ = yScale;
            part.f_233555_ = zScale;
        }
    }
}
