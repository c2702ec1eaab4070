// Stand-in for Minecraft's LevelAccessor.
package net.minecraft.world.level;

public interface LevelAccessor {
    /** getGameTime */
    long m_46467_();
}
