// Stand-in for Curios Back Slot's back weapon layer: draws one vertex at the parent model's body, through the buffer it is given.
package com.kermitemperor.curiosbackslot.render;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.LivingEntity;

import standin.BodyVertexLayer;

public class BackWeaponRenderer<T extends LivingEntity, M extends HumanoidModel<T>> extends BodyVertexLayer<T, M> {
    public BackWeaponRenderer(RenderLayerParent<T, M> renderer) {
        super(renderer, "curiosbackslot:textures/back_weapon.png");
    }
}
