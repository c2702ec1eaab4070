// Stand-in for Epic Fight's AbstractClientPlayerPatch: a client player's patch, here always in
// Epic Fight mode.
package yesman.epicfight.client.world.capabilites.entitypatch.player;

import net.minecraft.client.player.AbstractClientPlayer;

import yesman.epicfight.api.model.Armature;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public class AbstractClientPlayerPatch<T extends AbstractClientPlayer> extends LivingEntityPatch<T> {
    public AbstractClientPlayerPatch(T original, Armature armature) {
        super(original, armature);
    }

    public boolean isEpicFightMode() {
        return true;
    }
}
