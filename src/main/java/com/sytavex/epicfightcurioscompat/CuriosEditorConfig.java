package com.sytavex.epicfightcurioscompat;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ResourceLocationException;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

import top.theillusivec4.curios.api.SlotContext;

/**
 * The curio editor's overrides, read from a plain text file in the config folder, one entry a
 * line: pose (standing or sitting), slot id, an optional item id, then offset x y z, rotation
 * x y z in degrees and scale. An item's entry wins over its slot's.
 */
final class CuriosEditorConfig {
    private static final Logger LOGGER = LogUtils.getLogger();
    static final String FILE_NAME = "epicfightcurioscompat-editor.txt";

    /** Offset in blocks, rotation in degrees, uniform scale. */
    record EditorOverride(float x, float y, float z, float xRot, float yRot, float zRot, float scale) {
    }

    /** Keyed by "slot" or "slot|item"; null until the file is first read. */
    private static Map<String, EditorOverride> standing;
    private static Map<String, EditorOverride> sitting;

    private CuriosEditorConfig() {
    }

    static EditorOverride getStandingOverride(SlotContext slotContext, ItemStack stack) {
        if (standing == null) {
            reload();
        }
        return find(standing, slotContext, stack);
    }

    static EditorOverride getSittingOverride(SlotContext slotContext, ItemStack stack) {
        if (sitting == null) {
            reload();
        }
        return find(sitting, slotContext, stack);
    }

    private static EditorOverride find(Map<String, EditorOverride> overrides, SlotContext slotContext,
            ItemStack stack) {
        if (slotContext == null || overrides.isEmpty()) {
            return null;
        }
        String slot = slotContext.identifier();
        ResourceLocation item = stack == null || stack.m_41619_() ? null
                : ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        EditorOverride itemOverride = item == null ? null : overrides.get(slot + "|" + item);
        return itemOverride != null ? itemOverride : overrides.get(slot);
    }

    /** Reads the file again; without a file there are no overrides. */
    static synchronized void reload() {
        Map<String, EditorOverride> readStanding = new HashMap<>();
        Map<String, EditorOverride> readSitting = new HashMap<>();
        Path file = FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
        List<String> lines = List.of();
        if (Files.isRegularFile(file)) {
            try {
                lines = Files.readAllLines(file);
            } catch (IOException exception) {
                LOGGER.warn("Could not read the curio editor config {}", file, exception);
            }
        }
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            String[] tokens = trimmed.split("\\s+");
            Map<String, EditorOverride> target = switch (tokens[0]) {
                case "standing" -> readStanding;
                case "sitting" -> readSitting;
                default -> null;
            };
            // Seven numbers follow the slot id, or the slot id and the item id.
            int numbers = tokens.length - 7;
            if (target == null || (numbers != 2 && numbers != 3)) {
                LOGGER.warn("Skipping curio editor config line: {}", line);
                continue;
            }
            try {
                float[] values = new float[7];
                for (int i = 0; i < 7; i++) {
                    values[i] = Float.parseFloat(tokens[numbers + i]);
                }
                String key = numbers == 3 ? tokens[1] + "|" + new ResourceLocation(tokens[2]) : tokens[1];
                target.put(key, new EditorOverride(values[0], values[1], values[2], values[3], values[4],
                        values[5], values[6]));
            } catch (NumberFormatException | ResourceLocationException exception) {
                LOGGER.warn("Skipping curio editor config line: {}", line);
            }
        }
        standing = readStanding;
        sitting = readSitting;
    }
}
