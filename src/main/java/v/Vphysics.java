package v;

/** Moves the linked bodies added to it: drag, elastic hits between equal balls, fixed sub-steps. */
public class Vphysics extends V {

    /** Sub-step in ms; ball radius; drag per second; slowing in units per second per second. */
    static final int STEP = 2, RAD = 36864, DRAG = 16384, SLOW = 49152;

    /** Skips turning the bodies as they roll, which only the picture needs. */
    public boolean m_noAngularUpdate;
    Vbody[] m_bodies = new Vbody[0];
    int m_rest;

    public void add(Vbody b) {
        Vbody[] a = new Vbody[m_bodies.length + 1];
        System.arraycopy(m_bodies, 0, a, 0, m_bodies.length);
        a[m_bodies.length] = b;
        m_bodies = a;
    }

    /** Plays ms milliseconds (at most 100), carrying what is left of a sub-step. */
    public void step(int ms) {
        for (Vbody b : m_bodies) {
            b.m_moved = false;
            b.m_x0 = b.m_wx;
            b.m_z0 = b.m_wz;
        }
        m_rest += ms < 100 ? ms : 100;
        for (; m_rest >= STEP; m_rest -= STEP) {
            for (Vbody b : m_bodies) if (b.isLinked()) move(b);
            for (int i = 0; i < m_bodies.length; i++)
                for (int j = i + 1; j < m_bodies.length; j++) hit(m_bodies[i], m_bodies[j]);
            for (Vbody b : m_bodies) {
                Vector v = b.m_velocity;
                if (b.isLinked() && (v.m_x != 0 || v.m_z != 0)) b.edges();
            }
        }
        if (!m_noAngularUpdate) for (Vbody b : m_bodies) if (b.m_moved) roll(b, b.m_wx - b.m_x0, b.m_wz - b.m_z0);
    }

    void move(Vbody b) {
        Vector v = b.m_velocity;
        v.m_y = 0;
        int s = fdist(v.m_x, v.m_z);
        if (s == 0) return;
        int s1 = s - fmul(s, DRAG * STEP / 1000) - SLOW * STEP / 1000;
        if (s1 <= 0) { v.zero(); return; }
        v.m_x = (int) (lmul(v.m_x, s1) / s);
        v.m_z = (int) (lmul(v.m_z, s1) / s);
        shift(b, STEP * 32768 / 1000);
    }

    /** Moves b by its velocity for t fixed seconds. */
    void shift(Vbody b, int t) {
        Vector v = b.m_velocity;
        int dx = fmul(v.m_x, t), dz = fmul(v.m_z, t);
        b.m_wx += dx;
        b.m_wz += dz;
        if (dx != 0 || dz != 0) b.m_moved = true;
    }

    /** Turns b as it rolls dx,dz: about the level axis across its path by the distance over the radius. */
    static void roll(Vbody b, int dx, int dz) {
        int h = fatan2(dx, dz);
        b.rotateY(h);
        b.rotateX((int) (lmul(fdist(dx, dz), -5215) / RAD));
        b.rotateY(-h);
        int l = Vector.magnitudeApprox(b.m_00, b.m_01, b.m_02);
        b.m_00 = fdiv(b.m_00, l);
        b.m_01 = fdiv(b.m_01, l);
        b.m_02 = fdiv(b.m_02, l);
        l = fmul(b.m_10, b.m_00) + fmul(b.m_11, b.m_01) + fmul(b.m_12, b.m_02);
        b.m_10 -= fmul(l, b.m_00);
        b.m_11 -= fmul(l, b.m_01);
        b.m_12 -= fmul(l, b.m_02);
        l = Vector.magnitudeApprox(b.m_10, b.m_11, b.m_12);
        b.m_10 = fdiv(b.m_10, l);
        b.m_11 = fdiv(b.m_11, l);
        b.m_12 = fdiv(b.m_12, l);
        b.m_20 = fmul(b.m_01, b.m_12) - fmul(b.m_02, b.m_11);
        b.m_21 = fmul(b.m_02, b.m_10) - fmul(b.m_00, b.m_12);
        b.m_22 = fmul(b.m_00, b.m_11) - fmul(b.m_01, b.m_10);
    }

    /** An elastic hit of equal masses when a and b overlap and close: backs up to the touch first. */
    void hit(Vbody a, Vbody b) {
        int dx = b.m_wx - a.m_wx, dz = b.m_wz - a.m_wz;
        if (!a.isLinked() || !b.isLinked() || dx >= 2 * RAD || dx <= -2 * RAD || dz >= 2 * RAD || dz <= -2 * RAD) return;
        int d = fdist(dx, dz), vn = closing(a, b, dx, dz, d);
        if (d >= 2 * RAD || vn >= 0) return;
        int t = Math.min(fdiv(2 * RAD - d, -vn), STEP * 32768 / 1000);
        shift(a, -t);
        shift(b, -t);
        dx = b.m_wx - a.m_wx;
        dz = b.m_wz - a.m_wz;
        d = Math.max(fdist(dx, dz), 1);
        vn = closing(a, b, dx, dz, d);
        int nx = fdiv(dx, d), nz = fdiv(dz, d);
        a.m_velocity.add(fmul(vn, nx), 0, fmul(vn, nz));
        b.m_velocity.add(-fmul(vn, nx), 0, -fmul(vn, nz));
        shift(a, t);
        shift(b, t);
        a.m_collided = b.m_collided = true;
        a.m_speed = b.m_speed = -vn;
    }

    /** Speed of b from a along dx,dz of length d: negative when they close. */
    static int closing(Vbody a, Vbody b, int dx, int dz, int d) {
        if (d == 0) return 0;
        return (int) ((lmul(b.m_velocity.m_x - a.m_velocity.m_x, dx) + lmul(b.m_velocity.m_z - a.m_velocity.m_z, dz)) / d);
    }
}
