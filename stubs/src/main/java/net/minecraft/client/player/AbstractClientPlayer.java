// Stand-in for Minecraft's AbstractClientPlayer: a client player with its skin model name.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class AbstractClientPlayer extends Player {
    private final String modelName;

    /** modelName is "default" or "slim" */
    public AbstractClientPlayer(Level level, String modelName) {
        super(level);
        this.modelName = modelName;
    }

    /** getModelName */
    public String m_108564_() {
        return modelName;
    }
}
