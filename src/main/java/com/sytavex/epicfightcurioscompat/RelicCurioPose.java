/*
 * Draws curio items from the relics, raccompat and reliquified_irons_spells_and_spellbooks
 * namespaces with their Relics renderer inside an Epic Fight posed render, so the item follows the
 * animated skeleton. hasRenderer decides which stacks this class takes over. render resolves the
 * renderer object and its twelve-argument render method by reflection, then passes a draw callback
 * to AccessoryPoseSync.renderPosed. If that reflective call throws, it falls back to drawing the
 * renderer's humanoid model field. Renderers are cached per item, and the reflected members are
 * looked up lazily.
 */
package com.sytavex.epicfightcurioscompat;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;

import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** Fix Relics curio rendering in Epic Fight posture. */
final class RelicCurioPose {

    private static final String REGISTRY = "it.hurts.sskirillss.relics.init.RelicsRelicRenderers";
    /**
     * Values are either a resolved renderer or the MISSING sentinel; ConcurrentHashMap rejects
     * null values, so absence needs a marker object.
     */
    private static final ConcurrentHashMap<Item, Object> RESOLVED = new ConcurrentHashMap<>();
    /**
     * Compared by identity only, so it can never be confused with a real renderer.
     */
    private static final Object MISSING = new Object();

    /**
     * Both flags are written after their member is assigned, so a thread that reads true also sees
     * the stored Method or Field, which may be null when the lookup failed.
     */
    private static volatile boolean lookupDone;
    private static volatile boolean registryLookupDone;
    private static Method getRenderer;
    /**
     * Stays null until a lookup succeeds; see renderMethod.
     */
    private static Method render;
    private static Field rendererRegistry;

    private RelicCurioPose() {}

