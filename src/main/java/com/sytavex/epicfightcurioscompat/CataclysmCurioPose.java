/*
 * Draws curios from the cataclysm namespace on an Epic Fight animated entity, following its joints
 * instead of the vanilla pose. render sorts the slot name into a kind. Head-type slots go through
 * renderHead, which moves the pose stack onto the animated head joint and lets the curio's own
 * renderer draw. Every other kind goes through renderBaked, which pulls a HumanoidModel and
 * texture out of the curio renderer by reflection, bakes only the needed parts into a SkinnedMesh
 * once per key, and draws it skinned with the joint poses. The four static caches share one key
 * and persist until clear is called.
 */
package com.sytavex.epicfightcurioscompat;

import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.ICurioRenderer;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.client.model.Mesh;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.client.model.transformer.HumanoidModelBaker;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.MathUtils;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.EpicFightRenderTypes;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

final class CataclysmCurioPose {
    /**
     * Slot kinds returned by classify; NONE makes render return false without drawing anything.
     */
    private static final int NONE = -1;
    private static final int HEAD = 0;
    private static final int ARMS = 1;
    private static final int LEGS = 2;
    private static final int TORSO = 3;
    /**
     * Upward shift applied before scaling any baked mesh whose scale is not 1; 3/16 is 0.1875.
     */
    private static final float NECKLACE_RAISE = 3.0F / 16.0F;

    /**
     * Caches keyed by item id, side tag and skin width, for example "cataclysm:item|B0|w"; MESHES,
     * TEXTURES and SCALES are filled together on a successful bake, LAYER_TEXTURES only when the
     * renderer has a TEXTURE_LAYER field, and a missing MESHES entry is what triggers a bake.
     */
    private static final ConcurrentHashMap<String, SkinnedMesh> MESHES = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, ResourceLocation> TEXTURES = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Float> SCALES = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, ResourceLocation> LAYER_TEXTURES = new ConcurrentHashMap<>();

    private CataclysmCurioPose() {
    }

    /**
     * Each cached mesh is destroyed before the maps are emptied, so the next render of any key
     * re-extracts and re-bakes.
     */
    static void clear() {
        MESHES.values().forEach(SkinnedMesh::destroy);
        MESHES.clear(); TEXTURES.clear(); SCALES.clear(); LAYER_TEXTURES.clear();
    }

