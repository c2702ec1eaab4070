// Stand-in for Backpacked's backpack layer: draws one vertex at the parent model's body, through the buffer it is given.
package com.mrcrayfish.backpacked.client.renderer.entity.layers;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.LivingEntity;

import standin.BodyVertexLayer;

public class BackpackLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends BodyVertexLayer<T, M> {
    public BackpackLayer(RenderLayerParent<T, M> renderer) {
        super(renderer, "backpacked:textures/entity/backpack.png");
    }
}
