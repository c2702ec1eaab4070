// Stand-in for Minecraft's PoseStack: a real stack of JOML pose and normal matrices.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.addLast(new Pose(new Matrix4f(), new Matrix3f()));
    }

    /** push */
    public void m_85836_() {
        Pose last = m_85850_();
        stack.addLast(new Pose(new Matrix4f(last.pose), new Matrix3f(last.normal)));
    }

    /** pop */
    public void m_85849_() {
        // Popping the root throws in this stub, unlike Minecraft's PoseStack, which has no such
        // check and removes the root, so a later call to last fails instead.
        if (stack.size() == 1) {
            throw new IllegalStateException("PoseStack popped below its root");
        }
        stack.removeLast();
    }

    /** last */
    public Pose m_85850_() {
        return stack.getLast();
    }

    /** clear: true when only the root pose is left */
    public boolean m_85851_() {
        return stack.size() == 1;
    }

    /** translate(double, double, double) */
    public void m_85837_(double x, double y, double z) {
        m_252880_((float) x, (float) y, (float) z);
    }

    /** translate(float, float, float) */
    public void m_252880_(float x, float y, float z) {
        m_85850_().pose.translate(x, y, z);
    }

    /** scale */
    public void m_85841_(float x, float y, float z) {
        Pose last = m_85850_();
        last.pose.scale(x, y, z);
        if (x == y && y == z) {
            if (x < 0.0F) {
                last.normal.scale(-1.0F);
            }
            return;
        }
        float ix = 1.0F / x;
        float iy = 1.0F / y;
        float iz = 1.0F / z;
        float root = (float) Math.cbrt(ix * iy * iz);
        last.normal.scale(root * ix, root * iy, root * iz);
    }

    /** mulPose */
    public void m_252781_(Quaternionf rotation) {
        Pose last = m_85850_();
        last.pose.rotate(rotation);
        last.normal.rotate(rotation);
    }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        /** pose */
        public Matrix4f m_252922_() {
            return pose;
        }

        /** normal */
        public Matrix3f m_252943_() {
            return normal;
        }
    }
}
