// Stand-in for Epic Fight's Joint: a named joint with its id and its to-origin (inverse bind)
// matrix.
package yesman.epicfight.api.animation;

import yesman.epicfight.api.utils.math.OpenMatrix4f;

public class Joint {
    private final String name;
    private final int id;
    private final OpenMatrix4f toOrigin;

    public Joint(String name, int id, OpenMatrix4f toOrigin) {
        this.name = name;
        this.id = id;
        this.toOrigin = toOrigin;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public OpenMatrix4f getToOrigin() {
        return toOrigin;
    }
}
