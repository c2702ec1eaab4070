/*
 * Checks that other mods' player render layers, loaded through a Host with epicfight and that mod,
 * draw in Epic Fight joint space rather than at the vanilla origin. Most layers are expected at
 * the Chest joint with the shoulder lift and with the mod's body-skip flag set only while drawing;
 * others are posed to a model part or fall back to Root. WornElytra is checked directly for which
 * stack the elytra layer gets, and the last test shows a layer added while its mod is not loaded
 * still draws at the origin.
 */
package com.sytavex.epicfightcurioscompat;

import static com.sytavex.epicfightcurioscompat.Draws.assertNear;
import static com.sytavex.epicfightcurioscompat.Draws.at;
import static com.sytavex.epicfightcurioscompat.Draws.flagWhileDrawn;
import static com.sytavex.epicfightcurioscompat.Draws.joint;
import static com.sytavex.epicfightcurioscompat.Draws.only;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mrcrayfish.backpacked.client.renderer.entity.layers.BackpackLayer;
import com.simibubi.create.content.equipment.armor.BacktankBlock;
import com.simibubi.create.content.equipment.armor.BacktankItem;
import com.sytavex.epicfightcurioscompat.example.Host;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ElytraItem;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.world.capabilites.entitypatch.player.AbstractClientPlayerPatch;

/** The other mods' layers on the Epic Fight player, each through the mod's start. */
class PlayerLayersTest {
    /** Chest joint space with the 0.4 shoulder lift: where the chest-attached layers draw. */
    private static Vector3f chestLifted(Host host) {
        return joint(host, "Chest", 0.0F, ShoulderModelSpace.SHOULDER_LIFT, 0.0F);
    }

    /** The mod's layer draws in chest space, lifted to the shoulders, with its skip open meanwhile. */
    private static Host assertOnTheChest(String modId, BooleanSupplier skip) throws Exception {
        // Only epicfight and the named mod are loaded, without curios.
        Host host = new Host("epicfight", modId);
        assertNear(chestLifted(host), only(host.render(), modId));
        // A null skip means the layer has no flag to check.
        assertTrue(skip == null || flagWhileDrawn(host, modId, skip));
        // Returned so a caller can pose or re-render the same host.
        return host;
    }

    @Test
    void backpackedDrawsOnTheChestWithItsBodySkipOpen() throws Exception {
        assertOnTheChest("backpacked", BackpackBodySkip::shouldSkip);
    }

    @Test
    void modularBackpacksLayerDrawsOnTheChestWithItsBodySkipOpen() throws Exception {
        assertOnTheChest("modular_backpacks", ModularBackpackBodySkip::shouldSkip);
    }

    @Test
    void beansBackpackDrawsOnTheChestWithItsCrouchCheckOff() throws Exception {
        assertOnTheChest("beansbackpacks", BeansBodySkip::shouldSkip);
    }

    @Test
    void eidolonRavenSitsOnTheShoulder() throws Exception {
        assertOnTheChest("eidolon", null);
    }

    @Test
    void weaponMasterLayerIsPosedToTheBodyAndTheModelRestored() throws Exception {
        Host host = new Host("epicfight", "weaponmaster_ydm");
        // Setting f_104203_ on the body part lets the last check prove the layer restores it.
        host.playerRenderer.m_7200_().f_102810_.f_104203_ = 0.7F;
        // The body part is posed to the Chest joint: vanilla origin is 1.501 up, the chest 1.125.
        assertNear(joint(host, "Chest", 0.0F, 1.501F - 1.125F, 0.0F), only(host.render(), "weaponmaster_ydm"));
        assertEquals(0.7F, host.playerRenderer.m_7200_().f_102810_.f_104203_);
    }

    @Test
    void toolBeltDrawsOnTheChestWithItsBodySkipOpen() throws Exception {
        assertOnTheChest("toolbelt", ToolBeltBodySkip::shouldSkip);
    }

    @Test
    void backWeaponDropsTheChestPitchWhileCrouching() throws Exception {
        // Standing, the back weapon is already expected at the lifted chest; the crouch check
        // builds on that.
        Host host = assertOnTheChest("curiosbackslot", BackWeaponBodySkip::shouldSkip);

        host.pose(true);
        // The crouch pose bends the chest 0.3 rad forward on the torso; that pitch is taken out.
        Matrix4f chest = OpenMatrix4f.exportToMojangMatrix(host.armature.getPoseMatrices()[8]).rotateX(-0.3F);
        // The 0.4 lift is applied after the -0.3 rotation, so the point lies on the unbent chest
        // axis.
        assertNear(chest.transformPosition(new Vector3f(0.0F, 0.4F, 0.0F)), only(host.render(), "curiosbackslot"));
    }

