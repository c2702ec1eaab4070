// Stand-in for Epic Fight's EpicFightRenderTypes.
package yesman.epicfight.client.renderer;

import net.minecraft.client.renderer.RenderType;

public final class EpicFightRenderTypes {
    private EpicFightRenderTypes() {
    }

    public static RenderType getTriangulated(RenderType type) {
        return new RenderType("triangulated_" + type.name(), type.texture());
    }
}
