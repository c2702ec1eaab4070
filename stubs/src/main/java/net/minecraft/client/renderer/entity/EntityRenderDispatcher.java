// Stand-in for Minecraft's EntityRenderDispatcher: renderers by entity type, and player renderers
// by skin model name.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

public class EntityRenderDispatcher {
    /** renderers */
    public final Map<EntityType<?>, EntityRenderer<?>> f_114362_ = new HashMap<>();
    private final Map<String, EntityRenderer<? extends Player>> playerRenderers = new HashMap<>();

    /** Forge's accessor for the player renderers by skin model name. */
    public Map<String, EntityRenderer<? extends Player>> getSkinMap() {
        return playerRenderers;
    }

    /** getRenderer */
    public EntityRenderer<?> m_114382_(Entity entity) {
        if (entity instanceof AbstractClientPlayer player) {
            EntityRenderer<?> renderer = playerRenderers.get(player.m_108564_());
            return renderer != null ? renderer : playerRenderers.get("default");
        }
        return f_114362_.get(entity.m_6095_());
    }
}
