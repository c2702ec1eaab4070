// Stand-in for Reliable Backpacks' backpack layer: draws one vertex at the parent model's body, through the buffer it is given.
package com.evandev.reliable_backpacks.client.rendering;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.LivingEntity;

import standin.BodyVertexLayer;

public class BackpackLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends BodyVertexLayer<T, M> {
    public BackpackLayer(RenderLayerParent<T, M> renderer) {
        super(renderer, "reliable_backpacks:textures/backpack.png");
    }
}
