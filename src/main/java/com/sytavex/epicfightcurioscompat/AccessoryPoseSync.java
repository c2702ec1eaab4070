/*
 * Temporarily drives a vanilla HumanoidModel's seven parts from the Epic Fight pose for one
 * accessory render. begin stores the part references and their nine pose values each. apply builds
 * a base skinning matrix from the binding's base joint, rewrites each part's pose relative to that
 * base, and multiplies the base into the pose stack's top entry. restore writes the saved values
 * back and clears the references. The static render and beginWearable/endWearable paths all use
 * the single SHARED instance, guarded by busy: a call made while it is set returns false, so the
 * values SHARED has saved cannot be overwritten. render also copies the posed model onto the
 * entity renderer's own model through BorrowedModel, and reverts that model afterwards.
 */
package com.sytavex.epicfightcurioscompat;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.ICurioRenderer;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Makes a custom Curios renderer's parts follow the Epic Fight pose.
 * <p>
 * The {@link HumanoidModel} parts are placed from the Epic Fight bones
 * (mapped by {@link AccessoryBoneBinding}) relative to a base bone whose
 * matrix is pushed onto the pose stack. The original part values are
 * saved beforehand and restored afterwards.
 */
final class AccessoryPoseSync {
    /**
     * supports demands all eleven names; apply looks up Head and the binding's joints by name
     * without a null check, so callers test supports first.
     */
    private static final String[] REQUIRED_JOINTS = {
        "Head", "Chest", "Torso", "Arm_R", "Hand_R", "Arm_L",
        "Hand_L", "Thigh_R", "Leg_R", "Thigh_L", "Leg_L"
    };

    /**
     * Sizes parts and saved; the index order must agree with begin, apply and
     * BorrowedModel.partsOf.
     */
    private static final int PART_COUNT = 7; // 0 head,1 hat,2 body,3 rightArm,4 leftArm,5 rightLeg,6 leftLeg

    /** Dispatch contexts reuse one instance: no per-entity allocation. */
    private static final AccessoryPoseSync SHARED = new AccessoryPoseSync();

    /**
     * Passed as the Y argument of m_85837_ before apply multiplies in the base matrix.
     */
    private static final double ARTIFACTS_BELT_LIFT = 0.25;

    /**
     * Holds references to the model's own parts, not copies; null outside a begin/restore pair.
     */
    private final ModelPart[] parts = new ModelPart[PART_COUNT];
    /**
     * Row i is the snapshot of parts[i]; indices 0 to 8 follow the order used by write.
     */
    private final float[][] saved = new float[PART_COUNT][AccessoryPoseMath.POSE_SIZE];
    private final float[] pose = new float[AccessoryPoseMath.POSE_SIZE];
    /**
     * Scratch matrices, overwritten on every apply or place call, so one instance cannot run two
     * applies at once.
     */
    private final Matrix4f vanillaToModel = new Matrix4f();
    private final Matrix4f base = new Matrix4f();
    private final Matrix4f baseInverse = new Matrix4f();
    private final Matrix4f skin = new Matrix4f();
    private final Matrix4f scratch = new Matrix4f();
    private final Matrix4f partMatrix = new Matrix4f();
    private final Matrix3f normal = new Matrix3f();
    /**
     * Only SHARED's flag is checked and set here; it stays true from setup until the matching
     * cleanup.
     */
    private boolean busy;

