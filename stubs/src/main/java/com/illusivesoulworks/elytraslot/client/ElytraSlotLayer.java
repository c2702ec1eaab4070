// Stand-in for Elytra Slot's wing layer: the elytra layer, drawing the wing from the elytra slot.
package com.illusivesoulworks.elytraslot.client;

import com.illusivesoulworks.elytraslot.ElytraSlotCommonMod;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.ElytraLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class ElytraSlotLayer<T extends LivingEntity, M extends EntityModel<T>> extends ElytraLayer<T, M> {
    public ElytraSlotLayer(RenderLayerParent<T, M> renderer) {
        super(renderer);
    }

    @Override
    protected ItemStack wing(T entity) {
        return ElytraSlotCommonMod.getElytraRender(entity).orElse(ItemStack.f_41583_);
    }

    @Override
    protected ResourceLocation texture() {
        return new ResourceLocation("elytraslot", "textures/elytra.png");
    }
}
