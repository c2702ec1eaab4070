package com.sytavex.epicfightcurioscompat;

import java.lang.reflect.Method;
import java.util.Optional;

import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ElytraItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ForgeRegistries;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Resolves the wing to render for a living entity, client-side.
 *
 * <p>The chest slot is used when it holds a wing. Otherwise, unless Elytra Slot
 * draws its own wing through a dedicated layer, the first visible wing found in
 * the Curios slots (cosmetic stack first) is returned instead.
 */
@OnlyIn(Dist.CLIENT)
public final class WornElytra {

    /** ElytraSlotCommonMod.getElytraRender(LivingEntity), looked up reflectively so Elytra Slot stays optional. */
    private static Method elytraSlotRender;
    /**
     * Set before the lookup runs, so the lookup happens only once; a failed lookup keeps the null
     * result and is not retried.
     */
    private static boolean elytraSlotLookup;

    private WornElytra() { }

    /** An ElytraItem, or a non-armor item whose registry path contains "elytra". */
    public static boolean isWingItem(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        if (stack.m_41720_() instanceof ElytraItem) return true;
        // Armor pieces are never treated as wings, even when their id mentions elytra.
        if (stack.m_41720_() instanceof ArmorItem) return false;
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return key != null && key.m_135815_().contains("elytra");
    }

    /** Wing to render in {@code slot} (the wings layer asks for {@link EquipmentSlot#CHEST}). */
    public static ItemStack stackForLayer(LivingEntity entity, EquipmentSlot slot) {
        ItemStack equipped = entity.m_6844_(slot);
        // Only the chest slot can be swapped for a Curios wing; every other slot is returned
        // unchanged.
        if (slot != EquipmentSlot.CHEST) return equipped;
        if (isWingItem(equipped)) return equipped;
        // Elytra Slot draws its own wing through a dedicated layer; leave the chest slot as is.
        if (PatchedWingLayer.hasDedicatedLayer() && slotModDraws(entity)) return equipped;

        ItemStack curio = visibleCurioWing(entity);
        // With no Curios wing found, the chest stack is returned even though it holds no wing.
        return curio.m_41619_() ? equipped : curio;
    }

    private static boolean slotModDraws(LivingEntity who) {
        Method render = elytraSlotMethod();
        if (render == null) return false;
        try {
            // Called with a null receiver because the method is static. An exception from Elytra
            // Slot itself also counts as not drawing.
            Object result = render.invoke(null, who);
            // Only a present Optional means Elytra Slot draws. An empty Optional or any other
            // result falls through to Curios.
            return result instanceof Optional<?> optional && optional.isPresent();
        } catch (Throwable t) {
            return false;
        }
    }

    private static Method elytraSlotMethod() {
        if (!elytraSlotLookup) {
            elytraSlotLookup = true;
            try {
                Class<?> common = Class.forName(
                        "com.illusivesoulworks.elytraslot.ElytraSlotCommonMod");
                elytraSlotRender = common.getMethod("getElytraRender", LivingEntity.class);
            } catch (Throwable t) {
                elytraSlotRender = null;
            }
        }
        return elytraSlotRender;
    }

    private static ItemStack visibleCurioWing(LivingEntity who) {
        // A one-element array, because the lambda cannot assign a local. It holds the first wing
        // found, or the empty stack.
        ItemStack[] found = { ItemStack.f_41583_ };
        try {
            CuriosApi.getCuriosInventory(who).ifPresent(inventory ->
                inventory.getCurios().forEach((identifier, slotHandler) -> {
                    // forEach cannot be stopped early, so once a wing is found, each later slot
                    // handler is skipped here.
                    if (!found[0].m_41619_()) return;
                    IDynamicStackHandler stacks = slotHandler.getStacks();
                    IDynamicStackHandler cosmetics = slotHandler.getCosmeticStacks();
                    NonNullList<Boolean> renders = slotHandler.getRenders();
                    int size = stacks.getSlots();
                    for (int index = 0; index < size; index++) {
                        // The render list may be shorter than the stacks. A missing entry counts
                        // as not rendering.
                        boolean render = index < renders.size()
                                && Boolean.TRUE.equals(renders.get(index));
                        ItemStack cosmetic = cosmetics.getStackInSlot(index);
                        // The cosmetic stack wins; the base stack counts only while its slot renders.
                        ItemStack stack = cosmetic.m_41619_() && render
                                ? stacks.getStackInSlot(index) : cosmetic;
                        if (isWingItem(stack)) {
                            found[0] = stack;
                            // This return leaves only the current handler's lambda; the check
                            // above skips the rest.
                            return;
                        }
                    }
                }));
        } catch (Throwable ignored) {
            // Curios missing or failing: no wing from Curios.
        }
        return found[0];
    }
}
