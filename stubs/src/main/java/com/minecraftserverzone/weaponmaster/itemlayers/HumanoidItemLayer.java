// Stand-in for Weapon Master's item layer: draws one vertex at the parent model's body, through the buffer it is given.
package com.minecraftserverzone.weaponmaster.itemlayers;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.LivingEntity;

import standin.BodyVertexLayer;

public class HumanoidItemLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends BodyVertexLayer<T, M> {
    public HumanoidItemLayer(RenderLayerParent<T, M> renderer) {
        super(renderer, "weaponmaster_ydm:textures/item_layer.png");
    }
}