    /**
     * Returns true only when the curio was drawn here; it returns false for a missing renderer,
     * empty stack, missing patch, non-cataclysm item, unrecognized slot, or any failure in the
     * chosen path.
     */
    static boolean render(String slot, SlotContext slotContext, ICurioRenderer renderer,
                          LivingEntityPatch<LivingEntity> entityPatch, LivingEntity entity,
                          ItemStack stack, PoseStack poseStack, MultiBufferSource buffers,
                          int light, OpenMatrix4f[] poses, float partialTicks) {
        if (renderer == null || stack == null || stack.m_41619_() || entityPatch == null) return false;
        final ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id == null || !"cataclysm".equals(id.m_135827_())) return false;
        final int kind = classify(slot);
        if (kind == NONE) return false;
        // Head-type curios are drawn by their own renderer rather than baked, so nothing is cached
        // for them.
        if (kind == HEAD) return renderHead(slotContext, renderer, entityPatch, entity, stack, poseStack, buffers, light, poses, partialTicks);
        return renderBaked(kind, id, slotContext, renderer, entityPatch, entity, stack, poseStack, buffers, light, poses);
    }

    private static boolean renderHead(SlotContext slotContext, ICurioRenderer renderer,
                                      LivingEntityPatch<LivingEntity> entityPatch, LivingEntity entity,
                                      ItemStack stack, PoseStack poseStack, MultiBufferSource buffers,
                                      int light, OpenMatrix4f[] poses, float partialTicks) {
        final Armature armature = entityPatch.getArmature();
        if (armature == null) return false;
        // Falls back from Head to Neck to Root; the chosen joint's id must index into poses or
        // nothing is drawn.
        final Joint head = resolve(armature, "Head", "Neck", "Root");
        if (head == null || head.getId() < 0 || head.getId() >= poses.length) return false;
        final LivingEntityRenderer<?, ?> parent = ClientCuriosCompat.parentRenderer(entity);
        if (parent == null || !(parent.m_7200_() instanceof HumanoidModel<?>)) return false;
        // Snapshots are taken before the try so the finally block can restore every head part even
        // when drawing throws.
        final List<PartSnapshot> snapshots = snapshotHeads(entity, parent);
        boolean pushed = false;
        try {
            poseStack.m_85836_(); pushed = true;
            // Follow the animated head joint, flipped into model space; the vanilla head parts are zeroed
            // so the curio renderer draws relative to that joint and restored afterwards.
            MathUtils.mulStack(poseStack, poses[head.getId()]);
            poseStack.m_85841_(-1.0F, -1.0F, 1.0F);
            ClientCuriosCompat.PatchedCuriosLayerRenderer.applyCurioEditorTransform(poseStack, slotContext, stack);
            for (PartSnapshot snapshot : snapshots) snapshot.zero();
            // The two values read from the entity field are passed as limb swing and limb swing
            // amount, age is tick count plus partialTicks, and head yaw and pitch are 0 because
            // the head orientation already comes from the joint matrix.
            renderer.render(stack, slotContext, poseStack, parent, buffers, light,
                    entity.f_267362_.m_267590_(partialTicks), entity.f_267362_.m_267711_(partialTicks),
                    partialTicks, entity.f_19797_ + partialTicks, 0.0F, 0.0F);
            return true;
        } catch (Throwable ignored) {
            return false;
        } finally {
            for (PartSnapshot snapshot : snapshots) snapshot.restore();
            // Pops only when the push happened, keeping the caller's pose stack balanced.
            if (pushed) poseStack.m_85849_();
        }
    }

    /**
     * The first call per key does all reflection and baking; later calls only read the caches and
     * draw.
     */
    private static boolean renderBaked(int kind, ResourceLocation itemId, SlotContext slotContext,
                                       ICurioRenderer renderer, LivingEntityPatch<LivingEntity> entityPatch,
                                       LivingEntity entity, ItemStack stack, PoseStack poseStack,
                                       MultiBufferSource buffers, int light, OpenMatrix4f[] poses) {
        final Armature armature = entityPatch.getArmature();
        if (armature == null) return false;
        final boolean slim = isSlim(entity);
        // Example: a glove in slot index 1 of a right-handed wearer, with a renderer that has
        // getModel(boolean), gets side "L" because odd indexes use the other arm; with a wide skin
        // the key is "id|L|w".
        final String side = sideTag(kind, renderer, slotContext, entity);
        final String key = itemId + "|" + side + "|" + (slim ? "s" : "w");
        SkinnedMesh mesh = MESHES.get(key);
        ResourceLocation texture = TEXTURES.get(key);
        // On a cache miss, a missing model or texture or a failed bake returns false without
        // caching, so the next frame tries again.
        if (mesh == null) {
            final HumanoidModel<?> source = extractModel(renderer, slim, entity);
            texture = extractTexture(renderer, slim);
            if (source == null || texture == null) return false;
            mesh = bake(source, kind, side, slotContext.index());
            if (mesh == null) return false;
            // Torso meshes whose model class name contains "necklace" get scale 0.51; every other
            // mesh gets 1.
            final float scale = kind == TORSO
                    && source.getClass().getSimpleName().toLowerCase(Locale.ROOT).contains("necklace") ? 0.51F : 1.0F;
            // Stored only after a successful bake, so any key present in MESHES also has a texture
            // and a scale.
            MESHES.put(key, mesh); TEXTURES.put(key, texture); SCALES.put(key, scale);
            final ResourceLocation layer = extractLayerTexture(renderer);
            if (layer != null) LAYER_TEXTURES.put(key, layer);
        }
        final float scale = SCALES.getOrDefault(key, 1.0F);
        boolean pushed = false;
        try {
            poseStack.m_85836_(); pushed = true;
            // Scaling pivots on the chest joint: after the NECKLACE_RAISE lift, the stack moves to
            // the joint's translation (m30, m31, m32), scales, and moves back, so the mesh shrinks
            // toward the chest rather than the origin; with no usable chest joint the scale is
            // skipped.
            if (scale != 1.0F) {
                final Joint chest = resolve(armature, "Chest", "Torso", "Root");
                if (chest != null && chest.getId() >= 0 && chest.getId() < poses.length) {
                    final OpenMatrix4f joint = poses[chest.getId()];
                    poseStack.m_252880_(0.0F, NECKLACE_RAISE, 0.0F);
                    poseStack.m_252880_(joint.m30, joint.m31, joint.m32);
                    poseStack.m_85841_(scale, scale, scale);
                    poseStack.m_252880_(-joint.m30, -joint.m31, -joint.m32);
                }
            }
            ClientCuriosCompat.PatchedCuriosLayerRenderer.applyCurioEditorTransform(poseStack, slotContext, stack);
            mesh.initialize();
            // Drawn through Epic Fight's triangulated wrapper of the render type built from the
            // cached texture, with all four colour multipliers at 1.
            mesh.drawPosed(poseStack, buffers.m_6299_(EpicFightRenderTypes.getTriangulated(RenderType.m_110458_(texture))),
                    Mesh.DrawingFunction.NEW_ENTITY, light, 1.0F, 1.0F, 1.0F, 1.0F,
                    OverlayTexture.f_118083_, armature, poses);
            // The optional layer reuses the same mesh, armature and poses, drawn a second time
            // with a different render type.
            final ResourceLocation layer = LAYER_TEXTURES.get(key);
            // The extra layer is drawn at full brightness.
            if (layer != null) mesh.drawPosed(poseStack, buffers.m_6299_(EpicFightRenderTypes.getTriangulated(RenderType.m_110488_(layer))),
                    Mesh.DrawingFunction.NEW_ENTITY, 15728880, 1.0F, 1.0F, 1.0F, 1.0F,
                    OverlayTexture.f_118083_, armature, poses);
            return true;
        } catch (Throwable ignored) {
            return false;
        } finally {
            if (pushed) poseStack.m_85849_();
        }
    }

    /**
     * The source model belongs to the renderer and is changed in place: all vanilla parts are
     * hidden except those this kind needs, the model is baked, and visibility, arm poses and the
     * charm are put back in finally.
     */
    private static SkinnedMesh bake(HumanoidModel<?> source, int kind, String side, int index) {
        final ModelPart head = source.f_102808_, hat = source.f_102809_, body = source.f_102810_;
        final ModelPart right = source.f_102811_, left = source.f_102812_;
        final ModelPart rightLeg = source.f_102813_, leftLeg = source.f_102814_;
        // Original visibility flags and arm poses are saved first so finally restores them on
        // every path.
        final boolean headV = head.f_104207_, hatV = hat.f_104207_, bodyV = body.f_104207_;
        final boolean rightV = right.f_104207_, leftV = left.f_104207_, rightLegV = rightLeg.f_104207_, leftLegV = leftLeg.f_104207_;
        final PartPose rightPose = right.m_233566_(), leftPose = left.m_233566_();
        ModelPart charm = null; PartPose charmPose = null, charmOffsets = null;
        try {
            head.f_104207_ = false; hat.f_104207_ = false; body.f_104207_ = false;
            right.f_104207_ = false; left.f_104207_ = false; rightLeg.f_104207_ = false; leftLeg.f_104207_ = false;
            if (kind == LEGS) { rightLeg.f_104207_ = true; leftLeg.f_104207_ = true; }
            else if (kind == TORSO) {
                body.f_104207_ = true;
                // TORSO shows only the body; if the model has setCharmPosition(int), it is called
                // with the slot index so each torso slot bakes its own charm placement, which is
                // why the torso side tag includes the index.
                final Method set = findMethod(source.getClass(), "setCharmPosition", int.class);
                if (set != null) {
                    try {
                        // The charm's pose and its offsets and rotations are kept before
                        // setCharmPosition moves it, for restore.
                        charm = childOrNull(body, "charm");
                        if (charm != null) { charmPose = charm.m_233566_(); charmOffsets = PartPose.m_171423_(charm.f_104200_, charm.f_104201_, charm.f_104202_, charm.f_104203_, charm.f_104204_, charm.f_104205_); }
                        set.invoke(source, index);
                        // The charm's current offsets and rotations are set as its pose so the
                        // bake keeps what setCharmPosition chose.
                        if (charm != null) { charm.m_233560_(PartPose.m_171423_(charm.f_104200_, charm.f_104201_, charm.f_104202_, charm.f_104203_, charm.f_104204_, charm.f_104205_)); }
                    } catch (Throwable ignored) { }
                }
            } else {
                // ARMS: both arms get fixed poses before baking, then only the side from sideTag
                // is shown, and "AA" shows both.
                left.m_233560_(PartPose.m_171419_(5.0F, 2.0F, 0.0F)); right.m_233560_(PartPose.m_171419_(-5.0F, 2.0F, 0.0F));
                if ("R".equals(side)) right.f_104207_ = true;
                else if ("L".equals(side)) left.f_104207_ = true;
                else { left.f_104207_ = true; right.f_104207_ = true; }
            }
            // Any failure while hiding or baking returns null, and the restores in finally still
            // run.
            return HumanoidModelBaker.VANILLA_TRANSFORMER.transformArmorModel(source);
        } catch (Throwable ignored) {
            return null;
        } finally {
            head.f_104207_ = headV; hat.f_104207_ = hatV; body.f_104207_ = bodyV; right.f_104207_ = rightV; left.f_104207_ = leftV; rightLeg.f_104207_ = rightLegV; leftLeg.f_104207_ = leftLegV;
            right.m_233560_(rightPose); left.m_233560_(leftPose);
            // The charm gets back both its saved pose and its saved offsets and rotations.
            if (charm != null && charmPose != null) { charm.m_233560_(charmPose); charm.m_171322_(charmOffsets); }
        }
    }

    /**
     * Legs give "LL" and torso gives "B" plus the slot index. For arms, renderers with
     * getModel(boolean) get "R" or "L" by index parity: even indexes use the entity's main arm,
     * odd ones the other arm. Others get "AA" and bake both arms.
     */
    private static String sideTag(int kind, ICurioRenderer renderer, SlotContext slotContext, LivingEntity entity) {
        if (kind == LEGS) return "LL";
        if (kind == TORSO) return "B" + slotContext.index();
        if (findMethod(renderer.getClass(), "getModel", boolean.class) != null) {
            final boolean main = (slotContext.index() % 2) == 0;
            return (main ? entity.m_5737_() : entity.m_5737_().m_20828_()) == HumanoidArm.RIGHT ? "R" : "L";
        }
        return "AA";
    }

    /**
     * Tries getModel(boolean), then getModel(LivingEntity), then getModel(), and takes the first
     * HumanoidModel returned. Failing those, it takes the first HumanoidModel-typed field with a
     * value, scanning up the class chain below Object. Any reflection error ends the whole search
     * with null.
     */
    private static HumanoidModel<?> extractModel(ICurioRenderer renderer, boolean slim, LivingEntity entity) {
        final Class<?> type = renderer.getClass();
        try {
            Method method = findMethod(type, "getModel", boolean.class);
            if (method != null && method.invoke(renderer, slim) instanceof HumanoidModel<?> result) return result;
            method = findMethod(type, "getModel", LivingEntity.class);
            if (method != null && method.invoke(renderer, entity) instanceof HumanoidModel<?> result) return result;
            method = findMethod(type, "getModel");
            if (method != null && method.invoke(renderer) instanceof HumanoidModel<?> result) return result;
            for (Class<?> scan = type; scan != null && scan != Object.class; scan = scan.getSuperclass()) {
                for (Field field : scan.getDeclaredFields()) {
                    if (!HumanoidModel.class.isAssignableFrom(field.getType())) continue;
                    field.setAccessible(true);
                    if (field.get(renderer) instanceof HumanoidModel<?> result) return result;
                }
            }
        } catch (Throwable ignored) { }
        return null;
    }

    /**
     * Tries getTexture(boolean), getTexture() and getCuriosTexture() in that order; the first
     * ResourceLocation returned wins, and any error gives null.
     */
    private static ResourceLocation extractTexture(ICurioRenderer renderer, boolean slim) {
        final Class<?> type = renderer.getClass();
        try {
            Method method = findMethod(type, "getTexture", boolean.class);
            if (method != null && method.invoke(renderer, slim) instanceof ResourceLocation result) return result;
            method = findMethod(type, "getTexture");
            if (method != null && method.invoke(renderer) instanceof ResourceLocation result) return result;
            method = findMethod(type, "getCuriosTexture");
            if (method != null && method.invoke(renderer) instanceof ResourceLocation result) return result;
        } catch (Throwable ignored) { }
        return null;
    }

    /**
     * Only a field named exactly TEXTURE_LAYER of ResourceLocation type counts, searched up the
     * class chain; without one the mesh is drawn once.
     */
    private static ResourceLocation extractLayerTexture(ICurioRenderer renderer) {
        try {
            for (Class<?> type = renderer.getClass(); type != null && type != Object.class; type = type.getSuperclass())
                for (Field field : type.getDeclaredFields()) {
                    if (!"TEXTURE_LAYER".equals(field.getName()) || !ResourceLocation.class.isAssignableFrom(field.getType())) continue;
                    field.setAccessible(true);
                    if (field.get(renderer) instanceof ResourceLocation result) return result;
                }
        } catch (Throwable ignored) { }
        return null;
    }

    /**
     * Walks the class chain because getDeclaredMethod only sees one class. NoSuchMethodException
     * moves on to the superclass; any other error returns null at once. Found methods are made
     * accessible so private ones can be invoked.
     */
    private static Method findMethod(Class<?> type, String name, Class<?>... parameters) {
        for (Class<?> scan = type; scan != null && scan != Object.class; scan = scan.getSuperclass()) {
            try { final Method method = scan.getDeclaredMethod(name, parameters); method.setAccessible(true); return method; }
            catch (NoSuchMethodException ignored) { }
            catch (Throwable ignored) { return null; }
        }
        return null;
    }

    /**
     * Returns null instead of throwing when the body has no child with that name.
     */
    private static ModelPart childOrNull(ModelPart root, String name) { try { return root.m_171324_(name); } catch (Throwable ignored) { return null; } }
    /**
     * Only client players whose m_108564_ value is "slim" bake the slim variant; every other
     * entity uses the wide one.
     */
    private static boolean isSlim(LivingEntity entity) { return entity instanceof AbstractClientPlayer player && "slim".equals(player.m_108564_()); }

    /**
     * The first name that matches a joint wins, so earlier names take priority.
     */
    private static Joint resolve(Armature armature, String... names) {
        for (String name : names) { final Joint joint = armature.searchJointByName(name); if (joint != null) return joint; }
        return null;
    }

    /**
     * Gathers head and hat from both the parent renderer's model and the entity's renderer from
     * Minecraft's dispatcher, so zeroing covers both models when they differ.
     */
    private static List<PartSnapshot> snapshotHeads(LivingEntity entity, LivingEntityRenderer<?, ?> parent) {
        final List<ModelPart> parts = new ArrayList<>();
        collectHeads(parts, parent);
        final EntityRenderer<?> dispatched = Minecraft.m_91087_().m_91290_().m_114382_(entity);
        if (dispatched instanceof LivingEntityRenderer<?, ?> living) collectHeads(parts, living);
        final List<PartSnapshot> snapshots = new ArrayList<>();
        for (ModelPart part : parts) snapshots.add(new PartSnapshot(part));
        return snapshots;
    }

    private static void collectHeads(List<ModelPart> parts, LivingEntityRenderer<?, ?> renderer) {
        if (renderer == null || !(renderer.m_7200_() instanceof HumanoidModel<?> model)) return;
        addPart(parts, model.f_102808_); addPart(parts, model.f_102809_);
    }

    /**
     * Duplicates are skipped so a part shared by both renderers is snapshotted and restored once.
     */
    private static void addPart(List<ModelPart> parts, ModelPart part) { if (part != null && !parts.contains(part)) parts.add(part); }

    /**
     * Strips the text up to the first colon, so "curios:ring" becomes "ring" and maps to ARMS. A
     * trailing colon such as "x:" keeps the whole string, which matches nothing. Matching is
     * case-sensitive.
     */
    private static int classify(String slot) {
        if (slot == null) return NONE;
        String name = slot;
        final int colon = name.indexOf(':');
        if (colon >= 0 && colon + 1 < name.length()) name = name.substring(colon + 1);
        return switch (name) {
            case "head", "hat", "face", "mask" -> HEAD;
            case "hands", "hand", "glove", "gloves", "ring", "rings", "bracelet" -> ARMS;
            case "feet", "foot", "boots", "boot" -> LEGS;
            case "necklace", "charm", "belt", "waist", "talisman" -> TORSO;
            default -> NONE;
        };
    }

    /**
     * Holds a part's three rotations and three offsets; zero and restore write all six, and
     * visibility is left alone.
     */
    private static final class PartSnapshot {
        private final ModelPart part;
        private final float xRot, yRot, zRot, x, y, z;
        private PartSnapshot(ModelPart part) {
            this.part = part; xRot = part.f_104203_; yRot = part.f_104204_; zRot = part.f_104205_; x = part.f_104200_; y = part.f_104201_; z = part.f_104202_;
        }
        private void zero() {
            part.f_104203_ = 0.0F; part.f_104204_ = 0.0F; part.f_104205_ = 0.0F; part.f_104200_ = 0.0F; part.f_104201_ = 0.0F; part.f_104202_ = 0.0F;
        }
        private void restore() {
            part.f_104203_ = xRot; part.f_104204_ = yRot; part.f_104205_ = zRot; part.f_104200_ = x; part.f_104201_ = y; part.f_104202_ = z;
        }
    }
}
