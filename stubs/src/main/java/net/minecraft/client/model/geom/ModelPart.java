// Stand-in for Minecraft's ModelPart: its pose fields and named children. Rendering draws one
// vertex at the part's origin instead of its cubes.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.NoSuchElementException;

import org.joml.Quaternionf;

public final class ModelPart {
    public float f_104200_;
    public float f_104201_;
    public float f_104202_;
    public float f_104203_;
    public float f_104204_;
    public float f_104205_;
    public float f_233553_ = 1.0F;
    public float f_233554_ = 1.0F;
    public float f_233555_ = 1.0F;
    /** visible */
    public boolean f_104207_ = true;
    /** children */
    public final Map<String, ModelPart> f_104213_;
    private PartPose initialPose = PartPose.f_171404_;

    /**
     * Takes no cube list, unlike Minecraft's ModelPart, which is built from cubes and children.
     */
    public ModelPart(Map<String, ModelPart> children) {
        this.f_104213_ = children;
    }

    /** getChild */
    public ModelPart m_171324_(String name) {
        ModelPart child = f_104213_.get(name);
        if (child == null) {
            throw new NoSuchElementException("Can't find part " + name);
        }
        return child;
    }

    /** getInitialPose */
    public PartPose m_233566_() {
        return initialPose;
    }

    /** setInitialPose */
    public void m_233560_(PartPose pose) {
        initialPose = pose;
    }

    /** loadPose */
    public void m_171322_(PartPose pose) {
        f_104200_ = pose.f_171405_;
        f_104201_ = pose.f_171406_;
        f_104202_ = pose.f_171407_;
        f_104203_ = pose.f_171408_;
        f_104204_ = pose.f_171409_;
        f_104205_ = pose.f_171410_;
    }

    /** copyFrom */
    public void m_104315_(ModelPart other) {
        f_233553_ = other.f_233553_;
        f_233554_ = other.f_233554_;
        f_233555_ = other.f_233555_;
        f_104203_ = other.f_104203_;
        f_104204_ = other.f_104204_;
        f_104205_ = other.f_104205_;
        f_104200_ = other.f_104200_;
        f_104201_ = other.f_104201_;
        f_104202_ = other.f_104202_;
    }

    /** translateAndRotate */
    public void m_104299_(PoseStack poseStack) {
        poseStack.m_252880_(f_104200_ / 16.0F, f_104201_ / 16.0F, f_104202_ / 16.0F);
        if (f_104203_ != 0.0F || f_104204_ != 0.0F || f_104205_ != 0.0F) {
            poseStack.m_252781_(new Quaternionf().rotationZYX(f_104205_, f_104204_, f_104203_));
        }
        if (f_233553_ != 1.0F || f_233554_ != 1.0F || f_233555_ != 1.0F) {
            poseStack.m_85841_(f_233553_, f_233554_, f_233555_);
        }
    }

    /** render: one vertex at this part's origin, then the children */
    public void m_104301_(PoseStack poseStack, VertexConsumer consumer, int light, int overlay) {
        if (!f_104207_) {
            return;
        }
        // A part with no children still draws its vertex here; Minecraft draws nothing for a part
        // with neither cubes nor children.
        poseStack.m_85836_();
        m_104299_(poseStack);
        // Light and overlay go unused here; in Minecraft they reach every cube vertex.
        consumer.m_252986_(poseStack.m_85850_().m_252922_(), 0.0F, 0.0F, 0.0F);
        for (ModelPart child : f_104213_.values()) {
            child.m_104301_(poseStack, consumer, light, overlay);
        }
        poseStack.m_85849_();
    }
}
