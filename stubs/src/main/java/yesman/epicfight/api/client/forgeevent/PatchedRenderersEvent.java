// Stand-in for Epic Fight's PatchedRenderersEvent: Add hands out the patched renderer of each
// entity type.
package yesman.epicfight.api.client.forgeevent;

import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraftforge.eventbus.api.Event;

import yesman.epicfight.client.renderer.patched.entity.PatchedEntityRenderer;

public abstract class PatchedRenderersEvent extends Event {
    public static class Add extends PatchedRenderersEvent {
        private final Map<EntityType<?>, PatchedEntityRenderer> renderers;

        public Add(Map<EntityType<?>, PatchedEntityRenderer> renderers) {
            this.renderers = renderers;
        }

        public PatchedEntityRenderer get(EntityType<?> entityType) {
            return renderers.get(entityType);
        }
    }
}
