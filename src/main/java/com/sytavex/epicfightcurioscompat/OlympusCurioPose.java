/*
 * Draws three olympusmythology curios against the Epic Fight armature and reports whether it did,
 * so the caller knows whether to skip its own draw. render filters by registry namespace and path:
 * hermes_sandals goes to renderSandals, and the two ids in poseSlot go through a wearable slot
 * with the renderer's own model. Each draw runs between AccessoryPoseSync.beginWearable and
 * endWearable. The renderer's getModel, getModelTexture and renderModel are found by reflection
 * once per renderer class and cached in three concurrent maps, with misses stored as empty
 * Optionals. Any missing piece or thrown error before posing returns false, so the caller renders
 * the item its own way.
 */
package com.sytavex.epicfightcurioscompat;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.ICurioRenderer;

import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Posing for Olympus Mythology items.
 *
 * <p>Hermes Sandals follow the player's own legs, posed through the {@code feet} slot.
 *
 * <p>Bracers of Zeus and Helmet of Hades are posed against the slot the item is worn in
 * (bracers: bracelet; helmet: head), with the renderer's own model.
 */
final class OlympusCurioPose {

    /**
     * getDeclaredMethod matches these exact types in this order, so a renderModel declared with
     * narrower parameter types is not found and draw falls back to the texture path.
     */
    private static final Class<?>[] RENDER_MODEL_PARAMS = {ItemStack.class, SlotContext.class, PoseStack.class, RenderLayerParent.class, MultiBufferSource.class, int.class};
    private static final Class<?>[] MODEL_PARAMS = {ItemStack.class, SlotContext.class};

    /**
     * Keyed by the renderer's runtime class; an empty Optional is cached too, so a class without
     * the method is not searched again on later calls.
     */
    private static final ConcurrentHashMap<Class<?>, Optional<Method>> RENDER_MODELS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Class<?>, Optional<Method>> GET_MODELS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Class<?>, Optional<Method>> GET_TEXTURES = new ConcurrentHashMap<>();

    private OlympusCurioPose() {
    }

    /**
     * @return {@code true} if the item was handled; the caller should then stop.
     */
    static boolean render(SlotContext slotContext, ICurioRenderer curioRenderer, LivingEntityPatch<LivingEntity> entityPatch, LivingEntity entity, ItemStack stack, PoseStack poseStack, MultiBufferSource buffers, int packedLight, OpenMatrix4f[] poses) {
        if (curioRenderer == null || stack == null || stack.m_41619_() || entityPatch == null) {
            return false;
        }

        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // Only ids whose m_135827_ part is exactly "olympusmythology" are handled; every other
        // item returns false untouched.
        if (itemId == null || !"olympusmythology".equals(itemId.m_135827_())) {
            return false;
        }

        // Sandals are not posed by a single curio slot - they follow the player's legs.
        if ("hermes_sandals".equals(itemId.m_135815_())) {
            return renderSandals(slotContext, curioRenderer, entityPatch, entity, stack, poseStack, buffers, packedLight, poses);
        }

        // A null slot means the path is not one of the two listed, so the caller keeps the item.
        String poseSlot = poseSlot(itemId.m_135815_());
        if (poseSlot == null) {
            return false;
        }

        // A renderer without a getModel(ItemStack, SlotContext) returning a HumanoidModel is left
        // to the caller.
        HumanoidModel<?> model = modelOf(curioRenderer, stack, slotContext);
        if (model == null) {
            return false;
        }

        Armature armature = entityPatch.getArmature();
        // The flag pairs endWearable with a successful beginWearable only, including when drawing
        // throws.
        boolean posed = false;
        try {
            posed = AccessoryPoseSync.beginWearable(model, armature, poses, poseSlot, poseStack);
            if (!posed) {
                return false;
            }
            // Applied after beginWearable so the editor offset acts in the posed slot's space.
            ClientCuriosCompat.PatchedCuriosLayerRenderer.applyCurioEditorTransform(poseStack, slotContext, stack);
            // Can still return false when the renderer has neither renderModel nor a texture;
            // endWearable still runs in finally.
            return draw(curioRenderer, model, stack, slotContext, poseStack, ClientCuriosCompat.parentRenderer(entity), buffers, packedLight);
        } catch (Throwable ignored) {
            return false;
        } finally {
            if (posed) {
                AccessoryPoseSync.endWearable(poseStack);
            }
        }
    }

