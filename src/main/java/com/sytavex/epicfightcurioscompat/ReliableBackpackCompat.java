/*
 * When its mod is loaded and the layer class resolves, registers a listener on the mod event bus.
 * For each entity type in HumanoidPatchedTypes.TYPES, that listener adds a
 * PatchedReliableBackpackLayer for the class to the patched living renderer. The class lookup
 * happens once, inside register, and the listener captures its result.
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

/**
 * Registers Reliable Backpacks' own {@code BackpackLayer} on the patched humanoid
 * renderers so the backpack is rendered through Epic Fight.
 */
public final class ReliableBackpackCompat {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String LAYER =
            "com.evandev.reliable_backpacks.client.rendering.BackpackLayer";

    private ReliableBackpackCompat() {
    }

    public static void register(IEventBus modBus) {
        if (!ModList.get().isLoaded("reliable_backpacks")) {
            return;
        }
        // Declared final so the lambda below can capture it. A missing class logs a warning and
        // registers no listener.
        final Class<?> layerClass;
        try {
            layerClass = Class.forName(LAYER);
        } catch (ClassNotFoundException error) {
            LOGGER.warn("Reliable Backpacks is loaded, but its backpack layer was not found", error);
            return;
        }
        modBus.addListener((PatchedRenderersEvent.Add event) -> {
            for (EntityType<?> entityType : HumanoidPatchedTypes.TYPES) {
                PatchedEntityRenderer patchedRenderer = event.get(entityType);
                // Types whose patched renderer is missing or not a living renderer are skipped.
                // Each living renderer gets its own layer instance.
                if (patchedRenderer instanceof PatchedLivingEntityRenderer living) {
                    living.addPatchedLayerAlways(layerClass, new PatchedReliableBackpackLayer());
                }
            }
        });
    }
}
