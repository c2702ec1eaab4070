// Stand-in for Minecraft's EntityType: the humanoid types the sources name.
package net.minecraft.world.entity;

public final class EntityType<T extends Entity> {
    /** PLAYER */
    public static final EntityType<?> f_20532_ = new EntityType<>("player");
    /**
     * These types hold only a label taken from the field name; Minecraft's hold a factory,
     * category and size.
     */
    public static final EntityType<?> f_20501_ = new EntityType<>("f_20501_");
    public static final EntityType<?> f_20530_ = new EntityType<>("f_20530_");
    public static final EntityType<?> f_20531_ = new EntityType<>("f_20531_");
    public static final EntityType<?> f_20458_ = new EntityType<>("f_20458_");
    public static final EntityType<?> f_20524_ = new EntityType<>("f_20524_");
    public static final EntityType<?> f_20497_ = new EntityType<>("f_20497_");
    public static final EntityType<?> f_20481_ = new EntityType<>("f_20481_");
    public static final EntityType<?> f_20493_ = new EntityType<>("f_20493_");
    public static final EntityType<?> f_20568_ = new EntityType<>("f_20568_");
    public static final EntityType<?> f_20495_ = new EntityType<>("f_20495_");
    public static final EntityType<?> f_20562_ = new EntityType<>("f_20562_");
    public static final EntityType<?> f_20513_ = new EntityType<>("f_20513_");
    public static final EntityType<?> f_20511_ = new EntityType<>("f_20511_");
    public static final EntityType<?> f_20512_ = new EntityType<>("f_20512_");

    private final String id;

    private EntityType(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
