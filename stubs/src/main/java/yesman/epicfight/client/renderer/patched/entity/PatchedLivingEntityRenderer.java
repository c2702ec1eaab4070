// Stand-in for Epic Fight's PatchedLivingEntityRenderer: keeps the patched layers registered by
// vanilla layer class; render walks the vanilla renderer's layers, handing each registered one to
// its patched layer with the joint poses, and drawing the others as they are.
package yesman.epicfight.client.renderer.patched.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.patched.layer.PatchedLayer;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public class PatchedLivingEntityRenderer extends PatchedEntityRenderer {
    private final Map<Class<?>, PatchedLayer<?, ?, ?, ?>> patchedLayers = new HashMap<>();

    public void addPatchedLayerAlways(Class<?> originalLayerClass, PatchedLayer<?, ?, ?, ?> patchedLayer) {
        patchedLayers.put(originalLayerClass, patchedLayer);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void render(LivingEntity entity, LivingEntityPatch<?> entitypatch, LivingEntityRenderer<?, ?> renderer,
            MultiBufferSource buffers, PoseStack poseStack, int packedLight, float partialTicks) {
        // Only the layers are drawn here; Epic Fight's renderer also draws the entity's skinned
        // mesh.
        OpenMatrix4f[] poses = entitypatch.getArmature().getPoseMatrices();
        float bob = entity.f_19797_ + partialTicks;
        // Head yaw and pitch reach every layer as zero here; Epic Fight passes the entity's own
        // angles.
        for (RenderLayer layer : renderer.f_115291_) {
            PatchedLayer patched = patchedLayers.get(layer.getClass());
            if (patched != null) {
                patched.renderLayer(entity, entitypatch, layer, poseStack, buffers, packedLight, poses, bob, 0.0F, 0.0F,
                        partialTicks);
            } else {
                layer.m_6494_(poseStack, buffers, packedLight, entity, entity.f_267362_.m_267590_(partialTicks),
                        entity.f_267362_.m_267711_(partialTicks), partialTicks, bob, 0.0F, 0.0F);
            }
        }
    }
}
