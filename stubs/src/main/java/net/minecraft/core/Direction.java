// Stand-in for Minecraft's Direction: the six directions and the rotation that turns UP to each.
package net.minecraft.core;

import org.joml.Quaternionf;

public enum Direction {
    DOWN, UP, NORTH, SOUTH, WEST, EAST;

    /** getRotation */
    public Quaternionf m_253075_() {
        float half = (float) (Math.PI / 2);
        return switch (this) {
            case DOWN -> new Quaternionf().rotationX((float) Math.PI);
            case UP -> new Quaternionf();
            case NORTH -> new Quaternionf().rotationXYZ(half, 0.0F, (float) Math.PI);
            case SOUTH -> new Quaternionf().rotationX(half);
            case WEST -> new Quaternionf().rotationXYZ(half, 0.0F, half);
            case EAST -> new Quaternionf().rotationXYZ(half, 0.0F, -half);
        };
    }
}
