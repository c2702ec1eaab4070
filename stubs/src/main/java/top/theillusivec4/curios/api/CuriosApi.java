// Stand-in for Curios' CuriosApi: each living entity holds one Curios inventory.
package top.theillusivec4.curios.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.util.LazyOptional;

import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public final class CuriosApi {
    private static final Map<LivingEntity, ICuriosItemHandler> INVENTORIES = new WeakHashMap<>();

    private CuriosApi() {
    }

    public static LazyOptional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        // Any entity gets an empty inventory here, unlike Curios, which needs the capability.
        ICuriosItemHandler inventory = INVENTORIES.computeIfAbsent(entity, key -> {
            Map<String, ICurioStacksHandler> curios = new LinkedHashMap<>();
            return () -> curios;
        });
        return LazyOptional.of(() -> inventory);
    }
}
