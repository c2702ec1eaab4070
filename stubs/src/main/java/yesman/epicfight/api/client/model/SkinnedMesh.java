// Stand-in for Epic Fight's SkinnedMesh: one vertex per baked part, each bound to one joint and
// skinned by that joint's pose when drawn.
package yesman.epicfight.api.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

public class SkinnedMesh implements Mesh {
    /** A vertex in model space and the joint it follows. */
    public record BoundVertex(Vector3f position, String joint) {
    }

    private final List<BoundVertex> vertices;
    private boolean initialized;
    private boolean destroyed;

    public SkinnedMesh(List<BoundVertex> vertices) {
        this.vertices = vertices;
    }

    public void initialize() {
        initialized = true;
    }

    public void destroy() {
        destroyed = true;
    }

    /**
     * Draw mode, light, colour and overlay are ignored here, so only positions are written; Epic
     * Fight's mesh writes all of them into each vertex.
     */
    public void drawPosed(PoseStack poseStack, VertexConsumer consumer, DrawingFunction function, int light,
            float red, float green, float blue, float alpha, int overlay, Armature armature, OpenMatrix4f[] poses) {
        if (!initialized || destroyed) {
            throw new IllegalStateException("mesh drawn before initialize or after destroy");
        }
        for (BoundVertex vertex : vertices) {
            Joint joint = armature.searchJointByName(vertex.joint());
            Matrix4f skin = new Matrix4f(poseStack.m_85850_().m_252922_())
                    .mul(OpenMatrix4f.exportToMojangMatrix(poses[joint.getId()]))
                    .mul(OpenMatrix4f.exportToMojangMatrix(joint.getToOrigin()));
            consumer.m_252986_(skin, vertex.position().x, vertex.position().y, vertex.position().z);
        }
    }
}
