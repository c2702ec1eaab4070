// Stand-in for Relics' wings layer: draws one vertex at the parent model's body, through the buffer it is given.
package it.hurts.sskirillss.relics.client.models.layers;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.LivingEntity;

import standin.BodyVertexLayer;

public class WingsLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends BodyVertexLayer<T, M> {
    public WingsLayer(RenderLayerParent<T, M> renderer) {
        super(renderer, "relics:textures/wings.png");
    }
}
