/*
 * Sets up a client-side environment and renders a player through Epic Fight's patched player
 * renderer, so the mod can be exercised outside the game. The constructor runs in a fixed order:
 * it records the loaded mod ids, gives the player renderer one layer per listed mod, installs a
 * loading context on modBus, constructs the mod by reflection, and only then posts the
 * patched-renderers and reload-listener events on that bus. The armature comes from the BIPED
 * table. pose writes its pose matrices. render hands the player patch built on that armature to
 * the renderer registered under EntityType.f_20532_.
 */
package com.sytavex.epicfightcurioscompat.example;

import com.mojang.blaze3d.vertex.PoseStack;
import com.sytavex.epicfightcurioscompat.mixin.LivingRendererLayersAccessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.ElytraLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Quaternionf;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.common.inventory.CurioStacksHandler;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.client.forgeevent.PatchedRenderersEvent;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.patched.entity.PatchedEntityRenderer;
import yesman.epicfight.client.renderer.patched.entity.PatchedLivingEntityRenderer;
import yesman.epicfight.client.world.capabilites.entitypatch.player.AbstractClientPlayerPatch;
import yesman.epicfight.model.armature.HumanoidArmature;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Plays the host's part on the stand-ins: the loaded mods add their layers to the player
 * renderer, Forge constructs the mod, Epic Fight posts its patched renderers, and a player with an
 * Epic Fight patch is rendered through the patched player renderer.
 */
public final class Host {
    /** The mod ids whose layers the host's player renderer carries, with their layer classes. */
    private static final Map<String, Function<RenderLayerParent<AbstractClientPlayer,
            PlayerModel<AbstractClientPlayer>>, RenderLayer<AbstractClientPlayer,
            PlayerModel<AbstractClientPlayer>>>> MOD_LAYERS = Map.ofEntries(
            Map.entry("backpacked", com.mrcrayfish.backpacked.client.renderer.entity.layers.BackpackLayer::new),
            Map.entry("modular_backpacks", it.mralxart.modular_backpacks.client.layers.BackpackRenderLayer::new),
            Map.entry("beansbackpacks", com.beansgalaxy.backpacks.client.renderer.features.BackFeature::new),
            Map.entry("eidolon", elucent.eidolon.client.renderer.RavenVariantLayer::new),
            Map.entry("weaponmaster_ydm", com.minecraftserverzone.weaponmaster.itemlayers.HumanoidItemLayer::new),
            Map.entry("toolbelt", dev.gigaherz.toolbelt.client.ToolBeltLayer::new),
            Map.entry("curiosbackslot", com.kermitemperor.curiosbackslot.render.BackWeaponRenderer::new),
            Map.entry("elytraslot", com.illusivesoulworks.elytraslot.client.ElytraSlotLayer::new),
            Map.entry("relics", it.hurts.sskirillss.relics.client.models.layers.WingsLayer::new),
            Map.entry("reliable_backpacks", com.evandev.reliable_backpacks.client.rendering.BackpackLayer::new),
            Map.entry("create", com.simibubi.create.content.equipment.armor.BacktankArmorLayer::new),
            Map.entry("curios", top.theillusivec4.curios.client.render.CuriosLayer::new));

    /**
     * Epic Fight's biped, in its joint order: name, parent index, bind position in model space
     * (blocks, Y up, feet at 0). Root is the pelvis.
     */
    private record JointSpec(String name, int parent, float x, float y, float z) {
    }

