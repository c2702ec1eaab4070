/*
 * Decides whether an equipped curio is drawn through Relics' own mesh renderer, found by
 * reflection, and runs that draw inside the posed transform from AccessoryPoseSync. An item
 * qualifies only if its registry id is in a per-namespace whitelist and it is an instance of the
 * interface, which is loaded once. The matching method is then cached per item class. While the
 * reflective draw runs, a thread-local flag makes keepPose report true and is then restored. A
 * false result from render tells the caller to use its own rendering instead.
 */
package com.sytavex.epicfightcurioscompat;

import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;

import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Relics' {@code IRenderableCurio} items draw their mesh in {@code render()}, looked up by
 * reflection. The draw runs through {@link AccessoryPoseSync#renderPosed} with the {@code KEEP_POSE}
 * flag set, so code checking {@link #keepPose()} can leave the posed matrix alone.
 */
public final class RenderableCurioPose {
    private static final String RENDERABLE = "it.hurts.sskirillss.relics.items.relics.base.IRenderableCurio";

    /**
     * Per-namespace whitelist of items to be rendered via {@code IRenderableCurio.render(...)} —
     * only the entries listed here route through the mesh path; everything else falls through.
     */
    private static final Map<String, Set<String>> MESHES = Map.of(
            "reliquified_twilight_forest", Set.of(
                    "deer_antler", "lich_crown", "minotaur_hoof", "scaled_cloak"),
            "reliquified_ars_nouveau", Set.of(
                    "archmage_glove",
                    "cloak_of_concealment",
                    "flaming_bracer",
                    "horn_of_the_wild_hunter",
                    "illusionists_mantle",
                    "spiked_cloak",
                    "whirlisprig_petals",
                    "wing_of_the_wild_stalker"));

    /**
     * ConcurrentHashMap rejects null values, so a class without a usable method is stored as
     * MISSING rather than null, and it is not looked up again.
     */
    private static final ConcurrentHashMap<Class<?>, Method> RENDER = new ConcurrentHashMap<>();
    private static final Method MISSING = missingMethod();
    /**
     * Volatile so the double-checked lookup works: renderableType is written before this flag
     * turns true, so a thread that sees true also sees the type.
     */
    private static volatile boolean typeLookupDone;
    private static Class<?> renderableType;

    /**
     * Per thread, so a draw on one thread never changes what keepPose returns on another.
     */
    private static final ThreadLocal<Boolean> KEEP_POSE = ThreadLocal.withInitial(() -> false);

    private RenderableCurioPose() {
    }

    /** True only while an {@code IRenderableCurio.render(...)} call is in the dynamic stack. */
    public static boolean keepPose() {
        return Boolean.TRUE.equals(KEEP_POSE.get());
    }

    static boolean hasMesh(ItemStack stack) {
        return renderMethod(stack) != null;
    }

    /** Renders the item's mesh with the posed matrix applied, or {@code false} to fall through. */
    static boolean render(
            String slotId,
            SlotContext slotContext,
            LivingEntityPatch<LivingEntity> entityPatch,
            LivingEntity livingEntity,
            ItemStack stack,
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight,
            OpenMatrix4f[] poses,
            float partialTicks) {
        Method draw = renderMethod(stack);
        if (draw == null) return false;
        Item item = stack.getItem();
        // A one-element array, because the lambda can only capture effectively final locals yet
        // must report a failure back out.
        boolean[] failed = {false};
        boolean posed = AccessoryPoseSync.renderPosed(
                slotId, slotContext, entityPatch, livingEntity, stack, poseStack, poses, partialTicks,
                (parent, headYaw, headPitch) -> {
                    // Restoring the saved value instead of false keeps an outer draw's flag set
                    // when draws nest.
                    boolean previous = keepPose();
                    KEEP_POSE.set(true);
                    try {
                        // The call passes twelve positional arguments to match the parameter count
                        // findRender filters on; the time value is tickCount plus partialTicks,
                        // for example 100 + 0.25 = 100.25.
                        draw.invoke(item, stack, slotContext, poseStack, parent, buffers, packedLight,
                                livingEntity.walkAnimation.position(partialTicks), 0.0F,
                                partialTicks, livingEntity.tickCount + partialTicks, headYaw, headPitch);
                    } catch (Throwable t) {
                        // Any throwable, including an exception thrown inside render and wrapped
                        // by reflection, is swallowed here and turns the result into false.
                        failed[0] = true;
                    } finally {
                        KEEP_POSE.set(previous);
                    }
                });
        // Both the posed render and the draw itself must succeed.
        return posed && !failed[0];
    }

    private static Method renderMethod(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // For example, reliquified_twilight_forest:lich_crown passes, while an unlisted path or an
        // unknown namespace (which gets an empty set) returns null.
        if (id == null || !MESHES.getOrDefault(id.getNamespace(), Set.of()).contains(id.getPath())) return null;
        Class<?> type = renderableType();
        Item item = stack.getItem();
        // Being on the whitelist is not enough; the item must also implement the interface, or the
        // reflective call could not apply to it.
        if (type == null || !type.isInstance(item)) return null;
        Method method = RENDER.computeIfAbsent(item.getClass(), RenderableCurioPose::findRender);
        return method == MISSING ? null : method;
    }

    private static Method findRender(Class<?> itemClass) {
        Class<?> type = renderableType();
        if (type == null) return MISSING;
        // getMethods includes inherited public methods; the first render with twelve parameters is
        // used, and invoking the interface method dispatches to the item's implementation.
        for (Method method : type.getMethods()) {
            if (!"render".equals(method.getName()) || method.getParameterCount() != 12) continue;
            method.setAccessible(true);
            return method;
        }
        return MISSING;
    }

    private static Class<?> renderableType() {
        if (!typeLookupDone) {
            synchronized (RenderableCurioPose.class) {
                if (!typeLookupDone) {
                    try {
                        // Throws when Relics is absent; the failure is stored as null with the
                        // flag set, so the lookup is never retried.
                        renderableType = Class.forName(RENDERABLE);
                    } catch (Throwable t) {
                        renderableType = null;
                    }
                    typeLookupDone = true;
                }
            }
        }
        return renderableType;
    }

    /** Sentinel cached for item classes without a usable render method. */
    private static Method missingMethod() {
        try {
            // Any real Method object serves as the sentinel, since it can never equal a render
            // method and is compared by identity.
            return RenderableCurioPose.class.getDeclaredMethod("missingMethod");
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }
}
