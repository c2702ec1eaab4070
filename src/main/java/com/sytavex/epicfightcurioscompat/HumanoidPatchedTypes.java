/*
 * Holds a fixed list of fifteen vanilla entity types for other classes to read; beyond this
 * constant it has no behaviour.
 */
package com.sytavex.epicfightcurioscompat;

import java.util.List;

import net.minecraft.world.entity.EntityType;

final class HumanoidPatchedTypes {
    /**
     * List.of builds an unmodifiable list, so callers cannot add or remove types at runtime. It
     * would also throw during class loading if any entry were null.
     */
    static final List<EntityType<?>> TYPES = List.of(
            EntityType.f_20532_,
            EntityType.f_20501_,
            EntityType.f_20530_,
            EntityType.f_20531_,
            EntityType.f_20458_,
            EntityType.f_20524_,
            EntityType.f_20497_,
            EntityType.f_20481_,
            EntityType.f_20493_,
            EntityType.f_20568_,
            EntityType.f_20495_,
            EntityType.f_20562_,
            EntityType.f_20513_,
            EntityType.f_20511_,
            EntityType.f_20512_);

    private HumanoidPatchedTypes() {
    }
}