    /**
     * Each joint's id is its index in this list, and every parent index is lower than its child's
     * index, for example Tool_L 18 under Hand_L 17. pose depends on this ordering because it
     * composes each joint onto its parent's matrix, which must already have been computed in the
     * same pass.
     */
    private static final List<JointSpec> BIPED = List.of(
            new JointSpec("Root", -1, 0.0F, 0.75F, 0.0F),
            new JointSpec("Thigh_R", 0, 0.12F, 0.75F, 0.0F),
            new JointSpec("Leg_R", 1, 0.12F, 0.375F, 0.0F),
            new JointSpec("Knee_R", 2, 0.12F, 0.375F, 0.0F),
            new JointSpec("Thigh_L", 0, -0.12F, 0.75F, 0.0F),
            new JointSpec("Leg_L", 4, -0.12F, 0.375F, 0.0F),
            new JointSpec("Knee_L", 5, -0.12F, 0.375F, 0.0F),
            new JointSpec("Torso", 0, 0.0F, 0.75F, 0.0F),
            new JointSpec("Chest", 7, 0.0F, 1.125F, 0.0F),
            new JointSpec("Head", 8, 0.0F, 1.5F, 0.0F),
            new JointSpec("Shoulder_R", 8, 0.25F, 1.375F, 0.0F),
            new JointSpec("Arm_R", 10, 0.3125F, 1.375F, 0.0F),
            new JointSpec("Hand_R", 11, 0.3125F, 1.0F, 0.0F),
            new JointSpec("Tool_R", 12, 0.3125F, 0.875F, 0.0F),
            new JointSpec("Elbow_R", 11, 0.3125F, 1.1875F, 0.0F),
            new JointSpec("Shoulder_L", 8, -0.25F, 1.375F, 0.0F),
            new JointSpec("Arm_L", 15, -0.3125F, 1.375F, 0.0F),
            new JointSpec("Hand_L", 16, -0.3125F, 1.0F, 0.0F),
            new JointSpec("Tool_L", 17, -0.3125F, 0.875F, 0.0F),
            new JointSpec("Elbow_L", 16, -0.3125F, 1.1875F, 0.0F));

    /**
     * The loading context hands this bus to the mod, and both events in the constructor are posted
     * on it, so listeners the mod adds during construction receive them.
     */
    public final EventBus modBus = new EventBus();
    /**
     * Filled by whoever handles RegisterClientReloadListenersEvent. reloadResources later replays
     * the entries.
     */
    public final List<PreparableReloadListener> reloadListeners = new ArrayList<>();
    /**
     * Passed into PatchedRenderersEvent.Add, so listeners find the renderers created here by
     * entity type and can add layers to them.
     */
    public final Map<EntityType<?>, PatchedEntityRenderer> patchedRenderers = new HashMap<>();
    public final PlayerRenderer playerRenderer = new PlayerRenderer();
    /**
     * Field initializers run before the constructor body, so the armature and the patch below
     * already exist when the constructor calls pose(false).
     */
    public final HumanoidArmature armature = biped();
    public final AbstractClientPlayer player = new AbstractClientPlayer(new Level(), "default");
    public final AbstractClientPlayerPatch<AbstractClientPlayer> patch =
            new AbstractClientPlayerPatch<>(player, armature);

    /**
     * Loads the given mods: their layers join the player renderer, the mod is constructed as Forge
     * constructs it, and Epic Fight's renderers event and the reload listener event are posted.
     */
    public Host(String... modIds) throws ReflectiveOperationException {
        // Set.of throws IllegalArgumentException when an id is listed twice, and
        // NullPointerException for a null id.
        ModList.of(Set.of(modIds));
        // Set before the mod is constructed, so a distribution check made during construction sees
        // the client side.
        FMLEnvironment.dist = Dist.CLIENT;
        // Layers are added in the order the ids are given. An id without an entry, such as
        // "epicfight", adds nothing. The Example call therefore adds the Curios, Backpacked, Tool
        // Belt, Curios Back Slot and Create layers, in that order.
        for (String modId : modIds) {
            if (MOD_LAYERS.containsKey(modId)) {
                playerRenderer.m_115326_(MOD_LAYERS.get(modId).apply(playerRenderer));
            }
        }
        // Added last, whatever mods are loaded, so it always follows every mod layer.
        playerRenderer.m_115326_(new ElytraLayer<>(playerRenderer));
        // The same renderer is stored under both skin keys, so either key yields it.
        Minecraft.m_91087_().m_91290_().getSkinMap().put("default", playerRenderer);
        Minecraft.m_91087_().m_91290_().getSkinMap().put("slim", playerRenderer);

        // Has to precede the reflective construction on the next line, so the mod finds modBus
        // through the loading context.
        FMLJavaModLoadingContext.set(new FMLJavaModLoadingContext(modBus));
        // Any exception the constructor throws arrives wrapped in InvocationTargetException, a
        // ReflectiveOperationException, and propagates out of this constructor.
        Class.forName("com.sytavex.epicfightcurioscompat.EpicFightCuriosCompat").getConstructor().newInstance();
        // Every humanoid type gets its own fresh renderer before the event is posted, so listeners
        // that look one up by type find it.
        for (EntityType<?> type : humanoidTypes()) {
            patchedRenderers.put(type, new PatchedLivingEntityRenderer());
        }
        // Posted only after construction, so the mod's listeners attach their patched layers to
        // the renderers in the map.
        modBus.post(new PatchedRenderersEvent.Add(patchedRenderers));
        // This is where the mod's reload listener lands in reloadListeners.
        modBus.post(new RegisterClientReloadListenersEvent(reloadListeners));
        // Gives the armature a standing pose, so render works even before any explicit pose call.
        pose(false);
    }

