// Stand-in for Elytra Slot's common mod class: the elytra worn in the Curios "elytra" slot.
package com.illusivesoulworks.elytraslot;

import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ElytraItem;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public final class ElytraSlotCommonMod {
    private ElytraSlotCommonMod() {
    }

    /** The elytra to draw from the slot, when one is worn there and shown. */
    public static Optional<ItemStack> getElytraRender(LivingEntity entity) {
        ItemStack[] found = { ItemStack.f_41583_ };
        CuriosApi.getCuriosInventory(entity).ifPresent(inventory -> {
            ICurioStacksHandler handler = inventory.getCurios().get("elytra");
            if (handler != null && handler.getRenders().get(0)) {
                found[0] = handler.getStacks().getStackInSlot(0);
            }
        });
        return found[0].m_41720_() instanceof ElytraItem ? Optional.of(found[0]) : Optional.empty();
    }
}
