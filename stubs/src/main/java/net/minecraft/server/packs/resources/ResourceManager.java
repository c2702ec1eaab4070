// Stand-in for Minecraft's ResourceManager: the resources a reload reads, none here.
package net.minecraft.server.packs.resources;

public interface ResourceManager {
}
