// Stand-in for Curios Back Slot's back weapon layer: draws one vertex at the parent model's body, through the buffer it is given.
package com.kermitemperor.curiosbackslot.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class BackWeaponRenderer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {
    public static final RenderType TYPE = RenderType.m_110458_(new ResourceLocation("curiosbackslot:textures/back_weapon.png"));

    public BackWeaponRenderer(RenderLayerParent<T, M> renderer) {
        super(renderer);
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffers, int packedLight, T entity, float limbSwing,
            float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        poseStack.m_85836_();
        m_117386_().f_102810_.m_104299_(poseStack);
        buffers.m_6299_(TYPE).m_252986_(poseStack.m_85850_().m_252922_(), 0.0F, 0.0F, 0.0F);
        poseStack.m_85849_();
    }
}
