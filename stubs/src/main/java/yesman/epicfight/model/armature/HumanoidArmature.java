// Stand-in for Epic Fight's HumanoidArmature: an armature that names its chest joint.
package yesman.epicfight.model.armature;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.model.Armature;

public class HumanoidArmature extends Armature {
    public final Joint chest;

    public HumanoidArmature(Joint... joints) {
        super(joints);
        chest = searchJointByName("Chest");
    }
}
