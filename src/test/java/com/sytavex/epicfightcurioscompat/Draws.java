/*
 * Helpers shared by the layer tests. They read back the vertices a Host render captured, filtered
 * by texture namespace, map points into a joint's posed space for expected values, and sample a
 * flag at each matching vertex. curio and PartRenderer give items a curio renderer that draws one
 * vertex, so an item's placement is a single point found by its id's namespace.
 */
package com.sytavex.epicfightcurioscompat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.sytavex.epicfightcurioscompat.example.Host;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.CuriosRendererRegistry;
import top.theillusivec4.curios.api.client.ICurioRenderer;

import yesman.epicfight.api.utils.math.OpenMatrix4f;

/** Reads what a render drew, and the curio renderers the tests give items. */
final class Draws {
    /**
     * No instances; the helpers are all static.
     */
    private Draws() {
    }

    /** Where each vertex whose texture has that namespace was drawn. */
    static List<Vector3f> at(MultiBufferSource.BufferSource drawn, String namespace) {
        List<Vector3f> points = new ArrayList<>();
        for (MultiBufferSource.BufferSource.Vertex vertex : drawn.vertices()) {
            // Vertices whose render type has no texture are skipped, not compared.
            if (vertex.type().texture() != null && namespace.equals(vertex.type().texture().m_135827_())) {
                points.add(vertex.position());
            }
        }
        return points;
    }

    /**
     * Fails unless exactly one vertex carries the namespace, then returns it.
     */
    static Vector3f only(MultiBufferSource.BufferSource drawn, String namespace) {
        List<Vector3f> points = at(drawn, namespace);
        assertEquals(1, points.size(), "vertices drawn for " + namespace);
        return points.get(0);
    }

    /** A point in the named joint's posed space. */
    static Vector3f joint(Host host, String name, float x, float y, float z) {
        // The joint's id indexes the armature's pose matrices; that matrix is converted to a JOML
        // matrix to place the point.
        OpenMatrix4f pose = host.armature.getPoseMatrices()[host.armature.searchJointByName(name).getId()];
        return OpenMatrix4f.exportToMojangMatrix(pose).transformPosition(new Vector3f(x, y, z));
    }

    /**
     * Passes when the points lie within 0.001 of each other, enough to absorb float error in the
     * pose math.
     */
    static void assertNear(Vector3f expected, Vector3f actual) {
        assertTrue(expected.distance(actual) < 1.0E-3F, "expected " + expected + " but was " + actual);
    }

    /** Renders and reads the flag at each vertex drawn with that namespace; all of them must see it. */
    static boolean flagWhileDrawn(Host host, String namespace, BooleanSupplier flag) {
        List<Boolean> seen = new ArrayList<>();
        // Renders the host's own patch into a consumer that samples the flag at each vertex of the
        // asked namespace only, so other layers' vertices don't count.
        host.render(host.patch, type -> new VertexConsumer() {
            @Override
            public VertexConsumer m_5483_(double x, double y, double z) {
                if (type.texture() != null && namespace.equals(type.texture().m_135827_())) {
                    seen.add(flag.getAsBoolean());
                }
                return this;
            }
        });
        // True only if at least one vertex matched, every sample was true and the flag is false
        // again after the render; no matching vertex counts as failure.
        return !seen.isEmpty() && !seen.contains(false) && !flag.getAsBoolean();
    }

    /** Registers an item under its id with a curio renderer that draws at a part of the parent model. */
    static ItemStack curio(String id, String part) {
        Item item = Host.register(id, new Item());
        // The texture is the item id itself, so its namespace, e.g. somemod for somemod:amulet, is
        // what at and only filter on; each run of the supplier builds a new PartRenderer.
        CuriosRendererRegistry.register(item, () -> new PartRenderer(part, new ResourceLocation(id)));
        return new ItemStack(item);
    }

    /** Draws one vertex at a named part of the parent humanoid model, or at the origin for null. */
    static class PartRenderer implements ICurioRenderer {
        private final String part;
        /**
         * Built once from the texture and used for the one vertex this renderer draws.
         */
        private final RenderType type;

        PartRenderer(String part, ResourceLocation texture) {
            this.part = part;
            this.type = RenderType.m_110458_(texture);
        }

        @Override
        public <T extends LivingEntity, M extends EntityModel<T>> void render(ItemStack stack, SlotContext slotContext,
                PoseStack poseStack, RenderLayerParent<T, M> parent, MultiBufferSource buffers, int light,
                float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw,
                float headPitch) {
            poseStack.m_85836_();
            if (part != null) {
                // The parent's model must be a HumanoidModel, or the cast throws.
                HumanoidModel<?> model = (HumanoidModel<?>) parent.m_7200_();
                // Only head, body and right_arm are mapped, to f_102808_, f_102810_ and f_102811_;
                // any other name throws IllegalArgumentException.
                ModelPart modelPart = switch (part) {
                    case "head" -> model.f_102808_;
                    case "body" -> model.f_102810_;
                    case "right_arm" -> model.f_102811_;
                    default -> throw new IllegalArgumentException(part);
                };
                // The part's own transform goes onto the pose stack, so the vertex follows
                // wherever the layer has posed that part.
                modelPart.m_104299_(poseStack);
            }
            // One vertex at the local origin placed by the current pose matrix, so its recorded
            // position is exactly where the transform puts (0, 0, 0).
            buffers.m_6299_(type).m_252986_(poseStack.m_85850_().m_252922_(), 0.0F, 0.0F, 0.0F);
            poseStack.m_85849_();
        }
    }
}
