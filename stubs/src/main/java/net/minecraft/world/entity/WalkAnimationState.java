// Stand-in for Minecraft's WalkAnimationState: limb swing position and speed.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    /** speed(partialTicks) */
    public float m_267711_(float partialTicks) {
        return speedOld + (speed - speedOld) * partialTicks;
    }

    /** position(partialTicks) */
    public float m_267590_(float partialTicks) {
        return position - speed * (1.0F - partialTicks);
    }
}