    /**
     * Only manage relic curios when the item really has a renderer. Otherwise, let
     * the normal Curios render path draw the item.
     */
    static boolean hasRenderer(ItemStack stack) {
        // Null or empty stacks are never managed here.
        if (stack == null || stack.isEmpty()) return false;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id == null) return false;
        String namespace = id.getNamespace();
        // Items from any other namespace return false and keep the normal Curios render path.
        if (!"relics".equals(namespace)
                && !"raccompat".equals(namespace)
                && !"reliquified_irons_spells_and_spellbooks".equals(namespace)) {
            return false;
        }
        // True only when a renderer object actually resolves, not merely because the namespace
        // matches.
        return rendererOf(stack.getItem()) != null;
    }

    /**
     * Try to render the relic with its normal renderer inside Epic Fight's
     * animation. Return true only if the relic actually drew.
     */
    static boolean render(
            String slot,
            SlotContext slotContext,
            LivingEntityPatch<LivingEntity> entitypatch,
            LivingEntity livingEntity,
            ItemStack stack,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            OpenMatrix4f[] poses,
            float partialTicks) {

        if (stack == null || stack.isEmpty()) return false;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id == null) return false;
        String namespace = id.getNamespace();
        if (!"relics".equals(namespace)
                && !"raccompat".equals(namespace)
                && !"reliquified_irons_spells_and_spellbooks".equals(namespace)) {
            return false;
        }

        // Both the renderer and the render method must resolve; otherwise render returns false so
        // the caller can draw the item another way.
        Object renderer = rendererOf(stack.getItem());
        Method draw = renderMethod();
        if (renderer == null || draw == null) return false;

        // A one-element array lets the lambda record a failure, because a captured local cannot be
        // reassigned.
        boolean[] failed = {false};
        // The callback receives the parent renderer and head angles from renderPosed, and runs the
        // draw within the pose that renderPosed sets up.
        boolean posed = AccessoryPoseSync.renderPosed(
                slot, slotContext, entitypatch, livingEntity, stack, poseStack, poses, partialTicks,
                (parent, netHeadYaw, headPitch) -> {
                    try {
                        // Arguments must match the twelve parameters in order: the limb position
                        // comes from walkAnimation, limb amount is 0, and age is tickCount plus
                        // partialTicks, e.g. 40 ticks at 0.5 gives 40.5.
                        draw.invoke(
                                renderer,
                                stack,
                                slotContext,
                                poseStack,
                                parent,
                                buffer,
                                packedLight,
                                livingEntity.walkAnimation.position(partialTicks),
                                0.0F,
                                partialTicks,
                                livingEntity.tickCount + partialTicks,
                                netHeadYaw,
                                headPitch);
                    } catch (Throwable ignored) {
                        // Any throwable, including an argument mismatch, triggers the model
                        // fallback; failed stays false when that fallback draws.
                        failed[0] = !drawHumanoidModel(renderer, parent, stack, poseStack, buffer, packedLight);
                    }
                });
        // Reports success only when the posed pass ran and neither draw path failed.
        return posed && !failed[0];
    }

    /** Get this item's relic renderer (cached). */
    private static Object rendererOf(Item item) {
        Object cached = RESOLVED.get(item);
        if (cached == MISSING) return null;
        if (cached != null) return cached;
        // The getRenderer lookup is tried first, then the registry supplier.
        Object resolved = fromGetRenderer(item);
        if (resolved == null) resolved = fromRegistry(item);
        if (resolved != null) {
            RESOLVED.put(item, resolved);
            return resolved;
        }
        // Transient failures should be retried. Only cache a real absence.
        if (!registryContains(item)) RESOLVED.put(item, MISSING);
        return null;
    }

    private static Object fromGetRenderer(Item item) {
        Method method = rendererLookup();
        if (method == null) return null;
        try {
            Object value = method.invoke(null, item);
            // Any non-Optional result, or an empty Optional, counts as no renderer.
            if (!(value instanceof Optional<?> opt)) return null;
            return opt.isPresent() ? opt.get() : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Object fromRegistry(Item item) {
        Field field = registryField();
        if (field == null) return null;
        try {
            Object map = field.get(null);
            if (!(map instanceof Map<?, ?> registry)) return null;
            Object factory = registry.get(item);
            // Registry values must be Suppliers. A new renderer is built here, but rendererOf
            // caches it, so this runs again only after a failed resolution.
            if (!(factory instanceof Supplier<?> supplier)) return null;
            return supplier.get();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean registryContains(Item item) {
        Field field = registryField();
        // Unknown state answers true, which means not provably absent.
        if (field == null) return true;
        try {
            Object map = field.get(null);
            return (map instanceof Map<?, ?> registry) && registry.containsKey(item);
        } catch (Throwable ignored) {
            return true;
        }
    }

    private static Field registryField() {
        // Double-checked locking: the unsynchronized read skips the lock once the lookup has run.
        if (!registryLookupDone) {
            synchronized (RelicCurioPose.class) {
                if (!registryLookupDone) {
                    try {
                        Class<?> holder = Class.forName(REGISTRY);
                        Field field = holder.getDeclaredField("RENDERER_REGISTRY");
                        field.setAccessible(true);
                        rendererRegistry = field;
                    } catch (Throwable ignored) {
                        rendererRegistry = null;
                    }
                    // Set even on failure, so the class lookup happens once and later calls just
                    // return null.
                    registryLookupDone = true;
                }
            }
        }
        return rendererRegistry;
    }

    private static Method rendererLookup() {
        if (!lookupDone) {
            synchronized (RelicCurioPose.class) {
                if (!lookupDone) {
                    try {
                        Class<?> holder = Class.forName(REGISTRY);
                        // getMethod finds only public methods, including inherited ones.
                        Method method = holder.getMethod("getRenderer", Item.class);
                        method.setAccessible(true);
                        getRenderer = method;
                    } catch (Throwable ignored) {
                        getRenderer = null;
                    }
                    lookupDone = true;
                }
            }
        }
        return getRenderer;
    }

    private static Method renderMethod() {
        // Reads the field once into a local, so the check and the return use the same value.
        Method ready = render;
        // Only a successful lookup is cached; otherwise the search repeats on each call.
        if (ready != null) return ready;
        try {
            Class<?> iface = Class.forName("it.hurts.sskirillss.relics.client.renderer.items.base.IRelicRenderer");
            for (Method method : iface.getMethods()) {
                // Takes the first public method named render with twelve parameters; getMethods
                // returns methods in no guaranteed order.
                if (!"render".equals(method.getName()) || method.getParameterCount() != 12) continue;
                method.setAccessible(true);
                render = method;
                return method;
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Raw types let copyPropertiesTo accept two models whose wildcard entity types differ.
     */
    private static void copyProperties(HumanoidModel from, HumanoidModel to) {
        from.copyPropertiesTo(to);
    }

    /** Fallback: draw the renderer's humanoid model with the item's model texture. */
    private static boolean drawHumanoidModel(
            Object renderer, LivingEntityRenderer<?, ?> entityRenderer, ItemStack stack,
            PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        try {
            // getDeclaredField looks only at the renderer's own class, not its superclasses; a
            // missing field throws and yields false.
            Field modelField = renderer.getClass().getDeclaredField("model");
            modelField.setAccessible(true);
            Object modelObject = modelField.get(renderer);
            if (!(modelObject instanceof HumanoidModel<?> model)) return false;
            // Copies the entity model's part rotations and flags onto the relic model so its parts
            // line up with the posed body.
            if (entityRenderer.getModel() instanceof HumanoidModel<?> source) {
                copyProperties(source, model);
            }

            ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            if (id == null) return false;
            // For item relics:foo the texture is relics:textures/item/model/foo.png.
            ResourceLocation texture = ResourceLocation.fromNamespaceAndPath(
                    id.getNamespace(), "textures/item/model/" + id.getPath() + ".png");

            // Adds the enchantment glint layer when the stack has foil.
            VertexConsumer consumer = ItemRenderer.getArmorFoilBuffer(
                    buffer, RenderType.entityCutout(texture), stack.hasFoil());

            // When a feetPart exists, the whole model is rendered twice, with feetPart copying the
            // right leg and then the left leg, so both feet are drawn.
            ModelPart feetPart = feetPartOf(model);
            if (feetPart != null) {
                feetPart.copyFrom(model.rightLeg);
                model.renderToBuffer(poseStack, consumer, packedLight, OverlayTexture.NO_OVERLAY);
                feetPart.copyFrom(model.leftLeg);
                model.renderToBuffer(poseStack, consumer, packedLight, OverlayTexture.NO_OVERLAY);
            } else {
                model.renderToBuffer(poseStack, consumer, packedLight, OverlayTexture.NO_OVERLAY);
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Optional public {@code feetPart} field of the model, reflected so no hard dependency. */
    private static ModelPart feetPartOf(HumanoidModel<?> model) {
        try {
            // getField finds public fields, including inherited ones; an absent field throws and
            // yields null.
            Field field = model.getClass().getField("feetPart");
            Object value = field.get(model);
            return value instanceof ModelPart part ? part : null;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
