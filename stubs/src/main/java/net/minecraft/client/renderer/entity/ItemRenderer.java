// Stand-in for Minecraft's ItemRenderer: an item is drawn as one vertex at the pose's origin, in
// a render type that names the item.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class ItemRenderer {
    private static final BakedModel MODEL = new BakedModel() { };

    /** getFoilBufferDirect */
    public static VertexConsumer m_115211_(MultiBufferSource buffers, RenderType type, boolean item, boolean foil) {
        // Item and foil are ignored here; Minecraft adds a glint buffer when foil is set.
        return buffers.m_6299_(type);
    }

    /** getArmorFoilBuffer */
    public static VertexConsumer m_115184_(MultiBufferSource buffers, RenderType type, boolean item, boolean foil) {
        return buffers.m_6299_(type);
    }

    /** getModel */
    public BakedModel m_174264_(ItemStack stack, Level level, LivingEntity entity, int seed) {
        // One shared model for every stack; Minecraft resolves a model per item.
        return MODEL;
    }

    /** render */
    public void m_115143_(ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack poseStack,
            MultiBufferSource buffers, int light, int overlay, BakedModel model) {
        if (stack.m_41619_()) {
            return;
        }
        buffers.m_6299_(new RenderType("item", ForgeRegistries.ITEMS.getKey(stack.m_41720_())))
                .m_252986_(poseStack.m_85850_().m_252922_(), 0.0F, 0.0F, 0.0F);
    }
}
