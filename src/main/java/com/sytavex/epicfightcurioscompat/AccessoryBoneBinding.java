package com.sytavex.epicfightcurioscompat;

/**
 * Epic Fight joint names that own each vanilla-space anchor part pose.
 *
 * <p>The instances are shared by render callbacks; callers must keep them immutable. The base is
 * Head for head slots and the body joint elsewhere. Body becomes Torso only for waist/belt; every
 * other slot keeps Chest. Hand and foot slots bind the limbs to the lower Hand/Leg joints instead
 * of the upper Arm/Thigh joints.</p>
 */
final class AccessoryBoneBinding {
    /**
     * Sixteen entries cover every combination of the four flags, indexed by torso bit 1, lower-arm
     * bit 2, lower-leg bit 4 and head bit 8; of() must build the index with the same bits.
     */
    private static final AccessoryBoneBinding[] CACHE = new AccessoryBoneBinding[16];

    final String base, body, rightArm, leftArm, rightLeg, leftLeg;

    static {
        for (int bits = 0; bits < CACHE.length; bits++) {
            boolean torso = (bits & 1) != 0;
            boolean lowerArm = (bits & 2) != 0;
            boolean lowerLeg = (bits & 4) != 0;
            boolean head = (bits & 8) != 0;
            String vanillaBody = torso ? "Torso" : "Chest";
            CACHE[bits] = new AccessoryBoneBinding(
                    head ? "Head" : vanillaBody,
                    vanillaBody,
                    lowerArm ? "Hand_R" : "Arm_R",
                    lowerArm ? "Hand_L" : "Arm_L",
                    lowerLeg ? "Leg_R" : "Thigh_R",
                    lowerLeg ? "Leg_L" : "Thigh_L");
        }
    }

    private AccessoryBoneBinding(String base, String body, String rightArm, String leftArm,
            String rightLeg, String leftLeg) {
        this.base = base;
        this.body = body;
        this.rightArm = rightArm;
        this.leftArm = leftArm;
        this.rightLeg = rightLeg;
        this.leftLeg = leftLeg;
    }

    /** Immutable per-slot binding; the lookup is served from the cache and does not allocate. */
    static AccessoryBoneBinding forSlot(String slotId) {
        // A null slot id becomes the empty string, which matches no name and so yields index 0:
        // Chest base and body, Arm and Thigh limbs.
        String slot = slotId == null ? "" : slotId;
        return of(isHeadSlot(slot), isTorsoSlot(slot), isLowerArmSlot(slot),
                isLowerLegSlot(slot));
    }

    /** Canonical binding from the slot's anchor flags. */
    static AccessoryBoneBinding of(boolean head, boolean torso, boolean lowerArm,
            boolean lowerLeg) {
        // Example: a "gloves" slot sets only lower-arm, giving index 2; a head slot that is also
        // lower-arm would give 2 | 8 = 10.
        return CACHE[(torso ? 1 : 0) | (lowerArm ? 2 : 0) | (lowerLeg ? 4 : 0)
                | (head ? 8 : 0)];
    }

    private static boolean isHeadSlot(String slot) {
        // Matching is exact and case-sensitive, so "Head" or "HAT" fall through to the body-based
        // binding.
        return switch (slot) {
            case "head", "hat", "face", "faceslot", "mask", "glasses" -> true;
            default -> false;
        };
    }

    private static boolean isTorsoSlot(String slot) {
        return "belt".equals(slot) || "waist".equals(slot);
    }

    private static boolean isLowerArmSlot(String slot) {
        return "hands".equals(slot) || "ring".equals(slot) || "bracelet".equals(slot)
                || "gloves".equals(slot);
    }

    private static boolean isLowerLegSlot(String slot) {
        return "feet".equals(slot) || "boots".equals(slot);
    }
}
