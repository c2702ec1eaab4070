/*
 * Checks where the patched Curios layer draws worn curios on an Epic Fight player. Each test
 * builds a Host that loads epicfight and curios plus any extra mods, puts stacks in named slots,
 * and compares the drawn vertex positions with points in joint space. Most curios here come from
 * Draws.curio, which draws one vertex at the origin or at a named model part, so one position
 * shows the whole transform the layer applied. Editor overrides are written to a temporary config
 * directory and reloaded before the Host is built, and the after-each hook reloads from an empty
 * directory so no override outlives its test. Flags such as CurioSneakSkip are sampled at each
 * drawn vertex to prove they are set only while that curio is drawn.
 */
package com.sytavex.epicfightcurioscompat;

import static com.sytavex.epicfightcurioscompat.Draws.assertNear;
import static com.sytavex.epicfightcurioscompat.Draws.at;
import static com.sytavex.epicfightcurioscompat.Draws.curio;
import static com.sytavex.epicfightcurioscompat.Draws.flagWhileDrawn;
import static com.sytavex.epicfightcurioscompat.Draws.joint;
import static com.sytavex.epicfightcurioscompat.Draws.only;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sytavex.epicfightcurioscompat.example.Host;

import it.mralxart.modular_backpacks.client.curios.BackpackCurioRenderer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.fml.loading.FMLPaths;

import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.CuriosRendererRegistry;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/** Every worn curio drawn by the patched Curios layer, through the mod's start. */
class CuriosLayerTest {
    /**
     * Fresh per-test directory that FMLPaths is pointed at, so config files one test writes never
     * reach another.
     */
    @TempDir
    Path game;

    @AfterEach
    void noEditorConfig() {
        // No test here creates game/empty, so the reload finds no editor config and drops every
        // override the previous test wrote.
        FMLPaths.loadAbsolutePaths(game.resolve("empty"));
        CuriosEditorConfig.reload();
    }

    /**
     * Writes text as the whole editor config file and reloads it; the tests call it before
     * building the Host.
     */
    private void editorConfig(String text) throws Exception {
        FMLPaths.loadAbsolutePaths(game);
        // CONFIGDIR only resolves inside the temp directory after the line above, and it is
        // created because Files.writeString does not create parent directories.
        Files.createDirectories(FMLPaths.CONFIGDIR.get());
        Files.writeString(FMLPaths.CONFIGDIR.get().resolve(CuriosEditorConfig.FILE_NAME), text);
        CuriosEditorConfig.reload();
    }

    /**
     * Builds a Host with epicfight and curios first and any extra ids after, e.g.
     * curios("backpacked") loads epicfight, curios, backpacked.
     */
    private static Host curios(String... more) throws Exception {
        // Two extra places for the fixed ids; with no arguments the array holds just those two.
        String[] mods = new String[more.length + 2];
        mods[0] = "epicfight";
        mods[1] = "curios";
        System.arraycopy(more, 0, mods, 2, more.length);
        return new Host(mods);
    }

    /** Olympus and Cataclysm renderers, found by their method names. */
    public static class ModelRenderer extends Draws.PartRenderer {
        final HumanoidModel<?> model = Host.playerModel();
        final ResourceLocation texture;
        /**
         * Calls to the no-argument getModel only; the two-argument overload leaves it unchanged.
         */
        int bakes;

        ModelRenderer(String texture) {
            super(null, new ResourceLocation(texture));
            this.texture = new ResourceLocation(texture);
        }

        public HumanoidModel<?> getModel(ItemStack stack, SlotContext context) {
            return model;
        }

        public ResourceLocation getModelTexture(ItemStack stack, SlotContext context) {
            return texture;
        }

        public HumanoidModel<?> getModel() {
            bakes++;
            return model;
        }

        public ResourceLocation getTexture() {
            return texture;
        }
    }

    private static ItemStack modelCurio(String id, ModelRenderer renderer) {
        Item item = Host.register(id, new Item());
        // The supplier returns the same renderer instance each time, so the reference the test
        // holds sees every call the layer makes.
        CuriosRendererRegistry.register(item, () -> renderer);
        return new ItemStack(item);
    }

