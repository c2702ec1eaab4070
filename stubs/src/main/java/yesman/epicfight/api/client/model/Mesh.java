// Stand-in for Epic Fight's Mesh.
package yesman.epicfight.api.client.model;

public interface Mesh {
    enum DrawingFunction {
        NEW_ENTITY
    }
}
