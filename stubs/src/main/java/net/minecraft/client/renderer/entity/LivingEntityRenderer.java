// Stand-in for Minecraft's LivingEntityRenderer: its model and its layer list.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

public class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    /** model */
    protected M f_115290_;
    /** layers */
    public final List<RenderLayer<T, M>> f_115291_ = new ArrayList<>();

    /**
     * Minecraft's constructor also takes a renderer context and a shadow radius; this one takes
     * only the model.
     */
    public LivingEntityRenderer(M model) {
        f_115290_ = model;
    }

    @Override
    public M m_7200_() {
        return f_115290_;
    }

    /** addLayer */
    public final boolean m_115326_(RenderLayer<T, M> layer) {
        return f_115291_.add(layer);
    }
}
