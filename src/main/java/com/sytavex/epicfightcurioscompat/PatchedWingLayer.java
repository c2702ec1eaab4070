/*
 * Finds wing layer classes on the game's entity renderers and re-renders them through Epic Fight,
 * anchored to the posed chest joint. attach calls discover, registers a fresh PatchedWingLayer for
 * each class found, and sets the static dedicated flag that hasDedicatedLayer exposes. discover
 * combines a class looked up by name with classes gathered from the skin and entity renderers
 * through a mixin accessor, then removes the built-in ElytraLayer. At render time, attachToChest
 * pushes a joint transform only when a usable pose exists, and renderLayer pops it in finally.
 */
package com.sytavex.epicfightcurioscompat;

import com.sytavex.epicfightcurioscompat.mixin.LivingRendererLayersAccessor;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.layers.ElytraLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.MathUtils;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.api.utils.math.Vec3f;
import yesman.epicfight.client.renderer.patched.entity.PatchedLivingEntityRenderer;
import yesman.epicfight.client.renderer.patched.layer.PatchedLayer;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Renders elytra-style wing layers through Epic Fight, attached to the posed
 * Chest joint.
 *
 * <p>Supports a known mod layer (Elytra Slot) plus any other elytra layer
 * discovered on the registered renderers by type or class name. The built-in
 * elytra layer is never adopted.
 */
@OnlyIn(Dist.CLIENT)
public final class PatchedWingLayer extends PatchedLayer<LivingEntity,
        LivingEntityPatch<LivingEntity>,
        EntityModel<LivingEntity>,
        RenderLayer<LivingEntity, EntityModel<LivingEntity>>> {

    /**
     * Looked up by name through findClass, so the owning mod may be absent at run time; a failed
     * lookup simply adds nothing.
     */
    private static final String KNOWN_SLOT_LAYER =
            "com.illusivesoulworks.elytraslot.client.ElytraSlotLayer";

    /**
     * Static and never reset. It becomes true once any class is registered on any renderer, and
     * stays false while discovery finds nothing.
     */
    private static boolean dedicated;

    static void attach(PatchedLivingEntityRenderer renderer) {
        for (Class<?> layerClass : discover()) {
            renderer.addPatchedLayerAlways(layerClass, new PatchedWingLayer());
            dedicated = true;
        }
    }

    static boolean hasDedicatedLayer() {
        return dedicated;
    }

    /**
     * The LinkedHashSet removes duplicates when a class appears on several renderers, so each
     * class is registered once per attach call, with the named class first.
     */
    private static Set<Class<?>> discover() {
        Set<Class<?>> found = new LinkedHashSet<>();
        Class<?> known = findClass(KNOWN_SLOT_LAYER);
        if (known != null) {
            found.add(known);
        }
        // Both the player skin renderers and the per-type entity renderers are scanned into the
        // same set.
        try {
            EntityRenderDispatcher dispatcher = Minecraft.m_91087_().m_91290_();
            for (Object renderer : dispatcher.getSkinMap().values()) {
                collect(renderer, found);
            }
            for (Object renderer : dispatcher.f_114362_.values()) {
                collect(renderer, found);
            }
        } catch (Throwable ignored) {
            // Conservative fallback: keep the known layer only.
        }
        // A final guard, applied after every source has contributed, so the built-in class is
        // never returned.
        found.remove(ElytraLayer.class);
        return found;
    }

    private static void collect(Object renderer, Set<Class<?>> found) {
        // Only renderers that implement the mixin accessor expose their layer list; any other
        // renderer is skipped.
        if (!(renderer instanceof LivingRendererLayersAccessor accessor)) {
            return;
        }
        for (RenderLayer<?, ?> layer : accessor.sytavex$getLayers()) {
            Class<?> type = layer.getClass();
            // Anonymous layer classes are replaced by their superclass. For example, an anonymous
            // subclass of ElytraLayer resolves to ElytraLayer and is then skipped by the next
            // check.
            if (type.isAnonymousClass() && type.getSuperclass() != null) {
                type = type.getSuperclass();
            }
            if (type == null || ElytraLayer.class.equals(type)) {
                continue;
            }
            // A class qualifies either by extending ElytraLayer or by its simple name alone, so
            // layers from unrelated hierarchies are picked up too.
            if (ElytraLayer.class.isAssignableFrom(type) || isWingLayerName(type)) {
                found.add(type);
            }
        }
    }

    /**
     * The match ignores case: a class named FancyElytraLayer matches, while ElytraArmorLayer is
     * rejected by the armor exclusion.
     */
    private static boolean isWingLayerName(Class<?> type) {
        String name = type.getSimpleName().toLowerCase(Locale.ROOT);
        return name.contains("elytra") && !name.contains("armor");
    }

    private static Class<?> findClass(String name) {
        try {
            // Passing false loads the class without running its static initializer. Any failure,
            // not only a missing class, yields null.
            return Class.forName(name, false, PatchedWingLayer.class.getClassLoader());
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Override
    protected void renderLayer(LivingEntityPatch<LivingEntity> entitypatch, LivingEntity livingEntity,
                               RenderLayer<LivingEntity, EntityModel<LivingEntity>> layer,
                               PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                               OpenMatrix4f[] poses, float bob, float yRot, float xRot, float partialTicks) {
        if (layer == null) {
            return;
        }
        // When no chest transform could be pushed, nothing is drawn at all; this layer has no
        // unposed fallback.
        if (!attachToChest(entitypatch, poses, poseStack)) {
            return;
        }
        try {
            layer.m_6494_(poseStack, buffer, packedLight, livingEntity,
                    livingEntity.f_267362_.m_267590_(partialTicks),
                    livingEntity.f_267362_.m_267711_(partialTicks),
                    partialTicks, bob, yRot, xRot);
        } finally {
            // Reached only after attachToChest returned true, so this pop always matches its push,
            // even if the layer throws.
            poseStack.m_85849_();
        }
    }

    /**
     * Pushes the posed Chest joint (joint 8 if it can't be found by name), mirrored,
     * scaled and offset, onto the pose stack. Returns false, without pushing, when
     * no usable pose exists.
     */
    private static boolean attachToChest(LivingEntityPatch<LivingEntity> entitypatch, OpenMatrix4f[] poses,
                                         PoseStack poseStack) {
        if (poses == null) {
            return false;
        }
        // Default used when the armature is null, has no joint named Chest, or that joint's id
        // lies outside poses. It is still range-checked below, so a poses array with fewer than
        // nine entries returns false.
        int chestId = 8;
        Armature armature = entitypatch.getArmature();
        if (armature != null) {
            Joint chest = armature.searchJointByName("Chest");
            if (chest != null && chest.getId() >= 0 && chest.getId() < poses.length) {
                chestId = chest.getId();
            }
        }
        if (chestId < 0 || chestId >= poses.length) {
            return false;
        }
        OpenMatrix4f modelMatrix = new OpenMatrix4f();
        // The negative X and Y scale mirrors the model on those axes, and 0.9 shrinks it to 90%.
        // It is then offset by -0.5 on Y and -0.1 on Z, and combined with the chest pose through
        // mulFront.
        modelMatrix.scale(new Vec3f(-0.9F, -0.9F, 0.9F))
                .translate(new Vec3f(0.0F, -0.5F, -0.1F))
                .mulFront(poses[chestId]);
        poseStack.m_85836_();
        MathUtils.mulStack(poseStack, modelMatrix);
        return true;
    }
}
