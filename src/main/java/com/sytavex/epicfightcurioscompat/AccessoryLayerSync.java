/*
 * Adds a pose-synced render layer to an Epic Fight patched renderer for each listed layer class
 * that can be loaded, and skips any name that cannot. At render time SyncedLayer checks whether
 * the vanilla layer's model is a HumanoidModel and the armature has every joint AccessoryPoseSync
 * requires. If so, it saves the model parts, poses them from the Epic Fight bones, renders the
 * vanilla layer with the crouch flag cleared, then restores the flag, the gate and the parts.
 * Otherwise it hands the call to a RenderOriginalModelLayer anchored at Root. Each SyncedLayer
 * owns its own AccessoryPoseSync, so saved part values are never shared between layers.
 */
package com.sytavex.epicfightcurioscompat;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.api.utils.math.Vec3f;
import yesman.epicfight.client.renderer.patched.entity.PatchedLivingEntityRenderer;
import yesman.epicfight.client.renderer.patched.layer.PatchedLayer;
import yesman.epicfight.client.renderer.patched.layer.RenderOriginalModelLayer;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Renders accessory layers (e.g. Relics' wings) on the Epic Fight player.
 * <p>
 * When the layer's model is humanoid and the armature has the required
 * joints, the model parts are posed from the Epic Fight bones before the
 * vanilla layer renders; otherwise the layer is drawn through Epic
 * Fight's original-model layer anchored at the Root joint.
 */
final class AccessoryLayerSync {
    /**
     * Looked up by string through findClass, so the code does not depend on these classes at
     * compile time.
     */
    private static final String[] LAYER_CLASSES = {
        "it.hurts.sskirillss.relics.client.models.layers.WingsLayer"
    };

    /**
     * Becomes the Y offset of the fallback's Root anchor for every SyncedLayer built by attach.
     */
    private static final float PLAYER_ROOT_HEIGHT = 0.75F;

    private AccessoryLayerSync() {
    }

    /**
     * Each loadable class gets a new SyncedLayer with torso false, so no two registered layers
     * share pose or scratch state.
     */
    static void attach(PatchedLivingEntityRenderer renderer) {
        for (String className : LAYER_CLASSES) {
            Class<?> layerClass = findClass(className);
            if (layerClass != null) {
                renderer.addPatchedLayerAlways(
                    layerClass, new SyncedLayer(PLAYER_ROOT_HEIGHT, false));
            }
        }
    }

    /**
     * The false argument loads the class without running its static initializers; both
     * ClassNotFoundException and LinkageError become null, which attach treats as absent.
     */
    private static Class<?> findClass(String className) {
        try {
            return Class.forName(
                className, false,
                AccessoryLayerSync.class.getClassLoader()
            );
        } catch (ClassNotFoundException | LinkageError ignored) {
            return null;
        }
    }

    private static final class SyncedLayer
            extends PatchedLayer<LivingEntity,
            LivingEntityPatch<LivingEntity>, EntityModel<LivingEntity>,
            RenderLayer<LivingEntity, EntityModel<LivingEntity>>> {
        /**
         * begin stores the humanoid parts here and restore writes them back, so the two calls must
         * stay paired within one renderLayer call.
         */
        private final AccessoryPoseSync sync = new AccessoryPoseSync();
        private final RenderOriginalModelLayer<LivingEntity,
            LivingEntityPatch<LivingEntity>, EntityModel<LivingEntity>>
            fallback;
        /**
         * Built once from the torso flag and reused for every frame this layer renders.
         */
        private final AccessoryBoneBinding binding;

        /**
         * The fallback anchor is (0, rootHeight, 0) with zero rotation; with PLAYER_ROOT_HEIGHT
         * that is (0, 0.75, 0).
         */
        private SyncedLayer(float rootHeight, boolean torso) {
            this.binding = AccessoryBoneBinding.of(
                false, torso, false, false);
            this.fallback = new RenderOriginalModelLayer<>(
                "Root", new Vec3f(0.0F, rootHeight, 0.0F),
                new Vec3f(0.0F, 0.0F, 0.0F)
            );
        }

        @Override
        protected void renderLayer(
            LivingEntityPatch<LivingEntity> entityPatch,
            LivingEntity livingEntity,
            RenderLayer<LivingEntity, EntityModel<LivingEntity>> vanillaLayer,
            PoseStack poseStack, MultiBufferSource buffers, int packedLight,
            OpenMatrix4f[] poses, float bob, float yRot, float xRot,
            float partialTicks
        ) {
            // Returns before any model, flag or pose stack state is touched.
            if (vanillaLayer == null) {
                return;
            }

            Armature armature = entityPatch.getArmature();
            EntityModel<?> entityModel = vanillaLayer.m_117386_();
            // Both conditions are needed: sync.apply reads humanoid parts and looks up joints by
            // name without null checks.
            if (entityModel instanceof HumanoidModel<?> humanoid
                    && AccessoryPoseSync.supports(armature)) {
                this.sync.begin(humanoid);
                // The flag and gate states are read before anything is changed, so the finally
                // block can put back exactly what it found.
                boolean wasCrouching = humanoid.f_102817_;
                boolean previousGate = AccessoryCrouchGate.begin();
                // Clear the crouch flag while rendering so the vanilla
                // crouch offset is not added on top of the synced pose.
                humanoid.f_102817_ = false;
                // Matched by m_85849_ in the finally block, so the stack depth is the same after a
                // normal return or an exception.
                poseStack.m_85836_();
                try {
                    this.sync.apply(
                        armature, poses, this.binding, poseStack);
                    // The vanilla layer runs against parts that have already been overwritten by
                    // sync.apply, and gets the two f_267362_ values interpolated at partialTicks.
                    vanillaLayer.m_6494_(
                        poseStack, buffers, packedLight,
                        livingEntity,
                        livingEntity.f_267362_.m_267590_(partialTicks),
                        livingEntity.f_267362_.m_267711_(partialTicks),
                        partialTicks, bob, yRot, xRot
                    );
                } finally {
                    // Cleanup runs in reverse order of setup and even when rendering throws, so
                    // the model is not left posed or with its crouch flag cleared.
                    poseStack.m_85849_();
                    AccessoryCrouchGate.end(previousGate);
                    humanoid.f_102817_ = wasCrouching;
                    this.sync.restore();
                }
            } else {
                // Used for non-humanoid models or armatures that lack a required joint; it draws
                // the layer from the Root-anchored original model instead.
                this.fallback.renderLayer(
                    livingEntity, entityPatch, vanillaLayer,
                    poseStack, buffers, packedLight,
                    poses, bob, yRot, xRot, partialTicks
                );
            }
        }
    }
}
