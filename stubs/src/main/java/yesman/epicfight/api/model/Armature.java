// Stand-in for Epic Fight's Armature: joints by name, and the current pose matrix of each joint
// (model space, indexed by joint id), which the animator sets.
package yesman.epicfight.api.model;

import java.util.HashMap;
import java.util.Map;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

public class Armature {
    private final Map<String, Joint> joints = new HashMap<>();
    private final OpenMatrix4f[] poseMatrices;

    public Armature(Joint... joints) {
        for (Joint joint : joints) {
            this.joints.put(joint.getName(), joint);
        }
        poseMatrices = new OpenMatrix4f[joints.length];
        for (int i = 0; i < joints.length; i++) {
            poseMatrices[i] = new OpenMatrix4f();
        }
    }

    public Joint searchJointByName(String name) {
        return joints.get(name);
    }

    public OpenMatrix4f[] getPoseMatrices() {
        return poseMatrices;
    }
}
