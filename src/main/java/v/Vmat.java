/*
 * Keeps an affine transform as a 3x3 rotation and scale block plus a translation, in fixed point
 * where 32768 is one. rotateX, rotateY and scale act on the whole current matrix, translation
 * included, so each call applies on top of the earlier ones; translate only shifts the offset.
 * rotate, rotateInverse and transform then apply the result to vectors, and Vsprite inherits these
 * fields so each sprite carries its own transform.
 */
package v;

/** A rotation, scale and translation; each call applies after what the matrix already does. */
public class Vmat extends V {

    int m_00 = 32768, m_01, m_02, m_10, m_11 = 32768, m_12, m_20, m_21, m_22 = 32768;
    int m_tx, m_ty, m_tz;

    public void identity() {
        m_00 = m_11 = m_22 = 32768;
        m_01 = m_02 = m_10 = m_12 = m_20 = m_21 = 0;
        m_tx = m_ty = m_tz = 0;
    }

    public void translate(int x, int y, int z) { m_tx += x; m_ty += y; m_tz += z; }

    public void rotateX(int a) {
        final int c = fcos(a), s = fsin(a);
        int t;
        // Rows 1 and 2 mix under the turn about X; t holds row 1's new value until row 2 has been
        // computed from the old one.
        t = fmul(m_10, c) + fmul(m_20, s); m_20 = fmul(m_20, c) - fmul(m_10, s); m_10 = t;
        t = fmul(m_11, c) + fmul(m_21, s); m_21 = fmul(m_21, c) - fmul(m_11, s); m_11 = t;
        t = fmul(m_12, c) + fmul(m_22, s); m_22 = fmul(m_22, c) - fmul(m_12, s); m_12 = t;
        // The offset turns as well, so an earlier translate is carried around the axis.
        t = fmul(m_ty, c) + fmul(m_tz, s); m_tz = fmul(m_tz, c) - fmul(m_ty, s); m_ty = t;
    }

    public void rotateY(int a) {
        final int c = fcos(a), s = fsin(a);
        int t;
        // Mixes rows 0 and 2, with the sine signs the other way round from rotateX.
        t = fmul(m_00, c) - fmul(m_20, s); m_20 = fmul(m_00, s) + fmul(m_20, c); m_00 = t;
        t = fmul(m_01, c) - fmul(m_21, s); m_21 = fmul(m_01, s) + fmul(m_21, c); m_01 = t;
        t = fmul(m_02, c) - fmul(m_22, s); m_22 = fmul(m_02, s) + fmul(m_22, c); m_02 = t;
        t = fmul(m_tx, c) - fmul(m_tz, s); m_tz = fmul(m_tx, s) + fmul(m_tz, c); m_tx = t;
    }

    public void scale(int s) {
        m_00 = fmul(m_00, s); m_01 = fmul(m_01, s); m_02 = fmul(m_02, s);
        m_10 = fmul(m_10, s); m_11 = fmul(m_11, s); m_12 = fmul(m_12, s);
        m_20 = fmul(m_20, s); m_21 = fmul(m_21, s); m_22 = fmul(m_22, s);
        // The offset is scaled too, so positions set by an earlier translate grow or shrink with
        // the model.
        m_tx = fmul(m_tx, s); m_ty = fmul(m_ty, s); m_tz = fmul(m_tz, s);
    }

    /** Turns v by the matrix, without the translation. */
    public void rotate(Vector v) {
        final int x = v.m_x, y = v.m_y, z = v.m_z;
        v.m_x = fmul(m_00, x) + fmul(m_01, y) + fmul(m_02, z);
        v.m_y = fmul(m_10, x) + fmul(m_11, y) + fmul(m_12, z);
        v.m_z = fmul(m_20, x) + fmul(m_21, y) + fmul(m_22, z);
    }

    /** Turns in back by the matrix (a rotation) into out. */
    public void rotateInverse(Vector in, Vector out) {
        final int x = in.m_x, y = in.m_y, z = in.m_z;
        // Uses the transpose, which undoes the turn only while the 3x3 part has no scale in it.
        out.m_x = fmul(m_00, x) + fmul(m_10, y) + fmul(m_20, z);
        out.m_y = fmul(m_01, x) + fmul(m_11, y) + fmul(m_21, z);
        out.m_z = fmul(m_02, x) + fmul(m_12, y) + fmul(m_22, z);
    }

    /** Turns and moves v by the whole matrix. */
    public void transform(Vector v) {
        // Rotates first and then adds the offset, so the offset itself is not turned here.
        rotate(v);
        v.add(m_tx, m_ty, m_tz);
    }
}
