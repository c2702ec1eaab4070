// Stand-in for Minecraft's Sheets.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public final class Sheets {
    private Sheets() {
    }

    /** solidBlockSheet */
    public static RenderType m_110790_() {
        // Minecraft returns one cached entity_solid type on the block atlas instead.
        return new RenderType("solid_block_sheet", new ResourceLocation("minecraft", "textures/atlas/blocks.png"));
    }
}
