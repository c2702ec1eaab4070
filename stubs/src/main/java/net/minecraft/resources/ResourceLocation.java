// Stand-in for Minecraft's ResourceLocation: a namespace and a path.
package net.minecraft.resources;

import java.util.Objects;

import net.minecraft.ResourceLocationException;

public class ResourceLocation {
    private final String namespace;
    private final String path;

    /** Throws ResourceLocationException for characters outside [a-z0-9_.-] (namespace) or [a-z0-9/._-] (path). */
    public ResourceLocation(String namespace, String path) {
        // Minecraft checks namespace and path separately, with a message naming the part that
        // failed.
        if (!namespace.matches("[a-z0-9_.-]*") || !path.matches("[a-z0-9/._-]*")) {
            throw new ResourceLocationException("Non [a-z0-9_.-] character in resource location: "
                    + namespace + ":" + path);
        }
        this.namespace = namespace;
        this.path = path;
    }

    /** "namespace:path", or "minecraft:path" without a colon */
    public ResourceLocation(String id) {
        // A leading colon gives an empty namespace here, where Minecraft keeps "minecraft".
        this(id.indexOf(':') < 0 ? "minecraft" : id.substring(0, id.indexOf(':')),
                id.substring(id.indexOf(':') + 1));
    }

    /** getNamespace */
    public String m_135827_() {
        return namespace;
    }

    /** getPath */
    public String m_135815_() {
        return path;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ResourceLocation location && namespace.equals(location.namespace)
                && path.equals(location.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