    /**
     * Puts a Cataclysm-textured ModelRenderer curio in the ring slot and returns that renderer so
     * the caller can read its bakes count.
     */
    static ModelRenderer wearCataclysmRing(Host host, String id) {
        ModelRenderer renderer = new ModelRenderer("cataclysm:textures/ring.png");
        host.wear("ring", modelCurio(id, renderer));
        return renderer;
    }

    @Test
    void aCurioOnTheNormalPathSitsAboveRootStandingAndCrouching() throws Exception {
        Host host = curios();
        // A null part leaves the vertex at the layer's own origin, so this reads where the layer
        // places a plain curio while standing.
        host.wear("necklace", curio("somemod:amulet", null));
        // The vanilla neck height: 0.75 above Root, 1.5 above the feet.
        assertNear(new Vector3f(0.0F, 1.5F, 0.0F), only(host.render(), "somemod"));
        // CurioSneakSkip must be true at that vertex and false again once the render is over.
        assertTrue(flagWhileDrawn(host, "somemod", CurioSneakSkip::shouldSkip));
        // Crouching switches the placement to Root joint space, 0.75 up the joint.
        host.pose(true);
        assertNear(joint(host, "Root", 0.0F, 0.75F, 0.0F), only(host.render(), "somemod"));
    }

    @Test
    void trackedItemsFollowTheirBones() throws Exception {
        Host host = curios();
        // Part "body" makes the curio follow the body part, which the layer poses to a joint; for
        // the belt that is Torso.
        host.wear("belt", curio("artifacts:crystal_belt", "body"));
        host.wear("hands", curio("relics:glove", "right_arm"));
        // Worked point: the body part's vanilla origin 1.501 up minus Torso's 0.75 gives 0.751 in
        // Torso space, and the belt then sits a further 0.25 up in world space.
        Vector3f belt = joint(host, "Torso", 0.0F, 1.501F - 0.75F, 0.0F).add(0.0F, 0.25F, 0.0F);
        assertNear(belt, only(host.render(), "artifacts"));
        // The right_arm part is posed to Hand_R: 1.376 minus 1.0 leaves 0.376 along that joint.
        assertNear(joint(host, "Hand_R", 0.0F, 1.376F - 1.0F, 0.0F), only(host.render(), "relics"));
        // AccessoryCrouchGate is active at the belt's vertex and off after the render.
        assertTrue(flagWhileDrawn(host, "artifacts", AccessoryCrouchGate::isActive));
    }

    @Test
    void aSpyglassOnTheBeltHangsBesideThePelvis() throws Exception {
        Host host = curios();
        // Registered under the minecraft namespace, so only reads its single vertex under that
        // name.
        Host.register("minecraft:spyglass", Items.f_151059_);
        host.wear("belt", new ItemStack(Items.f_151059_));
        // Its rule names Hips, which Epic Fight's biped lacks: it hangs from Root, the pelvis.
        assertNear(new Vector3f(-0.18F, 0.77F, 0.10F), only(host.render(), "minecraft"));
        // Crouching moves it into Root space at (-0.18, 0.08, 0.06) instead of the standing world
        // point.
        host.pose(true);
        assertNear(joint(host, "Root", -0.18F, 0.08F, 0.06F), only(host.render(), "minecraft"));
    }

    @Test
    void eidolonRavenCloakIsPosedToTheChest() throws Exception {
        Host host = curios();
        host.wear("body", curio("eidolon:raven_cloak", "body"));
        // The body part is posed to Chest: 1.501 minus 1.125 leaves 0.376 up that joint.
        assertNear(joint(host, "Chest", 0.0F, 1.501F - 1.125F, 0.0F), only(host.render(), "eidolon"));
    }

    @Test
    void headLockedCuriosSitOnTheHeadJointAndRestoreTheHead() throws Exception {
        Host host = curios();
        // A nonzero value on the head part's f_104204_ field lets the final check prove the layer
        // puts it back after posing the head.
        host.playerRenderer.m_7200_().f_102808_.f_104204_ = 0.6F;
        host.wear("head", curio("samurai_dynasty:oni_mask", "head"));
        host.wear("hat", curio("create:goggles", "head"));
        host.wear("face", curio("cataclysm:ignitium_helmet", "head"));
        // The head, hat and face slots must each draw exactly at the Head joint origin.
        Vector3f head = joint(host, "Head", 0.0F, 0.0F, 0.0F);
        var drawn = host.render();
        assertNear(head, only(drawn, "samurai_dynasty"));
        assertNear(head, only(drawn, "create"));
        assertNear(head, only(drawn, "cataclysm"));
        assertEquals(0.6F, host.playerRenderer.m_7200_().f_102808_.f_104204_);
    }

