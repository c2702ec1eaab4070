// Stand-in for Epic Fight's OpenMatrix4f: a 4x4 matrix with public fields, m30..m32 the
// translation, worked through JOML.
package yesman.epicfight.api.utils.math;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class OpenMatrix4f {
    public float m00, m01, m02, m03;
    public float m10, m11, m12, m13;
    public float m20, m21, m22, m23;
    public float m30, m31, m32, m33;

    public OpenMatrix4f() {
        load(new Matrix4f());
    }

    private OpenMatrix4f load(Matrix4f m) {
        m00 = m.m00(); m01 = m.m01(); m02 = m.m02(); m03 = m.m03();
        m10 = m.m10(); m11 = m.m11(); m12 = m.m12(); m13 = m.m13();
        m20 = m.m20(); m21 = m.m21(); m22 = m.m22(); m23 = m.m23();
        m30 = m.m30(); m31 = m.m31(); m32 = m.m32(); m33 = m.m33();
        return this;
    }

    private Matrix4f joml() {
        return new Matrix4f(m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23, m30, m31, m32, m33);
    }

    private static OpenMatrix4f into(OpenMatrix4f dest, Matrix4f value) {
        return (dest == null ? new OpenMatrix4f() : dest).load(value);
    }

    /** dest = left × right */
    public static OpenMatrix4f mul(OpenMatrix4f left, OpenMatrix4f right, OpenMatrix4f dest) {
        return into(dest, left.joml().mul(right.joml()));
    }

    public static OpenMatrix4f invert(OpenMatrix4f src, OpenMatrix4f dest) {
        // A singular matrix gives JOML's non-finite inverse here rather than null, which Epic
        // Fight's invert returns when the determinant is zero.
        return into(dest, src.joml().invert());
    }

    public static OpenMatrix4f createTranslation(float x, float y, float z) {
        return into(null, new Matrix4f().translation(x, y, z));
    }

    public static OpenMatrix4f fromQuaternion(Quaternionf rotation) {
        return into(null, new Matrix4f().rotation(rotation));
    }

    public static Matrix4f exportToMojangMatrix(OpenMatrix4f matrix) {
        return matrix.joml();
    }

    public static Matrix4f exportToMojangMatrix(OpenMatrix4f matrix, Matrix4f dest) {
        return dest.set(matrix.joml());
    }

    /** this = this × translation */
    public OpenMatrix4f translate(Vec3f vector) {
        return load(joml().translate(vector.x, vector.y, vector.z));
    }

    /** this = this × scale */
    public OpenMatrix4f scale(Vec3f vector) {
        return load(joml().scale(vector.x, vector.y, vector.z));
    }

    /** this = front × this */
    public OpenMatrix4f mulFront(OpenMatrix4f front) {
        return load(front.joml().mul(joml()));
    }
}
