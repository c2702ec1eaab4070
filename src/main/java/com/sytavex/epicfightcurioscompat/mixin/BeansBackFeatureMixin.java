package com.sytavex.epicfightcurioscompat.mixin;

import com.sytavex.epicfightcurioscompat.BeansBodySkip;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Beans' Backpacks's {@code BackFeature.sneakInter(Entity, partialTick)} reads
 * whether the entity is crouching. The crouch check is redirected so it reports
 * no crouch while {@link BeansBodySkip#shouldSkip()} is set.
 *
 * The target is named both in SRG and by its official name; with require = 0,
 * whichever of the two does not match is simply skipped.
 */
@Mixin(targets = "com.beansgalaxy.backpacks.client.renderer.features.BackFeature", remap = false)
public class BeansBackFeatureMixin {

    @Redirect(method = "sneakInter(Lnet/minecraft/world/entity/Entity;F)F",
              at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;m_6047_()Z"),
              require = 0, remap = false)
    private static boolean sytavex$skipCrouchSrg(Entity entity) {
        // Both redirects share one check, so whichever target matches gives the same result.
        return sytavex$crouch(entity);
    }

    @Redirect(method = "sneakInter(Lnet/minecraft/world/entity/Entity;F)F",
              at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;isCrouching()Z"),
              require = 0, remap = false)
    private static boolean sytavex$skipCrouchOfficial(Entity entity) {
        return sytavex$crouch(entity);
    }

    private static boolean sytavex$crouch(Entity entity) {
        // While skipping, the crouch state is never read and false is returned. Otherwise the
        // entity's own value passes through.
        return !BeansBodySkip.shouldSkip() && entity.m_6047_();
    }
}