    @Test
    void apocalypseNowGearOnTheHeadAndABeltPieceWhileCrouching() throws Exception {
        Host host = curios();
        // Even with a null part, a face curio from this mod lands on the Head joint origin.
        host.wear("face", curio("apocalypsenow:gas_mask", null));
        assertNear(joint(host, "Head", 0.0F, 0.0F, 0.0F), only(host.render(), "apocalypsenow"));

        // Replacing the face stack with ItemStack.f_41583_ leaves the bandolier as the only
        // apocalypsenow vertex, which only requires.
        host.wear("face", ItemStack.f_41583_);
        host.wear("belt", curio("apocalypsenow:bandolier", null));
        host.pose(true);
        // Turned straight from Root at the head, then the vanilla crouch drop cancelled.
        assertNear(joint(host, "Head", 0.0F, 0.0F, 0.0F).add(0.0F, 0.1875F, 0.0F), only(host.render(), "apocalypsenow"));
    }

    @Test
    void dungeonsSteelShoulderOnBothArmsAndAChestPiece() throws Exception {
        Host host = curios();
        host.wear("back", curio("dungeons_and_combat:steel_shoulder", null));
        // Each arm gets one vertex, right before left, mirrored 0.3125 out and 0.125 down its
        // joint.
        List<Vector3f> drawn = at(host.render(), "dungeons_and_combat");
        assertEquals(2, drawn.size());
        assertNear(joint(host, "Arm_R", -0.3125F, -0.125F, 0.0F), drawn.get(0));
        assertNear(joint(host, "Arm_L", 0.3125F, -0.125F, 0.0F), drawn.get(1));

        // Swapping the back stack for the chestplate charm moves it to Chest space at the 0.4
        // shoulder lift.
        host.wear("back", curio("dungeons_and_combat:chestplate_charm", null));
        assertNear(joint(host, "Chest", 0.0F, 0.4F, 0.0F), only(host.render(), "dungeons_and_combat"));
    }

    @Test
    void olympusSandalsOnTheLegsAndTheHelmetOnTheHead() throws Exception {
        Host host = curios();
        // The sandal renderer draws more than one vertex and index five is the one checked:
        // 0.11875 minus 0.12 and 1.501 minus 0.375 minus 0.375 give (-0.00125, 0.751, 0) in Leg_R
        // space.
        host.wear("feet", modelCurio("olympusmythology:hermes_sandals", new ModelRenderer("olympusmythology:sandals.png")));
        // The right leg, posed from Leg_R and slid 6 pixels along itself.
        assertNear(joint(host, "Leg_R", 0.11875F - 0.12F, 1.501F - 0.375F - 0.375F, 0.0F),
                at(host.render(), "olympusmythology").get(5));

        host.wear("feet", ItemStack.f_41583_);
        // With the feet slot swapped to f_41583_, the helmet's first vertex sits 0.001 up the Head
        // joint.
        host.wear("head", modelCurio("olympusmythology:helmet_of_hades", new ModelRenderer("olympusmythology:helm.png")));
        assertNear(joint(host, "Head", 0.0F, 0.001F, 0.0F), at(host.render(), "olympusmythology").get(0));
    }

    @Test
    void aCataclysmRingIsBakedOnTheArmsOnce() throws Exception {
        Host host = curios();
        ModelRenderer ring = wearCataclysmRing(host, "cataclysm:ring");
        var drawn = host.render();
        // The ring draws twice, at each arm joint origin, right arm first.
        List<Vector3f> arms = at(drawn, "cataclysm");
        assertEquals(2, arms.size());
        assertNear(joint(host, "Arm_R", 0.0F, 0.0F, 0.0F), arms.get(0));
        assertNear(joint(host, "Arm_L", 0.0F, 0.0F, 0.0F), arms.get(1));
        // The first vertex carries the render type named triangulated_entity_cutout_no_cull.
        assertEquals("triangulated_entity_cutout_no_cull", drawn.vertices().get(0).type().name());
        // A second render must reuse the model fetched the first time, leaving the no-argument
        // getModel at one call.
        host.render();
        assertEquals(1, ring.bakes);
    }

