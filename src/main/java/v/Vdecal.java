package v;

/** Stub until the 3D view is written. */
public class Vdecal extends V3dModel {

    public void set(int flags, int mati, int x0, int y0, int z0, int x1, int y1, int z1, int x2, int y2, int z2, int x3, int y3, int z3) {
    }
}
