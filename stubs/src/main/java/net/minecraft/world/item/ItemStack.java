// Stand-in for Minecraft's ItemStack: an item and a count.
package net.minecraft.world.item;

public final class ItemStack {
    /** EMPTY */
    public static final ItemStack f_41583_ = new ItemStack(null, 0);

    private final Item item;
    private final int count;
    private boolean foil;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    /** isEmpty */
    public boolean m_41619_() {
        return item == null || count <= 0;
    }

    /** getItem */
    public Item m_41720_() {
        return item;
    }

    /** copy */
    public ItemStack m_41777_() {
        ItemStack copy = new ItemStack(item, count);
        copy.foil = foil;
        return copy;
    }

    /** hasFoil */
    public boolean m_41790_() {
        // Always false, as nothing sets foil; Minecraft asks the item, as for enchanted stacks.
        return foil;
    }
}
