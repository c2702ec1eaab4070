// Stand-in for Minecraft's ElytraLayer: draws one vertex at the layer's origin while the chest slot
// holds an elytra.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ElytraItem;
import net.minecraft.world.item.ItemStack;

public class ElytraLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    public ElytraLayer(RenderLayerParent<T, M> renderer) {
        super(renderer);
    }

    /** The wing this layer draws, or the empty stack. */
    protected ItemStack wing(T entity) {
        ItemStack chest = entity.m_6844_(EquipmentSlot.CHEST);
        return chest.m_41720_() instanceof ElytraItem ? chest : ItemStack.f_41583_;
    }

    protected ResourceLocation texture() {
        return new ResourceLocation("minecraft", "textures/entity/elytra.png");
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffers, int packedLight, T entity, float limbSwing,
            float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        if (!wing(entity).m_41619_()) {
            // Minecraft also shifts the pose 0.125 along z, renders a wing model and adds glint
            // for foiled stacks; none of that happens here.
            buffers.m_6299_(RenderType.m_110431_(texture()))
                    .m_252986_(poseStack.m_85850_().m_252922_(), 0.0F, 0.0F, 0.0F);
        }
    }
}
