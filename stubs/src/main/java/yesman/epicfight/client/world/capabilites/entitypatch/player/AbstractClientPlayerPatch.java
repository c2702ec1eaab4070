// Stand-in for Epic Fight's AbstractClientPlayerPatch: a client player's patch and its mode.
package yesman.epicfight.client.world.capabilites.entitypatch.player;

import net.minecraft.client.player.AbstractClientPlayer;

import yesman.epicfight.api.model.Armature;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public class AbstractClientPlayerPatch<T extends AbstractClientPlayer> extends LivingEntityPatch<T> {
    private boolean epicFightMode = true;

    public AbstractClientPlayerPatch(T original, Armature armature) {
        super(original, armature);
    }

    public boolean isEpicFightMode() {
        return epicFightMode;
    }

    public void toVanillaMode(boolean synchronize) {
        epicFightMode = false;
    }
}
