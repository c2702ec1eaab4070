// Stand-in for Beans' Backpacks' back feature layer: draws one vertex at the parent model's body,
// moved by the crouch amount that sneakInter reads.
package com.beansgalaxy.backpacks.client.renderer.features;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import standin.BodyVertexLayer;

public class BackFeature<T extends LivingEntity, M extends HumanoidModel<T>> extends BodyVertexLayer<T, M> {
    public BackFeature(RenderLayerParent<T, M> renderer) {
        super(renderer, "beansbackpacks:textures/backpack.png");
    }

    /** 1 while the entity crouches, else 0. */
    private static float sneakInter(Entity entity, float partialTicks) {
        return entity.m_6047_() ? 1.0F : 0.0F;
    }

    @Override
    protected float lift(T entity, float partialTicks) {
        return 0.25F * sneakInter(entity, partialTicks);
    }
}