    /**
     * Fifteen entity types, each of which the constructor gives a PatchedLivingEntityRenderer.
     */
    static List<EntityType<?>> humanoidTypes() {
        return List.of(EntityType.f_20532_, EntityType.f_20501_, EntityType.f_20530_, EntityType.f_20531_,
                EntityType.f_20458_, EntityType.f_20524_, EntityType.f_20497_, EntityType.f_20481_,
                EntityType.f_20493_, EntityType.f_20568_, EntityType.f_20495_, EntityType.f_20562_,
                EntityType.f_20513_, EntityType.f_20511_, EntityType.f_20512_);
    }

    /**
     * Each joint's third argument is a translation by the negated bind position. Head at (0, 1.5,
     * 0), for example, gets (0, -1.5, 0), which takes a model-space point at the joint's bind
     * position to the origin.
     */
    private static HumanoidArmature biped() {
        Joint[] joints = new Joint[BIPED.size()];
        for (int id = 0; id < joints.length; id++) {
            JointSpec spec = BIPED.get(id);
            joints[id] = new Joint(spec.name(), id, OpenMatrix4f.createTranslation(-spec.x(), -spec.y(), -spec.z()));
        }
        return new HumanoidArmature(joints);
    }

    /**
     * Poses the armature as the animator would: standing leans the torso a little forward;
     * crouching leans it further, bends the chest forward on it and lowers Root. Sets the player's pose to match.
     */
    public void pose(boolean crouching) {
        player.m_20124_(crouching ? Pose.CROUCHING : Pose.STANDING);
        // Each entry of this array is overwritten in joint order.
        OpenMatrix4f[] poses = armature.getPoseMatrices();
        for (int id = 0; id < BIPED.size(); id++) {
            JointSpec spec = BIPED.get(id);
            // Root has no parent, so a zero-position parent is used and Root's local offset equals
            // its absolute position.
            JointSpec parent = spec.parent() < 0 ? new JointSpec("", -1, 0.0F, 0.0F, 0.0F) : BIPED.get(spec.parent());
            // The offset from the parent's bind position. For Chest this is (0, 1.125 - 0.75, 0) =
            // (0, 0.375, 0).
            OpenMatrix4f local = OpenMatrix4f.createTranslation(spec.x() - parent.x(), spec.y() - parent.y(),
                    spec.z() - parent.z());
            // Crouching lowers Root from 0.75 to 0.55. Every joint hangs from Root, so the whole
            // body drops by 0.2.
            if (spec.name().equals("Root") && crouching) {
                local = OpenMatrix4f.createTranslation(0.0F, spec.y() - 0.2F, 0.0F);
            }
            // Angles are in radians because rotationX takes radians. Standing tilts only Torso, by
            // 0.1. Crouching tilts Torso by 0.5 and Chest by a further 0.3, and Chest inherits
            // Torso's tilt.
            float lean = switch (spec.name()) {
                case "Torso" -> crouching ? 0.5F : 0.1F;
                case "Chest" -> crouching ? 0.3F : 0.0F;
                default -> 0.0F;
            };
            if (lean != 0.0F) {
                // The rotation is multiplied on the right of the translation, so the joint turns
                // about its own position and every child inherits the turn.
                local = OpenMatrix4f.mul(local, OpenMatrix4f.fromQuaternion(new Quaternionf().rotationX(lean)), null);
            }
            // Model-space pose is the parent's model-space pose times the local one. This needs
            // poses[parent] to be filled already, which the BIPED ordering ensures.
            poses[id] = spec.parent() < 0 ? local : OpenMatrix4f.mul(poses[spec.parent()], local, null);
        }
    }

