// Stand-in for Epic Fight's HumanoidModelBaker: bakes each visible part of a humanoid model (and
// its visible children) into one vertex at its rest pivot, moved from vanilla model space into
// Epic Fight's (X and Y flipped, feet at 0) and bound to the part's joint.
package yesman.epicfight.api.client.model.transformer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

import org.joml.Vector3f;

import yesman.epicfight.api.client.model.SkinnedMesh;

public class HumanoidModelBaker {
    public static final HumanoidModelBaker VANILLA_TRANSFORMER = new HumanoidModelBaker();

    public SkinnedMesh transformArmorModel(HumanoidModel<?> model) {
        List<SkinnedMesh.BoundVertex> vertices = new ArrayList<>();
        bake(model.f_102808_, "Head", 0.0F, 0.0F, 0.0F, vertices);
        bake(model.f_102809_, "Head", 0.0F, 0.0F, 0.0F, vertices);
        bake(model.f_102810_, "Chest", 0.0F, 0.0F, 0.0F, vertices);
        bake(model.f_102811_, "Arm_R", 0.0F, 0.0F, 0.0F, vertices);
        bake(model.f_102812_, "Arm_L", 0.0F, 0.0F, 0.0F, vertices);
        bake(model.f_102813_, "Thigh_R", 0.0F, 0.0F, 0.0F, vertices);
        bake(model.f_102814_, "Thigh_L", 0.0F, 0.0F, 0.0F, vertices);
        return new SkinnedMesh(vertices);
    }

    private static void bake(ModelPart part, String joint, float x, float y, float z,
            List<SkinnedMesh.BoundVertex> out) {
        if (!part.f_104207_) {
            return;
        }
        PartPose pose = part.m_233566_();
        float px = x + pose.f_171405_;
        float py = y + pose.f_171406_;
        float pz = z + pose.f_171407_;
        out.add(new SkinnedMesh.BoundVertex(new Vector3f(-px / 16.0F, 1.5F - py / 16.0F, pz / 16.0F), joint));
        for (ModelPart child : part.f_104213_.values()) {
            bake(child, joint, px, py, pz, out);
        }
    }
}
