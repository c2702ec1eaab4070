// Stand-in for Epic Fight's PatchedEntityRenderer.
package yesman.epicfight.client.renderer.patched.entity;

public abstract class PatchedEntityRenderer {
}
