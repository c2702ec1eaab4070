package com.sytavex.epicfightcurioscompat;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Conversion between matrices and vanilla part transforms (position in 1/16 block units, rotation
 * in radians, scale). The constants index the nine-element pose array.
 */
final class AccessoryPoseMath {
    static final int X = 0;
    static final int Y = 1;
    static final int Z = 2;
    static final int X_ROT = 3;
    static final int Y_ROT = 4;
    static final int Z_ROT = 5;
    static final int X_SCALE = 6;
    static final int Y_SCALE = 7;
    static final int Z_SCALE = 8;
    static final int POSE_SIZE = 9;

    private AccessoryPoseMath() {}

    /** Writes a part's local transform: translation, then Z/Y/X rotation, then scale. */
    static Matrix4f compose(float x, float y, float z, float rx, float ry, float rz, float sx,
            float sy, float sz, Matrix4f out) {
        // Part units are divided by 16 into blocks, e.g. y = 24 becomes 1.5. decompose() inverts
        // this with the same Z, Y, X rotation order.
        return out.translation(x / 16F, y / 16F, z / 16F)
                .rotate(new Quaternionf().rotationZYX(rz, ry, rx)).scale(sx, sy, sz);
    }

    /**
     * Extracts position, rotation and scale into the caller's reusable nine-element pose array. A
     * degenerate scale sets all rotations to zero instead of dividing by zero.
     */
    static void decompose(Matrix4f matrix, float[] out) {
        // Each scale is the length of one basis column (m00..m02 is column 0). Any shear in the
        // matrix is not represented in the result.
        float sx = length(matrix.m00(), matrix.m01(), matrix.m02());
        float sy = length(matrix.m10(), matrix.m11(), matrix.m12());
        float sz = length(matrix.m20(), matrix.m21(), matrix.m22());
        // Translation is scaled back to 1/16 block units, the inverse of compose().
        out[X] = matrix.m30() * 16F;
        out[Y] = matrix.m31() * 16F;
        out[Z] = matrix.m32() * 16F;
        out[X_SCALE] = sx;
        out[Y_SCALE] = sy;
        out[Z_SCALE] = sz;
        // A near-zero axis would make the rotation terms below divide by almost nothing, so only
        // position and scale are kept.
        if (sx < 0.000001F || sy < 0.000001F || sz < 0.000001F) {
            out[X_ROT] = 0F;
            out[Y_ROT] = 0F;
            out[Z_ROT] = 0F;
            return;
        }

        double pitchDistance =
                Math.sqrt(matrix.m00() * matrix.m00() + matrix.m01() * matrix.m01()) / sx;
        out[Y_ROT] = (float) Math.atan2(-matrix.m02() / sx, pitchDistance);
        // Near ±90° Y rotation, X and Z are not separable. Z is fixed at zero and the whole
        // remaining turn goes into X.
        if (pitchDistance < 0.0001D) {
            out[Z_ROT] = 0F;
            out[X_ROT] = (float) Math.atan2(-matrix.m21() / sz, matrix.m11() / sy);
        } else {
            out[X_ROT] = (float) Math.atan2(matrix.m12() / sy, matrix.m22() / sz);
            out[Z_ROT] = (float) Math.atan2(matrix.m01() / sx, matrix.m00() / sx);
        }
    }

    private static float length(float x, float y, float z) {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }
}