    /** The wearable slot each worn item animates along. Anything not listed is not handled here. */
    private static String poseSlot(String path) {
        return switch (path) {
            case "helmet_of_hades" -> "head";
            case "bracers_of_zeus" -> "bracelet";
            default -> null;
        };
    }

    /** Sandals posed from the player's own model through the feet slot. */
    private static boolean renderSandals(SlotContext slotContext, ICurioRenderer curioRenderer, LivingEntityPatch<LivingEntity> entityPatch, LivingEntity entity, ItemStack stack, PoseStack poseStack, MultiBufferSource buffers, int packedLight, OpenMatrix4f[] poses) {
        // The player's own model is posed, not the sandals model, so it must be a HumanoidModel.
        LivingEntityRenderer<?, ?> parent = ClientCuriosCompat.parentRenderer(entity);
        if (parent == null || !(parent.m_7200_() instanceof HumanoidModel<?> playerModel)) {
            return false;
        }
        HumanoidModel<?> sandals = modelOf(curioRenderer, stack, slotContext);
        if (sandals == null || entityPatch.getArmature() == null) {
            return false;
        }

        boolean posed = false;
        try {
            // The player model is posed through the feet slot and its pose is then carried over to
            // the sandals.
            posed = AccessoryPoseSync.beginWearable(playerModel, entityPatch.getArmature(), poses, "feet", poseStack);
            if (!posed) {
                return false;
            }
            // Copying comes before unitScale and seatOnShin so those changes land on the sandals
            // model and are not overwritten; the player model keeps its pose.
            copyWornPose(playerModel, sandals);
            // Reset part scales, then shift each leg along its own rotated axis to seat the
            // sandals on the shin.
            unitScale(sandals);
            seatOnShin(sandals);
            ClientCuriosCompat.PatchedCuriosLayerRenderer.applyCurioEditorTransform(poseStack, slotContext, stack);
            ResourceLocation texture = textureOf(curioRenderer, stack, slotContext);
            if (texture == null) {
                return false;
            }
            VertexConsumer consumer = ItemRenderer.m_115184_(buffers, RenderType.m_110431_(texture), false, stack.m_41790_());
            sandals.m_7695_(poseStack, consumer, packedLight, OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
            return true;
        } catch (Throwable ignored) {
            // Once posed, an error still reports the item as handled, so the caller does not draw
            // it a second time.
            return posed;
        } finally {
            if (posed) {
                AccessoryPoseSync.endWearable(poseStack);
            }
        }
    }

    private static void copyWornPose(HumanoidModel from, HumanoidModel to) {
        from.m_102872_(to);
    }

    /** Shifts both legs 6 pixels along their rotated long axis. */
    private static void seatOnShin(HumanoidModel<?> model) {
        slideAlongLeg(model.f_102813_, -6f);
        slideAlongLeg(model.f_102814_, -6f);
    }

    private static void slideAlongLeg(ModelPart leg, float pixels) {
        // Worked example: with all three angles 0 the offset stays (0, -6, 0) and only f_104201_
        // drops by 6; if f_104203_ is π/2 and the others 0, the vector turns to (0, 0, -6), so
        // f_104202_ drops by 6 instead.
        Vector3f offset = new Vector3f(0f, pixels, 0f);
        offset.rotate(new Quaternionf().rotationZYX(leg.f_104205_, leg.f_104204_, leg.f_104203_));
        leg.f_104200_ += offset.x;
        leg.f_104201_ += offset.y;
        leg.f_104202_ += offset.z;
    }

    /** Resets the scale of every humanoid part to 1. */
    private static void unitScale(HumanoidModel<?> model) {
        // Seven parts are reset; a part not listed here keeps whatever scale it had.
        unit(model.f_102808_);
        unit(model.f_102809_);
        unit(model.f_102810_);
        unit(model.f_102811_);
        unit(model.f_102812_);
        unit(model.f_102813_);
        unit(model.f_102814_);
    }

    private static void unit(ModelPart part) {
        part.f_233553_ = 1f;
        part.f_233554_ = 1f;
        part.f_233555_ = 1f;
    }

    private static boolean draw(ICurioRenderer renderer, HumanoidModel<?> model, ItemStack stack, SlotContext slotContext, PoseStack poseStack, LivingEntityRenderer<?, ?> parent, MultiBufferSource buffers, int packedLight) throws ReflectiveOperationException {
        // A renderer that declares renderModel draws itself through the parent renderer, and the
        // posed model passed in is not used.
        Method renderModel = RENDER_MODELS.computeIfAbsent(renderer.getClass(), OlympusCurioPose::findRenderModel).orElse(null);
        if (renderModel != null) {
            renderModel.invoke(renderer, stack, slotContext, poseStack, parent, buffers, packedLight);
            return true;
        }

        // Without renderModel, the posed model is drawn directly with the renderer's
        // getModelTexture result; no texture means nothing is drawn and false is returned.
        ResourceLocation texture = textureOf(renderer, stack, slotContext);
        if (texture == null) {
            return false;
        }
        VertexConsumer consumer = ItemRenderer.m_115184_(buffers, RenderType.m_110431_(texture), false, stack.m_41790_());
        model.m_7695_(poseStack, consumer, packedLight, OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
        return true;
    }

    private static HumanoidModel<?> modelOf(ICurioRenderer renderer, ItemStack stack, SlotContext slotContext) {
        Method method = GET_MODELS.computeIfAbsent(renderer.getClass(), type -> findMethod(type, "getModel", MODEL_PARAMS)).orElse(null);
        if (method == null) {
            return null;
        }
        try {
            Object value = method.invoke(renderer, stack, slotContext);
            // Any other return type, including null, is treated as no model.
            return value instanceof HumanoidModel<?> model ? model : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static ResourceLocation textureOf(ICurioRenderer renderer, ItemStack stack, SlotContext slotContext) {
        Method method = GET_TEXTURES.computeIfAbsent(renderer.getClass(), type -> findMethod(type, "getModelTexture", MODEL_PARAMS)).orElse(null);
        if (method == null) {
            return null;
        }
        try {
            Object value = method.invoke(renderer, stack, slotContext);
            return value instanceof ResourceLocation texture ? texture : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Optional<Method> findRenderModel(Class<?> type) {
        return findMethod(type, "renderModel", RENDER_MODEL_PARAMS);
    }

    /**
     * Walks from the given class up to, but not including, Object; at each level it checks the
     * class's own declared methods, then the interfaces it names directly (not their
     * super-interfaces). The first match wins, so a subclass declaration is preferred, and
     * setAccessible lets non-public methods be invoked.
     */
    private static Optional<Method> findMethod(Class<?> type, String name, Class<?>[] params) {
        Class<?> current = type;
        while (current != null && current != Object.class) {
            try {
                Method method = current.getDeclaredMethod(name, params);
                method.setAccessible(true);
                return Optional.of(method);
            } catch (NoSuchMethodException ignored) {
            }

            for (Class<?> iface : current.getInterfaces()) {
                try {
                    Method method = iface.getDeclaredMethod(name, params);
                    method.setAccessible(true);
                    return Optional.of(method);
                } catch (NoSuchMethodException ignored) {
                }
            }
            current = current.getSuperclass();
        }
        // The empty result is what the callers' computeIfAbsent stores, marking the class as
        // lacking the method.
        return Optional.empty();
    }
}
