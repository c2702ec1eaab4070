// Stand-in for Tool Belt's belt layer: draws one vertex at the parent model's body, through the buffer it is given.
package dev.gigaherz.toolbelt.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.LivingEntity;

import standin.BodyVertexLayer;

public class ToolBeltLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends BodyVertexLayer<T, M> {
    public ToolBeltLayer(RenderLayerParent<T, M> renderer) {
        super(renderer, "toolbelt:textures/belt.png");
    }
}
