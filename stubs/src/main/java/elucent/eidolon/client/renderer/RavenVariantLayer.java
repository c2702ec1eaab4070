// Stand-in for Eidolon's raven shoulder layer: draws one vertex at the parent model's body, through the buffer it is given.
package elucent.eidolon.client.renderer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.LivingEntity;

import standin.BodyVertexLayer;

public class RavenVariantLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends BodyVertexLayer<T, M> {
    public RavenVariantLayer(RenderLayerParent<T, M> renderer) {
        super(renderer, "eidolon:textures/entity/raven.png");
    }
}
