package v;

/** A flat quad on a surface; its round texture is not mapped, so it is drawn as the octagon inside the quad. */
public class Vdecal extends V3dModel {

    /** Corners 0..3 in order around the quad; material mati; flags are not used by this stand-in. */
    public void set(int flags, int mati, int x0, int y0, int z0, int x1, int y1, int z1, int x2, int y2, int z2, int x3, int y3, int z3) {
        int[] c = { x0, y0, z0, x1, y1, z1, x2, y2, z2, x3, y3, z3 };
        m_nv = m_nf = m_extentRadius = 0;
        for (int k = 0; k < 12; k += 3) {
            int n = (k + 3) % 12;
            for (int t = 9598; t < 32768; t += 13572) {
                vertex(c[k] + fmul(c[n] - c[k], t), c[k + 1] + fmul(c[n + 1] - c[k + 1], t), c[k + 2] + fmul(c[n + 2] - c[k + 2], t));
            }
        }
        for (int i = 2; i < 8; i++) face(0, i - 1, i, mati);
    }
}
