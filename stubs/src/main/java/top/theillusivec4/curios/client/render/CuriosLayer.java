// Stand-in for Curios' own layer: draws each shown curio through its renderer, unposed.
package top.theillusivec4.curios.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.CuriosRendererRegistry;

/**
 * Curios checks the render list's length before reading it and pushes the pose around each
 * renderer call; this stub does neither, so a short list throws.
 */
public class CuriosLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    private final RenderLayerParent<T, M> renderer;

    public CuriosLayer(RenderLayerParent<T, M> renderer) {
        super(renderer);
        this.renderer = renderer;
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffers, int packedLight, T entity, float limbSwing,
            float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        CuriosApi.getCuriosInventory(entity).ifPresent(inventory -> inventory.getCurios().forEach((id, handler) -> {
            for (int index = 0; index < handler.getStacks().getSlots(); index++) {
                ItemStack cosmetic = handler.getCosmeticStacks().getStackInSlot(index);
                boolean visible = handler.getRenders().get(index);
                ItemStack stack = cosmetic.m_41619_() && visible ? handler.getStacks().getStackInSlot(index) : cosmetic;
                if (stack.m_41619_()) {
                    continue;
                }
                SlotContext context = new SlotContext(id, entity, index, !cosmetic.m_41619_(), visible);
                CuriosRendererRegistry.getRenderer(stack.m_41720_()).ifPresent(curio -> curio.render(stack, context,
                        poseStack, renderer, buffers, packedLight, limbSwing, limbSwingAmount, partialTicks,
                        ageInTicks, netHeadYaw, headPitch));
            }
        }));
    }
}
