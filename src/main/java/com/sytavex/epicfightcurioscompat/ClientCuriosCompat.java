/*
 * Client-side wiring that registers the mod's listeners on the mod bus and draws Curios items on
 * Epic Fight's posed body. When Epic Fight posts its patched renderers, the renderer registered
 * under EntityType.f_20532_ gets the mod-specific layers. Every humanoid renderer gets the wing
 * layer and, when Curios' layer class can be loaded, PatchedCuriosLayerRenderer in place of
 * Curios' layer. That renderer walks every slot and index, and for each shown stack tries the
 * special-pose handlers in a fixed order before falling back to a Root-joint rule. Editor
 * overrides from CuriosEditorConfig are applied in two steps: the standing override always, and
 * the sitting one on top while crouching or riding.
 */
package com.sytavex.epicfightcurioscompat;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.CuriosRendererRegistry;
import top.theillusivec4.curios.api.client.ICurioRenderer;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.client.forgeevent.PatchedRenderersEvent;
import yesman.epicfight.api.utils.math.MathUtils;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.patched.entity.PatchedLivingEntityRenderer;
import yesman.epicfight.client.renderer.patched.layer.PatchedLayer;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Client side of the mod: joins the patched layers to Epic Fight's renderers and holds the
 * editor and slot transforms they share.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientCuriosCompat {
    /**
     * Kept as a string and loaded with Class.forName only once Curios is known to be loaded.
     */
    private static final String CURIOS_LAYER = "top.theillusivec4.curios.client.render.CuriosLayer";

    private ClientCuriosCompat() {
    }

    public static void register(IEventBus modBus) {
        // These two registrations run before the listeners below are added.
        CreateBacktankCompat.register(modBus);
        ReliableBackpackCompat.register(modBus);
        modBus.addListener((PatchedRenderersEvent.Add event) -> addPatchedLayers(event));
        modBus.addListener((RegisterClientReloadListenersEvent event) -> event.registerReloadListener(
                (ResourceManagerReloadListener) resourceManager -> {
                    CataclysmCurioPose.clear();
                    CuriosEditorConfig.reload();
                }));
    }

    private static void addPatchedLayers(PatchedRenderersEvent.Add event) {
        // Only the renderer under EntityType.f_20532_ gets these eight attachments. If that entry
        // is missing or is not a PatchedLivingEntityRenderer, all eight are skipped.
        if (event.get(EntityType.f_20532_) instanceof PatchedLivingEntityRenderer player) {
            PatchedBackpackLayer.attach(player);
            PatchedModularBackpackLayer.attach(player);
            PatchedBeansBackpackLayer.attach(player);
            PatchedRavenShoulderLayer.attach(player);
            PatchedWeaponMasterLayer.attach(player);
            PatchedToolBeltLayer.attach(player);
            PatchedBackWeaponLayer.attach(player);
            AccessoryLayerSync.attach(player);
        }
        Class<?> curiosLayer = null;
        if (ModList.get().isLoaded("curios")) {
            try {
                // Catching Throwable also covers linkage errors. curiosLayer then stays null, and
                // no renderer gets the Curios replacement.
                curiosLayer = Class.forName(CURIOS_LAYER);
            } catch (Throwable ignored) {
                // Curios' layer unavailable: its curios keep their own rendering.
            }
        }
        for (EntityType<?> type : HumanoidPatchedTypes.TYPES) {
            // Each renderer that is a PatchedLivingEntityRenderer gets the wing layer, even when
            // Curios is absent.
            if (event.get(type) instanceof PatchedLivingEntityRenderer living) {
                PatchedWingLayer.attach(living);
                if (curiosLayer != null) {
                    // Registered against Curios' layer class, so it is used where the renderer
                    // holds that layer.
                    living.addPatchedLayerAlways(curiosLayer, new PatchedCuriosLayerRenderer());
                }
            }
        }
    }

    /** The entity's renderer from the entity render dispatcher, when it is a living renderer. */
    static LivingEntityRenderer<?, ?> parentRenderer(LivingEntity entity) {
        // Yields null for a non-living renderer. That null is passed on as the parent renderer at
        // the render calls below.
        return Minecraft.m_91087_().m_91290_().m_114382_(entity) instanceof LivingEntityRenderer<?, ?> living
                ? living : null;
    }

    /** Crouching or riding: the sitting override is added on top of the standing one. */
    static boolean isEditorCrouchPose(LivingEntity entity) {
        // A null entity counts as not crouching, so only the standing override applies.
        return entity != null && (entity.m_6047_() || entity.m_20159_());
    }

    /** The stack a curio slot shows: the cosmetic stack, else the main stack while the slot renders. */
    private static ItemStack wornStack(ICurioStacksHandler handler, int index) {
        ItemStack cosmetic = handler.getCosmeticStacks().getStackInSlot(index);
        // A non-empty cosmetic stack wins even when the slot's render flag is off. With an empty
        // cosmetic stack and the flag off, the empty cosmetic stack is returned, so nothing is
        // drawn.
        return cosmetic.m_41619_() && rendersSlot(handler, index)
                ? handler.getStacks().getStackInSlot(index) : cosmetic;
    }

    private static boolean rendersSlot(ICurioStacksHandler handler, int index) {
        // An index past the end of the renders list, or a null entry, reads as not rendering
        // instead of throwing.
        return index < handler.getRenders().size() && Boolean.TRUE.equals(handler.getRenders().get(index));
    }

    private static SlotContext slotContext(String slotId, LivingEntity entity, ICurioStacksHandler handler,
            int index) {
        // The cosmetic flag is true exactly when the cosmetic slot holds a stack.
        return new SlotContext(slotId, entity, index,
                !handler.getCosmeticStacks().getStackInSlot(index).m_41619_(), rendersSlot(handler, index));
    }

    /**
     * Applies the editor override of the first stack that shows in the entity's Curios slot of
     * that id. Overrides are authored in vanilla model orientation; unless {@code flipped}, the
     * stack is turned into it for the override and back.
     */
    static void applyFirstEditorOffset(PoseStack poseStack, LivingEntity entity, String slotId, boolean flipped) {
        // Returns before any CuriosApi call when Curios is absent.
        if (!ModList.get().isLoaded("curios")) {
            return;
        }
        // One-element arrays let the lambda report the first match.
        SlotContext[] context = { null };
        ItemStack[] first = { ItemStack.f_41583_ };
        CuriosApi.getCuriosInventory(entity).ifPresent(inventory -> {
            ICurioStacksHandler handler = inventory.getCurios().get(slotId);
            // A missing handler means the loop never runs, so nothing is found.
            for (int index = 0; handler != null && index < handler.getStacks().getSlots(); index++) {
                ItemStack stack = wornStack(handler, index);
                if (!stack.m_41619_()) {
                    context[0] = slotContext(slotId, entity, handler, index);
                    first[0] = stack;
                    // Leaves only the lambda, which stops the search at the first shown stack.
                    return;
                }
            }
        });
        // When no stack shows, the pose stack is left untouched.
        if (context[0] == null) {
            return;
        }
        if (!flipped) {
            // Scaling by (-1, -1, 1) is a half turn about Z, and applying it twice cancels out.
            // Wrapping the override this way applies it in vanilla orientation and then turns
            // back.
            poseStack.m_85841_(-1F, -1F, 1F);
        }
        PatchedCuriosLayerRenderer.applyCurioEditorTransform(poseStack, context[0], first[0]);
        if (!flipped) {
            poseStack.m_85841_(-1F, -1F, 1F);
        }
    }

    /**
     * Where a curio sits on a joint: offset (blocks), rotation (degrees) and scale, with the
     * offset and angles used while the entity crouches or rides.
     */
    record SlotRule(String name, String joint, float x, float y, float z, float xRot, float yRot, float zRot,
            float scale, float sneakX, float sneakY, float sneakZ, float sneakXRot, float sneakYRot,
            float sneakZRot) {

        /** Strips a namespace prefix ("curios:belt" gives "belt"); null gives "". */
        static String normalizeSlotId(String slotId) {
            // Only the first colon counts. ":belt" gives "belt", while "curios:" stays "curios:"
            // because nothing follows the colon.
            String normalized = slotId == null ? "" : slotId;
            int separator = normalized.indexOf(':');
            if (separator >= 0 && separator + 1 < normalized.length()) {
                normalized = normalized.substring(separator + 1);
            }
            return normalized;
        }
    }

    /** Epic Fight's layer in place of Curios' own: draws every worn curio on the posed body. */
    static final class PatchedCuriosLayerRenderer extends PatchedLayer<LivingEntity,
            LivingEntityPatch<LivingEntity>, EntityModel<LivingEntity>,
            RenderLayer<LivingEntity, EntityModel<LivingEntity>>> {
        /** The Root joint, 0.75 up, turned into vanilla model orientation. */
        private static final SlotRule DEFAULT_RULE = new SlotRule("default", "Root",
                0.0F, 0.75F, 0.0F, 0.0F, 0.0F, 180.0F, 1.0F,
                0.0F, 0.75F, 0.0F, 0.0F, 0.0F, 180.0F);

        static void applyRuleTransform(PoseStack poseStack, LivingEntityPatch<?> entitypatch, OpenMatrix4f[] poses,
                SlotRule rule, LivingEntity entity) {
            // Falls back to Root when the rule's joint is missing from the armature.
            Joint joint = entitypatch.getArmature().searchJointByName(rule.joint());
            if (joint == null) {
                joint = entitypatch.getArmature().searchJointByName("Root");
            }
            // When neither joint exists, or poses is null or too short, no joint matrix is applied
            // and the rule acts relative to the current stack.
            if (joint != null && poses != null && joint.getId() >= 0 && joint.getId() < poses.length) {
                MathUtils.mulStack(poseStack, poses[joint.getId()]);
            }
            // Crouching or riding switches every offset and angle to the sneak values; scale has
            // no sneak value.
            boolean sneaking = isEditorCrouchPose(entity);
            poseStack.m_252880_(sneaking ? rule.sneakX() : rule.x(), sneaking ? rule.sneakY() : rule.y(),
                    sneaking ? rule.sneakZ() : rule.z());
            // Translation first, then rotations in the order zRot, yRot, xRot, then scale. The
            // default rule therefore rises 0.75 along Root's axis and then turns 180 degrees with
            // zRot.
            poseStack.m_252781_(Axis.f_252403_.m_252977_(sneaking ? rule.sneakZRot() : rule.zRot()));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(sneaking ? rule.sneakYRot() : rule.yRot()));
            poseStack.m_252781_(Axis.f_252529_.m_252977_(sneaking ? rule.sneakXRot() : rule.xRot()));
            poseStack.m_85841_(rule.scale(), rule.scale(), rule.scale());
        }

        static void applyCurioEditorTransform(PoseStack poseStack, CuriosEditorConfig.EditorOverride override) {
            // No override leaves the stack as it is.
            if (override == null) {
                return;
            }
            // Uses the same step order as applyRuleTransform.
            poseStack.m_252880_(override.x(), override.y(), override.z());
            poseStack.m_252781_(Axis.f_252403_.m_252977_(override.zRot()));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(override.yRot()));
            poseStack.m_252781_(Axis.f_252529_.m_252977_(override.xRot()));
            poseStack.m_85841_(override.scale(), override.scale(), override.scale());
        }

        /** The standing override, then the sitting one on top while crouching or riding. */
        static void applyCurioEditorTransform(PoseStack poseStack, SlotContext slotContext, ItemStack stack) {
            // The sitting override is applied on top of the standing result, so its offsets are
            // measured from where the standing override left the stack.
            applyCurioEditorTransform(poseStack, CuriosEditorConfig.getStandingOverride(slotContext, stack));
            if (isEditorCrouchPose(slotContext.entity())) {
                applyCurioEditorTransform(poseStack, CuriosEditorConfig.getSittingOverride(slotContext, stack));
            }
        }

        @Override
        protected void renderLayer(LivingEntityPatch<LivingEntity> entitypatch, LivingEntity entity,
                RenderLayer<LivingEntity, EntityModel<LivingEntity>> vanillaLayer, PoseStack poseStack,
                MultiBufferSource buffers, int packedLight, OpenMatrix4f[] poses, float bob, float yRot,
                float xRot, float partialTicks) {
            // Visits every slot id and every index of its stacks handler.
            CuriosApi.getCuriosInventory(entity).ifPresent(inventory -> inventory.getCurios().forEach(
                    (slotId, handler) -> {
                        for (int index = 0; index < handler.getStacks().getSlots(); index++) {
                            // A non-empty editor preview stack replaces the worn one at that slot
                            // and index.
                            ItemStack preview = EditorItemPreview.stackFor(slotId, index);
                            ItemStack stack = preview.m_41619_() ? wornStack(handler, index) : preview;
                            if (stack.m_41619_()) {
                                continue;
                            }
                            // The pop sits in finally, so it runs even when rendering the curio
                            // throws.
                            CurioSneakSkip.push();
                            try {
                                renderCurio(slotId, slotContext(slotId, entity, handler, index), stack,
                                        entitypatch, entity, poseStack, buffers, packedLight, poses, yRot, xRot,
                                        partialTicks);
                            } finally {
                                CurioSneakSkip.pop();
                            }
                        }
                    }));
        }

        /** The first path that handles the stack draws it. */
        private static void renderCurio(String slotId, SlotContext context, ItemStack stack,
                LivingEntityPatch<LivingEntity> entitypatch, LivingEntity entity, PoseStack poseStack,
                MultiBufferSource buffers, int light, OpenMatrix4f[] poses, float yRot, float xRot,
                float partialTicks) {
            // The normalized id goes to the spyglass and accessory paths; the raw id goes to the
            // Apocalypse and Cataclysm paths.
            String normalized = SlotRule.normalizeSlotId(slotId);
            // Checked before the renderer lookup, so this path can draw a stack that has no
            // registered ICurioRenderer.
            if (SpyglassBeltPose.render(normalized, context, entitypatch, entity, stack, poseStack, buffers, light,
                    poses)) {
                return;
            }
            ICurioRenderer renderer = CuriosRendererRegistry.getRenderer(stack.m_41720_()).orElse(null);
            // With no registered renderer, and the spyglass path having declined, the stack is not
            // drawn.
            if (renderer == null) {
                return;
            }
            // Short-circuits, so the first handler that returns true draws the stack and the later
            // ones never run.
            if (ModularBackpackPose.render(entitypatch, entity, context, stack, poseStack, buffers, light, poses,
                    partialTicks, yRot, xRot)
                    || EidolonCloakPose.render(entitypatch, entity, context, stack, poseStack, buffers, light,
                            poses, partialTicks)
                    || SamuraiMaskPose.render(entitypatch, entity, context, stack, poseStack, buffers, light, poses,
                            partialTicks)
                    || ApocalypseNowPose.render(slotId, entitypatch, entity, context, stack, poseStack, buffers,
                            light, poses, partialTicks)
                    || DungeonsCombatPose.render(entitypatch, entity, context, stack, poseStack, buffers, light,
                            poses, partialTicks)
                    || OlympusCurioPose.render(context, renderer, entitypatch, entity, stack, poseStack, buffers,
                            light, poses)
                    || CataclysmCurioPose.render(slotId, context, renderer, entitypatch, entity, stack, poseStack,
                            buffers, light, poses, partialTicks)) {
                return;
            }
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            // Only Create's goggles take the Head path. The try block is entered only when attach
            // returned true.
            if (id != null && "create".equals(id.m_135827_()) && "goggles".equals(id.m_135815_())
                    && ShoulderModelSpace.attach(entitypatch.getArmature(), poses, poseStack, "Head", false)) {
                try {
                    applyCurioEditorTransform(poseStack, context, stack);
                    CreateGogglesPose.renderLocked(renderer, stack, context, entity, poseStack,
                            parentRenderer(entity), buffers, light);
                } finally {
                    // In finally, so this m_85849_ runs even when rendering throws. It is reached
                    // only after attach succeeded.
                    poseStack.m_85849_();
                }
                return;
            }
            // Checks the item id first; only a matching item tries AccessoryPoseSync, and a false
            // result falls through to the default path.
            if (TrackedAccessoryItems.matches(id) && AccessoryPoseSync.render(normalized, context, renderer,
                    entitypatch, entity, stack, poseStack, buffers, light, poses, partialTicks)) {
                return;
            }
            // Fallback for any stack that no earlier path handled. It is wrapped in a push and pop
            // so the default rule and editor transforms do not leak into the next curio.
            poseStack.m_85836_();
            try {
                // The Root rule first, then the editor overrides on top, so overrides are measured
                // in that rule's space.
                applyRuleTransform(poseStack, entitypatch, poses, DEFAULT_RULE, entity);
                applyCurioEditorTransform(poseStack, context, stack);
                renderer.render(stack, context, poseStack, parentRenderer(entity), buffers, light,
                        entity.f_267362_.m_267590_(partialTicks), entity.f_267362_.m_267711_(partialTicks),
                        partialTicks, entity.f_19797_ + partialTicks, yRot, xRot);
            } finally {
                poseStack.m_85849_();
            }
        }
    }
}
