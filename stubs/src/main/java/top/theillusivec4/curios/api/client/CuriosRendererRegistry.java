// Stand-in for Curios' CuriosRendererRegistry: the curio renderer of each item.
package top.theillusivec4.curios.api.client;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;

/**
 * Calls the supplier on register; Curios keeps it and calls it later.
 */
public final class CuriosRendererRegistry {
    private static final Map<Item, ICurioRenderer> RENDERERS = new IdentityHashMap<>();

    private CuriosRendererRegistry() {
    }

    public static void register(Item item, Supplier<ICurioRenderer> renderer) {
        RENDERERS.put(item, renderer.get());
    }

    public static Optional<ICurioRenderer> getRenderer(Item item) {
        return Optional.ofNullable(RENDERERS.get(item));
    }
}