    /** Registers an item under its id. */
    public static Item register(String id, Item item) {
        // The id must be a valid resource location, otherwise the ResourceLocation constructor
        // throws ResourceLocationException. The item is returned so the call can be used inline,
        // as Example does.
        ForgeRegistries.ITEMS.register(new ResourceLocation(id), item);
        return item;
    }

    /** Puts a stack in the first slot of the player's Curios slot of that id. */
    public ICurioStacksHandler wear(String slotId, ItemStack stack) {
        // A one-element array lets the lambda below write the result.
        ICurioStacksHandler[] handler = { null };
        // An existing handler for the slot is reused. Otherwise a one-slot handler is created and
        // stored under slotId.
        CuriosApi.getCuriosInventory(player).ifPresent(inventory -> handler[0] =
                inventory.getCurios().computeIfAbsent(slotId, id -> new CurioStacksHandler(1)));
        // When the player has no Curios inventory, handler[0] stays null and this line throws
        // NullPointerException.
        handler[0].getStacks().setStackInSlot(0, stack);
        return handler[0];
    }

    /** Renders the player through Epic Fight's patched player renderer and returns what was drawn. */
    public MultiBufferSource.BufferSource render() {
        // A fresh buffer source on each call, so the returned vertices come from this render
        // alone.
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        render(patch, buffers);
        return buffers;
    }

    /** Renders the player, with the given patch, into the given buffers. */
    public void render(LivingEntityPatch<?> entitypatch, MultiBufferSource buffers) {
        // A fresh stack, so any push left unmatched by the render shows up in the check below.
        PoseStack poseStack = new PoseStack();
        ((PatchedLivingEntityRenderer) patchedRenderers.get(EntityType.f_20532_))
                .render(player, entitypatch, playerRenderer, buffers, poseStack, 15728880, 1.0F);
        // Throws when m_85851_ reports false, which the message treats as pushes and pops not
        // matching across the render.
        if (!poseStack.m_85851_()) {
            throw new IllegalStateException("The pose stack was left unbalanced");
        }
    }

    /** A client resource reload. */
    public void reloadResources() {
        // Only listeners that are ResourceManagerReloadListener are called; any other kind is
        // skipped. The mod's own listener clears CataclysmCurioPose and re-reads the editor
        // config.
        for (PreparableReloadListener listener : reloadListeners) {
            if (listener instanceof ResourceManagerReloadListener reload) {
                // An anonymous ResourceManager with no overridden methods is passed in.
                reload.m_6213_(new net.minecraft.server.packs.resources.ResourceManager() { });
            }
        }
    }

    /** A player model with the vanilla rest poses. */
    public static PlayerModel<AbstractClientPlayer> playerModel() {
        // Arms sit 5 units to either side and 2 down; legs sit 1.9 to either side and 12 down.
        // Head, hat and body sit at the origin. None of the parts has children.
        Map<String, ModelPart> parts = new HashMap<>();
        part(parts, "head", 0.0F, 0.0F);
        part(parts, "hat", 0.0F, 0.0F);
        part(parts, "body", 0.0F, 0.0F);
        part(parts, "right_arm", -5.0F, 2.0F);
        part(parts, "left_arm", 5.0F, 2.0F);
        part(parts, "right_leg", -1.9F, 12.0F);
        part(parts, "left_leg", 1.9F, 12.0F);
        return new PlayerModel<>(new ModelPart(parts));
    }

    private static void part(Map<String, ModelPart> parts, String name, float x, float y) {
        // Each part starts with an empty child map.
        ModelPart part = new ModelPart(new HashMap<>());
        part.m_233560_(PartPose.m_171419_(x, y, 0.0F));
        part.m_171322_(part.m_233566_());
        parts.put(name, part);
    }

    /**
     * The vanilla player renderer. Its LivingRendererLayersAccessor is what the mod's mixin adds to
     * every living renderer when the game loads.
     */
    public static final class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer,
            PlayerModel<AbstractClientPlayer>> implements LivingRendererLayersAccessor {
        /**
         * Every renderer builds its own model from playerModel().
         */
        PlayerRenderer() {
            super(playerModel());
        }

        @Override
        @SuppressWarnings({ "unchecked", "rawtypes" })
        public List<RenderLayer<?, ?>> sytavex$getLayers() {
            // The raw cast does not copy, so the accessor returns the renderer's own layer list,
            // and changes made through it change the layers that are rendered.
            return (List) f_115291_;
        }
    }
}
