// Stand-in for Curios' CurioStacksHandler: one slot type's stacks, cosmetic stacks and render
// toggles.
package top.theillusivec4.curios.common.inventory;

import net.minecraft.core.NonNullList;

import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public class CurioStacksHandler implements ICurioStacksHandler {
    private final DynamicStackHandler stacks;
    private final DynamicStackHandler cosmetics;
    private final NonNullList<Boolean> renders;

    /**
     * Built from a size alone here; Curios also takes the owning inventory and the slot
     * identifier.
     */
    public CurioStacksHandler(int size) {
        stacks = new DynamicStackHandler(size);
        cosmetics = new DynamicStackHandler(size);
        renders = NonNullList.m_122780_(size, true);
    }

    @Override
    public IDynamicStackHandler getStacks() {
        return stacks;
    }

    @Override
    public IDynamicStackHandler getCosmeticStacks() {
        return cosmetics;
    }

    @Override
    public NonNullList<Boolean> getRenders() {
        return renders;
    }
}
