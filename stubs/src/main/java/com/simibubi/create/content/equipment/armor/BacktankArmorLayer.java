// Stand-in for Create's backtank layer: draws one vertex at the parent model's body, through the buffer it is given.
package com.simibubi.create.content.equipment.armor;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.LivingEntity;

import standin.BodyVertexLayer;

public class BacktankArmorLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends BodyVertexLayer<T, M> {
    public BacktankArmorLayer(RenderLayerParent<T, M> renderer) {
        super(renderer, "create:textures/backtank.png");
    }
}
