// Stand-in for Flywheel's PartialModel: a named model part.
package dev.engine_room.flywheel.lib.model.baked;

public class PartialModel {
    private final String name;

    public PartialModel(String name) {
        this.name = name;
    }
}
