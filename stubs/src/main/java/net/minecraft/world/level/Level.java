// Stand-in for Minecraft's Level: only its game time.
package net.minecraft.world.level;

public class Level implements LevelAccessor {
    private long gameTime;

    @Override
    public long m_46467_() {
        return gameTime;
    }

    /** setGameTime */
    public void m_46746_(long gameTime) {
        this.gameTime = gameTime;
    }
}
