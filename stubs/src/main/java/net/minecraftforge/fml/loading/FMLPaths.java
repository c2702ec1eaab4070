// Stand-in for Forge's FMLPaths: the game folder and its config folder.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private static Path root = Path.of(".").toAbsolutePath().normalize();
    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** Sets the game folder the paths are resolved against. */
    public static void loadAbsolutePaths(Path rootPath) {
        root = rootPath.toAbsolutePath().normalize();
    }

    public Path get() {
        return relative.isEmpty() ? root : root.resolve(relative);
    }
}
