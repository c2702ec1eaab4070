// Stand-in for Minecraft's BakedModel: the item it was resolved for.
package net.minecraft.client.resources.model;

public interface BakedModel {
}
