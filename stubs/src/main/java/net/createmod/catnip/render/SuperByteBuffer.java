// Stand-in for Catnip's SuperByteBuffer: keeps its own transform, and draws one vertex at its
// origin under the pose stack and that transform.
package net.createmod.catnip.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.core.Direction;

import org.joml.Matrix4f;

public class SuperByteBuffer {
    private final Matrix4f transform = new Matrix4f();

    /**
     * Returns itself unchanged in this stub, while Catnip's buffer records the flag and changes
     * how the vertices are shaded.
     */
    public SuperByteBuffer disableDiffuse() {
        return this;
    }

    /**
     * The packed light is ignored in this stub, while Catnip's buffer stores it for the vertices
     * it writes.
     */
    public SuperByteBuffer light(int packedLight) {
        return this;
    }

    public SuperByteBuffer translate(float x, float y, float z) {
        transform.translate(x, y, z);
        return this;
    }

    public SuperByteBuffer center() {
        return translate(0.5F, 0.5F, 0.5F);
    }

    public SuperByteBuffer uncenter() {
        return translate(-0.5F, -0.5F, -0.5F);
    }

    public SuperByteBuffer rotateYDegrees(float degrees) {
        transform.rotateY((float) Math.toRadians(degrees));
        return this;
    }

    /** Turns by radians about the direction's axis. */
    public SuperByteBuffer rotate(float radians, Direction direction) {
        switch (direction) {
            case EAST -> transform.rotateX(radians);
            case WEST -> transform.rotateX(-radians);
            case UP -> transform.rotateY(radians);
            case DOWN -> transform.rotateY(-radians);
            case SOUTH -> transform.rotateZ(radians);
            case NORTH -> transform.rotateZ(-radians);
        }
        return this;
    }

    public void renderInto(PoseStack poseStack, VertexConsumer consumer) {
        consumer.m_252986_(new Matrix4f(poseStack.m_85850_().m_252922_()).mul(transform), 0.0F, 0.0F, 0.0F);
    }
}