    @Test
    void modularBackpacksCurioRendererOnTheChest() throws Exception {
        Host host = curios();
        Item backpack = Host.register("modular_backpacks:backpack", new Item());
        // The mod's own BackpackCurioRenderer, built new on each lookup, is registered for the
        // item.
        CuriosRendererRegistry.register(backpack, BackpackCurioRenderer::new);
        host.wear("back", new ItemStack(backpack));
        assertNear(joint(host, "Chest", 0.0F, 0.4F, 0.0F), only(host.render(), "modular_backpacks"));
        // ModularBackpackBodySkip reports true during the draw and false afterwards.
        assertTrue(flagWhileDrawn(host, "modular_backpacks", ModularBackpackBodySkip::shouldSkip));
    }

    @Test
    void aHiddenSlotDrawsOnlyItsCosmeticStack() throws Exception {
        Host host = curios();
        ICurioStacksHandler ring = host.wear("ring", curio("somemod:ring", null));
        // Turning off the render flag at index 0 hides the worn ring: no vertex at all.
        ring.getRenders().set(0, false);
        assertEquals(0, host.render().vertices().size());
        // A cosmetic stack at the same index is drawn instead, one othermod vertex, while the
        // hidden worn ring still draws none.
        ring.getCosmeticStacks().setStackInSlot(0, curio("othermod:cosmetic_ring", null));
        assertEquals(1, at(host.render(), "othermod").size());
        assertEquals(0, at(host.render(), "somemod").size());
    }

    @Test
    void theEditorPreviewReplacesTheStackOnlyWhileAFrameIsOpen() throws Exception {
        Host host = curios();
        host.wear("ring", curio("somemod:worn_ring", null));
        EditorItemPreview.set("ring", 0, curio("othermod:preview_ring", null));
        try {
            // The preview is set but no frame is open, so the worn ring is still the one drawn.
            assertEquals(1, at(host.render(), "somemod").size());
            // Inside the frame only the preview ring is drawn, in place of the worn one.
            EditorItemPreview.beginFrame();
            var drawn = host.render();
            assertEquals(0, at(drawn, "somemod").size());
            assertEquals(1, at(drawn, "othermod").size());
        } finally {
            // endFrame and clear run even when an assertion fails, so the preview can't leak into
            // later tests.
            EditorItemPreview.endFrame();
            EditorItemPreview.clear();
        }
    }

    @Test
    void standingAndSittingOverridesMoveTheCurio() throws Exception {
        // Three override lines: a slot-wide standing line for ring, a standing line that names one
        // item, and a sitting line.
        editorConfig("standing ring 0 0.1 0 0 0 0 1\nstanding ring Artifacts:Golden_Ring 0 0.1 0 0 0 0 1\n"
                + "sitting ring 0 0 0.2 0 0 0 1\n");
        Host host = curios();
        host.wear("ring", curio("somemod:band", null));
        // Authored in vanilla orientation: up is down.
        assertNear(joint(host, "Root", 0.0F, 0.65F, 0.0F), only(host.render(), "somemod"));
        // Crouching gives Root (0, 0.65, 0.2); the 0.2 matches the sitting line's third value.
        host.pose(true);
        assertNear(joint(host, "Root", 0.0F, 0.65F, 0.2F), only(host.render(), "somemod"));
    }

    @Test
    void theFirstBackSlotItemsOverrideMovesTheBackpack() throws Exception {
        // A back override of 0.1, authored with +Y down, takes the backpack from the 0.4 chest
        // lift to 0.3.
        editorConfig("standing back 0 0.1 0 0 0 0 1\n");
        Host host = curios("backpacked");
        // The vertex checked is the backpacked one, not the satchel's; the satchel in the first
        // back slot only decides which override applies.
        host.wear("back", curio("somemod:satchel", null));
        assertNear(joint(host, "Chest", 0.0F, 0.3F, 0.0F), only(host.render(), "backpacked"));
    }

    @Test
    void anItemWithoutACurioRendererDrawsNothing() throws Exception {
        Host host = curios();
        // The item is registered but given no curio renderer, so the layer draws no vertex at all.
        host.wear("ring", new ItemStack(Host.register("somemod:plain_ring", new Item())));
        assertEquals(0, host.render().vertices().size());
    }
}
