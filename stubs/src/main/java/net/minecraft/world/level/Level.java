// Stand-in for Minecraft's Level: only its game time, which stays at the start.
package net.minecraft.world.level;

public class Level implements LevelAccessor {
    @Override
    public long m_46467_() {
        return 0L;
    }
}
