// Stand-in for Minecraft's PreparableReloadListener: a listener the resource reload calls.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
}
