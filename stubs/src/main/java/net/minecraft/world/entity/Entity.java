// Stand-in for Minecraft's Entity: type, level, pose, vehicle and age.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Entity {
    private final EntityType<?> type;
    private final Level level;
    private Pose pose = Pose.STANDING;
    private Entity vehicle;
    /** tickCount */
    public int f_19797_;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    /** getType */
    public EntityType<?> m_6095_() {
        return type;
    }

    /** level */
    public Level m_9236_() {
        return level;
    }

    /** getPose */
    public Pose m_20089_() {
        return pose;
    }

    /** setPose */
    public void m_20124_(Pose pose) {
        this.pose = pose;
    }

    /** isCrouching */
    public boolean m_6047_() {
        return pose == Pose.CROUCHING;
    }

    /** startRiding */
    public boolean m_20329_(Entity vehicle) {
        // Always succeeds here; Minecraft's startRiding can refuse, for example when the vehicle
        // is the current one.
        this.vehicle = vehicle;
        return true;
    }

    /** isPassenger */
    public boolean m_20159_() {
        return vehicle != null;
    }
}
