// Stand-in for Epic Fight's PatchedLayer: a layer drawn in place of a vanilla layer.
package yesman.epicfight.client.renderer.patched.layer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public abstract class PatchedLayer<E extends LivingEntity, T extends LivingEntityPatch<E>, M extends EntityModel<E>,
        R extends RenderLayer<E, M>> {

    public void renderLayer(E entity, T entitypatch, R vanillaLayer, PoseStack poseStack, MultiBufferSource buffers,
            int packedLight, OpenMatrix4f[] poses, float bob, float yRot, float xRot, float partialTicks) {
        renderLayer(entitypatch, entity, vanillaLayer, poseStack, buffers, packedLight, poses, bob, yRot, xRot,
                partialTicks);
    }

    protected abstract void renderLayer(T entitypatch, E entity, R vanillaLayer, PoseStack poseStack,
            MultiBufferSource buffers, int packedLight, OpenMatrix4f[] poses, float bob, float yRot, float xRot,
            float partialTicks);
}
