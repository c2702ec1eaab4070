package com.sytavex.epicfightcurioscompat;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * The mod's entry point. Everything it does is client rendering, so on a server it registers
 * nothing and no client class is loaded.
 */
@Mod(EpicFightCuriosCompat.MOD_ID)
public final class EpicFightCuriosCompat {
    public static final String MOD_ID = "epicfightcurioscompat";

    public EpicFightCuriosCompat() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ClientCuriosCompat.register(modBus);
        }
    }
}
