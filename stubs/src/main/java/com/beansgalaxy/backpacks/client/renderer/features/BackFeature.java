// Stand-in for Beans' Backpacks' back feature layer: draws one vertex at the parent model's body,
// lowered by the crouch amount that sneakInter reads.
package com.beansgalaxy.backpacks.client.renderer.features;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class BackFeature<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {
    public static final RenderType TYPE = RenderType.m_110458_(new ResourceLocation("beansbackpacks:textures/backpack.png"));

    public BackFeature(RenderLayerParent<T, M> renderer) {
        super(renderer);
    }

    /** 1 while the entity crouches, else 0. */
    private static float sneakInter(Entity entity, float partialTicks) {
        return entity.m_6047_() ? 1.0F : 0.0F;
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffers, int packedLight, T entity, float limbSwing,
            float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        poseStack.m_85836_();
        m_117386_().f_102810_.m_104299_(poseStack);
        poseStack.m_252880_(0.0F, 0.25F * sneakInter(entity, partialTicks), 0.0F);
        buffers.m_6299_(TYPE).m_252986_(poseStack.m_85850_().m_252922_(), 0.0F, 0.0F, 0.0F);
        poseStack.m_85849_();
    }
}
