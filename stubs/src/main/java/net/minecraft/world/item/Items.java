// Stand-in for Minecraft's Items: the vanilla items the sources name.
package net.minecraft.world.item;

public final class Items {
    /** SPYGLASS */
    public static final Item f_151059_ = new Item();

    private Items() {
    }
}
