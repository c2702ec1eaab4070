// Stand-in for Modular Backpacks' backpack layer: draws one vertex at the parent model's body, through the buffer it is given.
package it.mralxart.modular_backpacks.client.layers;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.LivingEntity;

import standin.BodyVertexLayer;

public class BackpackRenderLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends BodyVertexLayer<T, M> {
    public BackpackRenderLayer(RenderLayerParent<T, M> renderer) {
        super(renderer, "modular_backpacks:textures/backpack.png");
    }
}
