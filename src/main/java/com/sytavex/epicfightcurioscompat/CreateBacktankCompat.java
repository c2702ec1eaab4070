/*
 * Registers a listener that ties a PatchedCreateBacktankLayer to Create's backtank layer class on
 * the patched renderer of each type in HumanoidPatchedTypes.TYPES, but only when the create mod is
 * loaded. The class is looked up by name up front, so a missing class is logged and no listener is
 * added. Types whose patched renderer is not a PatchedLivingEntityRenderer are skipped.
 */
package com.sytavex.epicfightcurioscompat;

import com.mojang.logging.LogUtils;

import net.minecraft.world.entity.EntityType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;

import org.slf4j.Logger;

import yesman.epicfight.api.client.forgeevent.PatchedRenderersEvent;
import yesman.epicfight.client.renderer.patched.entity.PatchedEntityRenderer;
import yesman.epicfight.client.renderer.patched.entity.PatchedLivingEntityRenderer;

public final class CreateBacktankCompat {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String LAYER = "com.simibubi.create.content.equipment.armor.BacktankArmorLayer";

    private CreateBacktankCompat() { }

    public static void register(IEventBus modBus) {
        if (!ModList.get().isLoaded("create")) return;

        final Class<?> layerClass;
        try {
            layerClass = Class.forName(LAYER);
        } catch (ClassNotFoundException exception) {
            LOGGER.warn("Create is loaded, but its backtank layer was not found", exception);
            return;
        }

        modBus.addListener((PatchedRenderersEvent.Add event) -> {
            for (EntityType<?> type : HumanoidPatchedTypes.TYPES) {
                final PatchedEntityRenderer renderer = event.get(type);
                if (renderer instanceof PatchedLivingEntityRenderer living) {
                    living.addPatchedLayerAlways(layerClass, new PatchedCreateBacktankLayer());
                }
            }
        });
    }
}
