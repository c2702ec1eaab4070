// Stand-in for Epic Fight's RenderOriginalModelLayer: draws the vanilla layer in the named joint's
// space, moved by the translation, turned by the rotation (degrees) and then into vanilla model
// orientation.
package yesman.epicfight.client.renderer.patched.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.utils.math.MathUtils;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.api.utils.math.Vec3f;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public class RenderOriginalModelLayer<E extends LivingEntity, T extends LivingEntityPatch<E>, M extends EntityModel<E>>
        extends PatchedLayer<E, T, M, RenderLayer<E, M>> {
    private final String jointName;
    private final Vec3f translation;
    private final Vec3f rotation;

    public RenderOriginalModelLayer(String jointName, Vec3f translation, Vec3f rotation) {
        this.jointName = jointName;
        this.translation = translation;
        this.rotation = rotation;
    }

    @Override
    protected void renderLayer(T entitypatch, E entity, RenderLayer<E, M> vanillaLayer, PoseStack poseStack,
            MultiBufferSource buffers, int packedLight, OpenMatrix4f[] poses, float bob, float yRot, float xRot,
            float partialTicks) {
        Joint joint = entitypatch.getArmature().searchJointByName(jointName);
        poseStack.m_85836_();
        if (joint != null) {
            MathUtils.mulStack(poseStack, poses[joint.getId()]);
        }
        poseStack.m_252880_(translation.x, translation.y, translation.z);
        poseStack.m_252781_(Axis.f_252529_.m_252977_(rotation.x));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(rotation.y));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(rotation.z));
        poseStack.m_85841_(-1.0F, -1.0F, 1.0F);
        vanillaLayer.m_6494_(poseStack, buffers, packedLight, entity, entity.f_267362_.m_267590_(partialTicks),
                entity.f_267362_.m_267711_(partialTicks), partialTicks, bob, yRot, xRot);
        poseStack.m_85849_();
    }
}
