// Stand-in for Epic Fight's MathUtils: multiplies a matrix into the pose stack.
package yesman.epicfight.api.utils.math;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class MathUtils {
    private MathUtils() {
    }

    public static void mulStack(PoseStack poseStack, OpenMatrix4f matrix) {
        Matrix4f mojang = OpenMatrix4f.exportToMojangMatrix(matrix);
        poseStack.m_85850_().m_252922_().mul(mojang);
        poseStack.m_85850_().m_252943_().mul(mojang.normal(new Matrix3f()));
    }
}
