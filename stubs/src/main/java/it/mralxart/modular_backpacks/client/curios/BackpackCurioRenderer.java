// Stand-in for Modular Backpacks' curio renderer: draws one vertex at the parent model's body.
package it.mralxart.modular_backpacks.client.curios;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.ICurioRenderer;

public class BackpackCurioRenderer implements ICurioRenderer {
    public static final RenderType TYPE = RenderType.m_110458_(new ResourceLocation("modular_backpacks:textures/curio.png"));

    @Override
    public <T extends LivingEntity, M extends EntityModel<T>> void render(ItemStack stack, SlotContext slotContext,
            PoseStack matrixStack, RenderLayerParent<T, M> renderLayerParent, MultiBufferSource renderTypeBuffer,
            int light, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw,
            float headPitch) {
        matrixStack.m_85836_();
        if (renderLayerParent.m_7200_() instanceof HumanoidModel<?> model) {
            model.f_102810_.m_104299_(matrixStack);
        }
        renderTypeBuffer.m_6299_(TYPE).m_252986_(matrixStack.m_85850_().m_252922_(), 0.0F, 0.0F, 0.0F);
        matrixStack.m_85849_();
    }
}
