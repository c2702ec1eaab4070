/*
 * Checks the mod's start-up wiring from outside. Constructing the main class on a dedicated server
 * must not load the client class. The mixin config and refmap must name the mixins and the field
 * mapping, and a resource reload must rebake meshes and reread the editor config. The tests set
 * static Forge and mod state (the dist, the loading context, the config directory and a skip
 * counter) and put the counter and config file back afterwards.
 */
package com.sytavex.epicfightcurioscompat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sytavex.epicfightcurioscompat.example.Host;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.world.entity.Pose;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod's start: its sides, its mixins and its reload listener. */
class StartTest {
    @Test
    void onAServerTheModLoadsNoClientClass() throws Exception {
        // Location of the compiled mod classes, so a second loader can define its own copies of
        // them.
        URL classes = EpicFightCuriosCompat.class.getProtectionDomain().getCodeSource().getLocation();
        // The mod's own classes come from this loader, so it sees which of them the start loads.
        class ModLoader extends URLClassLoader {
            ModLoader() {
                super(new URL[] { classes }, StartTest.class.getClassLoader());
            }

            /**
             * Child-first for the mod's package only. Everything else, Forge's FMLEnvironment
             * included, comes from the parent, so the dist set below is the one the reloaded mod
             * class reads.
             */
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith("com.sytavex.")) {
                    return super.loadClass(name, resolve);
                }
                // The lock and the findLoadedClass check keep this loader from defining a class
                // twice, which would throw a LinkageError, for example on the second construction
                // below.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    return loaded != null ? loaded : findClass(name);
                }
            }

            /**
             * True only for classes this loader has defined itself, not for the copies the test's
             * own loader holds.
             */
            boolean loaded(String name) {
                return findLoadedClass(name) != null;
            }
        }
        EventBus bus = new EventBus();
        // Installs a loading context on a fresh bus before the mod constructor runs.
        FMLJavaModLoadingContext.set(new FMLJavaModLoadingContext(bus));
        try (ModLoader loader = new ModLoader()) {
            FMLEnvironment.dist = Dist.DEDICATED_SERVER;
            // Server first: once the client class has been loaded through this loader it stays
            // loaded, so the order of these two checks matters.
            loader.loadClass(EpicFightCuriosCompat.class.getName()).getConstructor().newInstance();
            assertFalse(loader.loaded(ClientCuriosCompat.class.getName()));

            FMLEnvironment.dist = Dist.CLIENT;
            // With the same loader the main class is reused, and with the client dist its
            // construction must now pull in ClientCuriosCompat.
            loader.loadClass(EpicFightCuriosCompat.class.getName()).getConstructor().newInstance();
            assertTrue(loader.loaded(ClientCuriosCompat.class.getName()));
        }
    }

    @Test
    void theMixinsAreDeclaredAndBeansCrouchCheckIsOffWhileDrawn() throws Exception {
        String config = read("epicfightcurioscompat.mixins.json");
        assertTrue(config.contains("\"package\": \"com.sytavex.epicfightcurioscompat.mixin\""));
        // Each mixin named in the config must also exist as a class in that package; Class.forName
        // throws if it does not.
        for (String mixin : new String[] { "BeansBackFeatureMixin", "LivingRendererLayersAccessor" }) {
            assertTrue(config.contains("\"" + mixin + "\""), mixin);
            Class.forName("com.sytavex.epicfightcurioscompat.mixin." + mixin);
        }
        assertTrue(read("epicfightcurioscompat.refmap.json").contains("\"layers\": \"f_115291_:Ljava/util/List;\""));

        // The private static hook is called by reflection with a crouching player. It returns true
        // normally and false while BeansBodySkip holds a push.
        Method crouch = Class.forName("com.sytavex.epicfightcurioscompat.mixin.BeansBackFeatureMixin")
                .getDeclaredMethod("sytavex$skipCrouchSrg", net.minecraft.world.entity.Entity.class);
        crouch.setAccessible(true);
        Host host = new Host("epicfight");
        host.player.m_20124_(Pose.CROUCHING);
        assertEquals(true, crouch.invoke(null, host.player));
        BeansBodySkip.push();
        try {
            assertEquals(false, crouch.invoke(null, host.player));
        } finally {
            // Pops in finally so the static counter is back at zero even when the assertion fails.
            BeansBodySkip.pop();
        }
    }

    private static String read(String resource) throws Exception {
        try (InputStream in = StartTest.class.getClassLoader().getResourceAsStream(resource)) {
            // Fails with the resource name when the resource is not on the test class path,
            // instead of a null pointer on read.
            assertNotNull(in, resource);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void aResourceReloadDropsCataclysmMeshesAndRereadsTheEditorConfig(@TempDir Path game) throws Exception {
        FMLPaths.loadAbsolutePaths(game);
        Host host = new Host("epicfight", "curios");
        // No config file exists yet under the temporary folder, so the ring slot has no standing
        // override.
        CuriosEditorConfig.reload();
        CuriosLayerTest.ModelRenderer ring = CuriosLayerTest.wearCataclysmRing(host, "cataclysm:reload_ring");
        host.render();
        var context = new top.theillusivec4.curios.api.SlotContext("ring", host.player, 0, false, true);
        assertNull(CuriosEditorConfig.getStandingOverride(context, null));

        Files.createDirectories(FMLPaths.CONFIGDIR.get());
        // The second number of this line is read back as y(), 1.0.
        Files.writeString(FMLPaths.CONFIGDIR.get().resolve(CuriosEditorConfig.FILE_NAME), "standing ring 0 1 0 0 0 0 1\n");
        host.reloadResources();
        host.render();
        // Two bakes: one on the first render and one after the reload dropped the cached mesh.
        assertEquals(2, ring.bakes);
        assertEquals(1.0F, CuriosEditorConfig.getStandingOverride(context, null).y());

        // Deletes the file and reloads again so the static config is empty for later tests.
        Files.delete(FMLPaths.CONFIGDIR.get().resolve(CuriosEditorConfig.FILE_NAME));
        host.reloadResources();
    }
}
