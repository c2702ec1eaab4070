// Shared by the other mods' layer stand-ins: draws one vertex at the parent model's body, through
// the buffer it is given, in a render type with the mod's texture.
package standin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class BodyVertexLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {
    private final RenderType type;

    public BodyVertexLayer(RenderLayerParent<T, M> renderer, String texture) {
        super(renderer);
        type = RenderType.m_110458_(new ResourceLocation(texture));
    }

    /** Extra offset in body space, such as a crouch. */
    protected float lift(T entity, float partialTicks) {
        return 0.0F;
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffers, int packedLight, T entity, float limbSwing,
            float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        poseStack.m_85836_();
        m_117386_().f_102810_.m_104299_(poseStack);
        poseStack.m_252880_(0.0F, lift(entity, partialTicks), 0.0F);
        buffers.m_6299_(type).m_252986_(poseStack.m_85850_().m_252922_(), 0.0F, 0.0F, 0.0F);
        poseStack.m_85849_();
    }
}