    @Test
    void elytraSlotWingDrawsOnTheChest() throws Exception {
        // Both curios and elytraslot are loaded because the wing comes from the elytra curio slot.
        Host host = new Host("epicfight", "curios", "elytraslot");
        host.wear("elytra", new ItemStack(Host.register("minecraft:elytra", new ElytraItem())));
        // Scaled by (-0.9, -0.9, 0.9) after moving (0, -0.5, -0.1) in chest space.
        assertNear(joint(host, "Chest", 0.0F, 0.45F, -0.09F), only(host.render(), "elytraslot"));
    }

    @Test
    void wornElytraPrefersAVisibleCurioWingOverAnEmptyChest() throws Exception {
        Host host = new Host("epicfight", "curios");
        // A plain Item, not an ElytraItem, in the back slot is what the layer gets while CHEST is
        // empty.
        ItemStack wing = new ItemStack(Host.register("somemod:dragon_elytra_wings", new net.minecraft.world.item.Item()));
        host.wear("back", wing);
        assertSame(wing, WornElytra.stackForLayer(host.player, EquipmentSlot.CHEST));

        ItemStack elytra = new ItemStack(new ElytraItem());
        // Once m_8061_ sets an ElytraItem stack for CHEST, that stack is returned instead of the
        // curio.
        host.player.m_8061_(EquipmentSlot.CHEST, elytra);
        assertSame(elytra, WornElytra.stackForLayer(host.player, EquipmentSlot.CHEST));
    }

    @Test
    void relicsWingsFollowTheBonesOrFallBackToRoot() throws Exception {
        Host host = new Host("epicfight", "relics");
        assertNear(joint(host, "Chest", 0.0F, 1.501F - 1.125F, 0.0F), only(host.render(), "relics"));
        // AccessoryCrouchGate is set during the wing draw and off afterwards.
        assertTrue(flagWhileDrawn(host, "relics", AccessoryCrouchGate::isActive));

        // An armature without the tracked joints: the layer is drawn from Root, 0.75 up.
        Armature rootOnly = new Armature(new Joint("Root", 0, new OpenMatrix4f()));
        MultiBufferSource.BufferSource drawn = new MultiBufferSource.BufferSource();
        // A fresh patch over the Root-only armature, drawn into its own buffer so earlier vertices
        // don't count.
        host.render(new AbstractClientPlayerPatch<>(host.player, rootOnly), drawn);
        assertNear(new Vector3f(0.0F, 0.75F, 0.0F), only(drawn, "relics"));
    }

    @Test
    void createBacktankDrawsOnTheChestFromTheChestSlotOrACurio() throws Exception {
        Host host = new Host("epicfight", "curios", "create");
        // The same backtank stack serves first in the chest slot and later in the back curio slot.
        ItemStack backtank = new ItemStack(Host.register("create:copper_backtank", new BacktankItem(new BacktankBlock())));
        host.player.m_8061_(EquipmentSlot.CHEST, backtank);
        // The tank: chest space lifted 0.4 and flipped, then moved (-0.5, 0.625, 1) by the draw.
        Vector3f tank = joint(host, "Chest", 0.5F, 0.4F - 0.625F, 1.0F);
        // Three vertices come out under minecraft; only the first, the tank, is checked.
        List<Vector3f> drawn = at(host.render(), "minecraft");
        assertEquals(3, drawn.size());
        assertNear(tank, drawn.get(0));

        // With the chest slot emptied, the backtank worn as a back curio must put the tank at the
        // same point.
        host.player.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
        host.wear("back", backtank);
        assertNear(tank, at(host.render(), "minecraft").get(0));
    }

    @Test
    void reliableBackpackDrawsOnTheChest() throws Exception {
        assertOnTheChest("reliable_backpacks", null);
    }

    @Test
    void aLayerWhoseModIsNotLoadedStaysUnpatched() throws Exception {
        Host host = new Host("epicfight");
        // BackpackLayer is added by hand because this Host loads only epicfight, so the layer
        // stays unpatched and draws at the origin.
        host.playerRenderer.m_115326_(new BackpackLayer<>(host.playerRenderer));
        assertNear(new Vector3f(), only(host.render(), "backpacked"));
    }
}