    /**
     * A null armature gives false, and so does the first missing joint name.
     */
    static boolean supports(Armature armature) {
        if (armature == null) {
            return false;
        }
        for (String name : REQUIRED_JOINTS) {
            if (armature.searchJointByName(name) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false without touching the model, stack or shared state when SHARED is busy, an
     * input is null, there is no parent renderer, the model is not humanoid, or joints are
     * missing. It returns true after the curio renderer has run, and exceptions pass through after
     * cleanup.
     */
    static boolean render(
        String slotId, SlotContext slotContext, ICurioRenderer renderer,
        LivingEntityPatch<LivingEntity> entityPatch, LivingEntity entity,
        ItemStack stack, PoseStack poseStack, MultiBufferSource buffers,
        int packedLight, OpenMatrix4f[] poses, float partialTicks
    ) {
        if (SHARED.busy || renderer == null || entityPatch == null) {
            return false;
        }
        LivingEntityRenderer<?, ?> parent =
            ClientCuriosCompat.parentRenderer(entity);
        if (parent == null) {
            return false;
        }
        EntityModel<?> entityModel = parent.m_7200_();
        if (!(entityModel instanceof HumanoidModel<?> humanoid)
            || !supports(entityPatch.getArmature())) {
            return false;
        }

        // Read before any model state changes; it decides whether the sitting override is stacked
        // on the standing one.
        boolean sitting = ClientCuriosCompat.isEditorCrouchPose(entity);
        SHARED.begin(humanoid);
        boolean wasCrouching = humanoid.f_102817_;
        // Clear the crouch flag while rendering; it is restored afterwards.
        boolean previousGate = AccessoryCrouchGate.begin();
        humanoid.f_102817_ = false;
        // Set only after begin has saved the parts, so the finally block's restore always has
        // parts to write back.
        SHARED.busy = true;
        poseStack.m_85836_();
        try {
            // The lift is applied before the base matrix is multiplied in, so it moves along the
            // pose stack's current Y axis, not along a bone's axis.
            if (isArtifactsBelt(slotId, stack)) {
                poseStack.m_85837_(0.0, ARTIFACTS_BELT_LIFT, 0.0);
            }
            SHARED.apply(
                entityPatch.getArmature(), poses,
                AccessoryBoneBinding.forSlot(slotId), poseStack
            );
            ClientCuriosCompat.PatchedCuriosLayerRenderer
                .applyCurioEditorTransform(
                    poseStack,
                    CuriosEditorConfig.getStandingOverride(
                        slotContext, stack
                    )
                );
            // Runs after the standing override, so the sitting transform is composed on top of it
            // rather than replacing it.
            if (sitting) {
                ClientCuriosCompat.PatchedCuriosLayerRenderer
                    .applyCurioEditorTransform(
                        poseStack,
                        CuriosEditorConfig.getSittingOverride(
                            slotContext, stack
                        )
                    );
            }

            // Null when the entity renderer's model is the posed model itself or is not humanoid;
            // nothing then needs restoring.
            BorrowedModel borrowed =
                BorrowedModel.take(entity, humanoid);
            try {
                // Head yaw and pitch come from the posed head part, so the curio sees the Epic
                // Fight head angles rather than the vanilla ones.
                renderer.render(
                    stack, slotContext, poseStack, parent, buffers,
                    packedLight,
                    entity.f_267362_.m_267590_(partialTicks), 0.0F,
                    partialTicks, entity.f_19797_ + partialTicks,
                    SHARED.headYawDegrees(), SHARED.headPitchDegrees()
                );
            } finally {
                if (borrowed != null) {
                    borrowed.restore();
                }
            }
            return true;
        } finally {
            // Unwinds in reverse order of setup; SHARED.restore comes last because it also clears
            // the part references.
            poseStack.m_85849_();
            SHARED.busy = false;
            AccessoryCrouchGate.end(previousGate);
            humanoid.f_102817_ = wasCrouching;
            SHARED.restore();
        }
    }

    /**
     * Poses a wearable model's parts from the Epic Fight pose and pushes
     * the base matrix; {@link #endWearable} undoes both. Returns false if
     * the model or armature does not support the pose sync, or if posing
     * fails.
     */
    static boolean beginWearable(
        HumanoidModel<?> model, Armature armature, OpenMatrix4f[] poses,
        String slotId, PoseStack poseStack
    ) {
        if (SHARED.busy || model == null || armature == null
            || !supports(armature)) {
            return false;
        }
        // busy is set before begin so that no nested call can start while the parts are half
        // overwritten.
        SHARED.busy = true;
        SHARED.begin(model);
        poseStack.m_85836_();
        // On success, the pushed matrix and posed parts stay in place until endWearable; callers
        // must call endWearable only after this returned true.
        try {
            SHARED.apply(
                armature, poses, AccessoryBoneBinding.forSlot(slotId),
                poseStack
            );
            return true;
        } catch (Throwable failure) {
            // begin() already overwrote the parts, so restore them before
            // releasing the shared context.
            poseStack.m_85849_();
            SHARED.restore();
            SHARED.busy = false;
            return false;
        }
    }

    /**
     * Precondition: a beginWearable call returned true and has not been ended yet; restore writes
     * into the parts recorded there.
     */
    static void endWearable(PoseStack poseStack) {
        poseStack.m_85849_();
        SHARED.restore();
        SHARED.busy = false;
    }

    /**
     * Stores references to the model's own parts and copies nine floats from each; apply then
     * writes into those same parts, so restore must follow.
     */
    void begin(HumanoidModel<?> model) {
        parts[0] = model.f_102808_;
        parts[1] = model.f_102809_;
        parts[2] = model.f_102810_;
        parts[3] = model.f_102811_;
        parts[4] = model.f_102812_;
        parts[5] = model.f_102813_;
        parts[6] = model.f_102814_;
        for (int i = 0; i < PART_COUNT; i++) {
            ModelPart part = parts[i];
            float[] s = saved[i];
            s[0] = part.f_104200_;
            s[1] = part.f_104201_;
            s[2] = part.f_104202_;
            s[3] = part.f_104203_;
            s[4] = part.f_104204_;
            s[5] = part.f_104205_;
            s[6] = part.f_233553_;
            s[7] = part.f_233554_;
            s[8] = part.f_233555_;
        }
    }

    /**
     * Clearing each slot keeps no part reference alive between renders.
     */
    void restore() {
        for (int i = 0; i < PART_COUNT; i++) {
            write(parts[i], saved[i]);
            parts[i] = null;
        }
    }

    /**
     * After a place call, the part matrix is baseInverse·skin(joint)·vanillaToModel·rest. Once
     * base is multiplied into the stack, drawing yields stack·skin·vanillaToModel·rest. For the
     * base joint itself, the part keeps its rest pose.
     */
    void apply(
        Armature armature, OpenMatrix4f[] poses,
        AccessoryBoneBinding binding, PoseStack poseStack
    ) {
        // JOML post-multiplies, so a point is first moved by (0, -1.501, 0) and then scaled: the
        // origin ends at (0, 1.501, 0).
        vanillaToModel.scaling(-1.0F, -1.0F, 1.0F).translate(0.0F, -1.501F, 0.0F);
        skinMatrix(armature, poses, binding.base, base).mul(vanillaToModel);
        base.invert(baseInverse);

        // Each part is placed from its bound joint, relative to the base.
        place(0, armature, poses, "Head");
        // The hat follows the Head joint, like the head, so both stay aligned.
        place(1, armature, poses, "Head");
        place(2, armature, poses, binding.body);
        place(3, armature, poses, binding.rightArm);
        place(4, armature, poses, binding.leftArm);
        place(5, armature, poses, binding.rightLeg);
        place(6, armature, poses, binding.leftLeg);

        // Done once after all parts are placed; the second matrix is updated with base's normal
        // matrix so that normals agree with the transform.
        poseStack.m_85850_().m_252922_().mul(base);
        poseStack.m_85850_().m_252943_().mul(base.normal(normal));
    }

    /**
     * Converts radians to degrees: a value of 1.5708 gives about 90.
     */
    float headYawDegrees() {
        return parts[0].f_104204_ * (180.0F / (float) Math.PI);
    }

    float headPitchDegrees() {
        return parts[0].f_104203_ * (180.0F / (float) Math.PI);
    }

    /**
     * The rest pose is composed with unit scale, then the decomposed result replaces all nine
     * values of the part.
     */
    private void place(
        int partIndex, Armature armature, OpenMatrix4f[] poses,
        String jointName
    ) {
        ModelPart part = parts[partIndex];
        PartPose rest = part.m_233566_();
        AccessoryPoseMath.compose(
            rest.f_171405_, rest.f_171406_, rest.f_171407_,
            rest.f_171408_, rest.f_171409_, rest.f_171410_,
            1.0F, 1.0F, 1.0F, scratch
        );
        partMatrix.set(baseInverse)
            .mul(skinMatrix(armature, poses, jointName, skin))
            .mul(vanillaToModel)
            .mul(scratch);
        AccessoryPoseMath.decompose(partMatrix, pose);
        write(part, pose);
    }

    /**
     * Examples: "curios:belt" becomes "belt" and is true; a bare "waist" is true. "waist:" keeps
     * its colon, because nothing follows the separator, and is false. A null slot id becomes ""
     * and is false. Items from other namespaces are false.
     */
    private static boolean isArtifactsBelt(String slotId, ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        ResourceLocation item = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (item == null || !"artifacts".equals(item.m_135827_())) {
            return false;
        }
        String normalized = slotId == null ? "" : slotId;
        int separator = normalized.indexOf(':');
        if (separator >= 0 && separator + 1 < normalized.length()) {
            normalized = normalized.substring(separator + 1);
        }
        return "belt".equals(normalized) || "waist".equals(normalized);
    }

    /**
     * dest becomes poses[id]·toOrigin and is returned for chaining; a null joint is dereferenced,
     * so the name must exist in the armature.
     */
    private static Matrix4f skinMatrix(
        Armature armature, OpenMatrix4f[] poses, String jointName,
        Matrix4f dest
    ) {
        Joint joint = armature.searchJointByName(jointName);
        OpenMatrix4f.exportToMojangMatrix(poses[joint.getId()], dest);
        return dest.mul(OpenMatrix4f.exportToMojangMatrix(joint.getToOrigin()));
    }

    /**
     * Writes in the same index order that begin and the BorrowedModel constructor use to save.
     */
    private static void write(ModelPart part, float[] values) {
        part.f_104200_ = values[0];
        part.f_104201_ = values[1];
        part.f_104202_ = values[2];
        part.f_104203_ = values[3];
        part.f_104204_ = values[4];
        part.f_104205_ = values[5];
        part.f_233553_ = values[6];
        part.f_233554_ = values[7];
        part.f_233555_ = values[8];
    }

    /**
     * Copies the synced pose onto the entity renderer's own humanoid
     * model when it differs from the posed one, saving its part values
     * first so they can be restored after the render.
     */
    private static final class BorrowedModel {
        private final HumanoidModel<?> model;
        /**
         * This snapshot is taken in the constructor, before copyProperties overwrites the model.
         */
        private final float[][] saved = new float[PART_COUNT][AccessoryPoseMath.POSE_SIZE];

        private BorrowedModel(HumanoidModel<?> model) {
            this.model = model;
            ModelPart[] modelParts = partsOf(model);
            for (int i = 0; i < PART_COUNT; i++) {
                ModelPart part = modelParts[i];
                float[] s = saved[i];
                s[0] = part.f_104200_;
                s[1] = part.f_104201_;
                s[2] = part.f_104202_;
                s[3] = part.f_104203_;
                s[4] = part.f_104204_;
                s[5] = part.f_104205_;
                s[6] = part.f_233553_;
                s[7] = part.f_233554_;
                s[8] = part.f_233555_;
            }
        }

        /**
         * Returns null when the entity renderer is not a LivingEntityRenderer, its model is not
         * humanoid, or the model is the posed one itself; in that last case nothing needs copying.
         */
        private static BorrowedModel take(
            LivingEntity entity, HumanoidModel<?> posed
        ) {
            EntityRenderer<?> entityRenderer =
                Minecraft.m_91087_()
                    .m_91290_().m_114382_(entity);
            if (!(entityRenderer instanceof LivingEntityRenderer<?, ?> living)) {
                return null;
            }
            if (!(living.m_7200_() instanceof HumanoidModel<?> humanoid)
                || humanoid == posed) {
                return null;
            }
            BorrowedModel borrowed = new BorrowedModel(humanoid);
            copyProperties(posed, humanoid);
            return borrowed;
        }

        /**
         * Writes back only the seven part snapshots taken by the constructor.
         */
        private void restore() {
            ModelPart[] modelParts = partsOf(model);
            for (int i = 0; i < PART_COUNT; i++) {
                write(modelParts[i], saved[i]);
            }
        }

        /**
         * Raw parameter types let two models with different wildcard type arguments be passed to
         * m_102872_ together.
         */
        private static void copyProperties(
            HumanoidModel from, HumanoidModel to
        ) {
            from.m_102872_(to);
        }

        /**
         * Builds a new array on each call, in the same part order as begin.
         */
        private static ModelPart[] partsOf(HumanoidModel<?> model) {
            return new ModelPart[] {
                model.f_102808_, model.f_102809_, model.f_102810_,
                model.f_102811_, model.f_102812_, model.f_102813_,
                model.f_102814_
            };
        }
    }

}
