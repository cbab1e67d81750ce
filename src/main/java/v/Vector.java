/*
 * Holds a three-component integer vector that the physics and the matrices read and change in
 * place; every method except magnitudeApprox overwrites this vector's own fields.
 */
package v;

public class Vector extends V {

    public int m_x;
    public int m_y;
    public int m_z;

    public void set(Vector v) { m_x = v.m_x; m_y = v.m_y; m_z = v.m_z; }

    public void set(int x, int y, int z) { m_x = x; m_y = y; m_z = z; }

    public void add(int x, int y, int z) { m_x += x; m_y += y; m_z += z; }

    public void negate() { m_x = -m_x; m_y = -m_y; m_z = -m_z; }

    /**
     * Scales each component through fmul, so s of 32768, the unit that Vmat uses on its diagonal,
     * leaves the vector unchanged.
     */
    public void multiply(int s) { m_x = fmul(m_x, s); m_y = fmul(m_y, s); m_z = fmul(m_z, s); }

    /** this += v * s. */
    public void mulAdd(Vector v, int s) { m_x += fmul(v.m_x, s); m_y += fmul(v.m_y, s); m_z += fmul(v.m_z, s); }

    public void zero() { m_x = m_y = m_z = 0; }

    public int magnitudeApprox() { return magnitudeApprox(m_x, m_y, m_z); }

    public static int magnitudeApprox(int x, int y, int z) {
        // Squares with lmul into long sums so large components do not overflow int before isqrt
        // takes the root.
        return (int) isqrt(lmul(x, x) + lmul(y, y) + lmul(z, z));
    }
}
