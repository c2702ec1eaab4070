/*
 * Gives mixin-based read access to the private render-layer list that a living-entity renderer
 * draws.
 */
package com.sytavex.epicfightcurioscompat.mixin;

import java.util.List;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LivingEntityRenderer.class)
public interface LivingRendererLayersAccessor {
    /**
     * Mixin generates this getter; it returns the field's own list, so edits to it change the
     * renderer's layers.
     */
    @Accessor("layers")
    List<RenderLayer<?, ?>> sytavex$getLayers();
}
