// Stand-in for Minecraft's block state Property: a named value type.
package net.minecraft.world.level.block.state.properties;

public class Property<T> {
    private final String name;

    public Property(String name) {
        this.name = name;
    }
}
