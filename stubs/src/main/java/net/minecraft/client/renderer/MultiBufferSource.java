// Stand-in for Minecraft's MultiBufferSource. BufferSource, in place of the GPU buffers, records
// each vertex drawn: the render type and the point after the pose matrix moved it.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

public interface MultiBufferSource {
    /** getBuffer */
    VertexConsumer m_6299_(RenderType type);

    final class BufferSource implements MultiBufferSource {
        /** One drawn vertex. */
        public record Vertex(RenderType type, Vector3f position) {
        }

        private final List<Vertex> vertices = new ArrayList<>();

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return new VertexConsumer() {
                @Override
                public VertexConsumer m_5483_(double x, double y, double z) {
                    vertices.add(new Vertex(type, new Vector3f((float) x, (float) y, (float) z)));
                    return this;
                }
            };
        }

        public List<Vertex> vertices() {
            return vertices;
        }
    }
}
