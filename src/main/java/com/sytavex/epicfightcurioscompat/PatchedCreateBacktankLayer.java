/*
 * Draws Create's backtank on an entity's Epic Fight chest joint; the original vanilla layer is
 * never invoked here. renderLayer runs its guards in order: not sleeping, poses present, a bridge
 * from CreateBacktankDraw.get, a backtank found, a HumanoidArmature, and a chest id that indexes
 * poses. It returns silently at the first guard that fails. findEquipped supplies the stack,
 * checking the bridge's slot first and then the visible Curios slots. The draw sits between
 * m_85836_ and the m_85849_ in finally, and any Throwable from the transform or the draw is
 * swallowed.
 */
package com.sytavex.epicfightcurioscompat;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.patched.layer.PatchedLayer;
import yesman.epicfight.model.armature.HumanoidArmature;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Replaces Create's backtank layer with a chest-joint-attached version.
 *
 * Per-frame:
 *   1. Find the equipped backtank (the draw bridge's equipment slot, then visible curio slots).
 *      If none is found, bail.
 *   2. Set up the chest-joint matrix on the supplied PoseStack via ChestModelSpace.
 *   3. Render the backtank through the CreateBacktankDraw bridge with that stack.
 */
final class PatchedCreateBacktankLayer extends PatchedLayer<
        LivingEntity,
        LivingEntityPatch<LivingEntity>,
        EntityModel<LivingEntity>,
        RenderLayer<LivingEntity, EntityModel<LivingEntity>>> {

    @Override
    protected void renderLayer(
            final LivingEntityPatch<LivingEntity> entityPatch,
            final LivingEntity entityliving,
            final RenderLayer<LivingEntity, EntityModel<LivingEntity>> vanillaLayer,
            final PoseStack matStack,
            final MultiBufferSource buf,
            final int packedLight,
            final OpenMatrix4f[] poses,
            final float bob,
            final float yRot,
            final float xRot,
            final float partialTicks
    ) {
        // Nothing is rendered while sleeping.
        if (entityliving.m_20089_() == Pose.SLEEPING) {
            return;
        }
        // Without poses there is no chest matrix to index.
        if (poses == null) {
            return;
        }
        // A null bridge means no backtank can be identified or drawn.
        final CreateBacktankDraw draw = CreateBacktankDraw.get();
        if (draw == null) {
            return;
        }
        // findEquipped returns the empty stack when nothing matches, and that stack fails the
        // isBacktank check below.
        final ItemStack stack = findEquipped(entityliving, draw);
        if (!draw.isBacktank(stack)) {
            return;
        }

        final Armature armature = entityPatch.getArmature();
        // Only HumanoidArmature exposes the chest field, so any other armature draws nothing.
        if (!(armature instanceof HumanoidArmature humanoidArmature)) {
            return;
        }
        final Joint chest = humanoidArmature.chest;
        // The id must index poses. For example, with 20 poses, ids 0 to 19 pass, while -1 or 20
        // return.
        if (chest == null || chest.getId() < 0 || chest.getId() >= poses.length) {
            return;
        }
        // The matching m_85849_ in finally runs even when apply or render throws, so the stack
        // stays balanced.
        matStack.m_85836_();
        try {
            ChestModelSpace.apply(matStack, poses[chest.getId()]);
            draw.render(entityliving, stack, matStack, buf, packedLight);
        } catch (final Throwable ignored) {
            // fail silently
        } finally {
            matStack.m_85849_();
        }
    }

    /**
     * Find the backtank on the entity: the draw bridge's equipment slot first, then any
     * visible curio slot whose cosmetic stack (or, if empty, main stack) is a backtank.
     */
    private static ItemStack findEquipped(final LivingEntity entity, final CreateBacktankDraw draw) {
        // draw.slot is checked first. A backtank there wins over any curio.
        final ItemStack chest = entity.m_6844_(draw.slot);
        if (draw.isBacktank(chest)) {
            return chest;
        }
        // Without Curios loaded, CuriosApi is not touched and the empty stack is returned.
        if (!ModList.get().isLoaded("curios")) {
            return ItemStack.f_41583_;
        }
        // A one-element array, because the lambdas can only capture effectively final locals but
        // still need to store a result.
        final ItemStack[] found = { ItemStack.f_41583_ };
        CuriosApi.getCuriosInventory(entity).ifPresent(handler -> {
            handler.getCurios().forEach((id, stacksHandler) -> {
                // forEach cannot be broken out of. Once a backtank is found, every later slot
                // group returns at once, so the first match is kept.
                if (!found[0].m_41619_()) {
                    return;
                }
                final IDynamicStackHandler stacks = stacksHandler.getStacks();
                final IDynamicStackHandler cosmeticStacks = stacksHandler.getCosmeticStacks();
                final NonNullList<Boolean> renders = stacksHandler.getRenders();
                for (int i = 0; i < stacks.getSlots(); i++) {
                    // A slot whose index is past the end of the renders list counts as hidden.
                    // Hidden slots are skipped even if they hold a backtank.
                    final boolean visible = i < renders.size() && renders.get(i);
                    if (!visible) {
                        continue;
                    }
                    final ItemStack cosmetic = cosmeticStacks.getStackInSlot(i);
                    // A non-empty cosmetic stack replaces the main stack. So a cosmetic that is
                    // not a backtank hides a backtank in the main slot at the same index.
                    final ItemStack main = cosmetic.m_41619_() ? stacks.getStackInSlot(i) : cosmetic;
                    if (draw.isBacktank(main)) {
                        found[0] = main;
                        // This leaves only the current slot group's lambda. The check at the top
                        // of the lambda then skips the remaining groups.
                        return;
                    }
                }
            });
        });
        return found[0];
    }
}
