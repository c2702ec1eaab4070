package com.sytavex.epicfightcurioscompat;

import net.minecraft.resources.ResourceLocation;

/**
 * Accessory mods whose items are routed through joint tracking.
 */
final class TrackedAccessoryItems {
    private TrackedAccessoryItems() {
    }

    /** Matches every item of Artifacts, Relics and Reliquified Artifacts by namespace. */
    static boolean matches(ResourceLocation itemId) {
        // Null ids match nothing. Namespaces must match exactly, case included.
        if (itemId == null) {
            return false;
        }
        return switch (itemId.m_135827_()) {
            case "artifacts", "relics", "reliquified_artifacts" -> true;
            default -> false;
        };
    }
}
