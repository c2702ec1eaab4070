// Stand-in for Forge's ForgeRegistries: the item registry, mapping items to their ids.
package net.minecraftforge.registries;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ForgeRegistries {
    public static final IForgeRegistry<Item> ITEMS = new IForgeRegistry<>() {
        private final Map<Item, ResourceLocation> keys = new IdentityHashMap<>();

        @Override
        public void register(ResourceLocation key, Item value) {
            // Accepts entries at any time here; Forge's registry throws once locked.
            keys.put(value, key);
        }

        @Override
        public ResourceLocation getKey(Item value) {
            return keys.get(value);
        }
    };

    private ForgeRegistries() {
    }
}
