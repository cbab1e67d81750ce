package app;

import v.V3dMaterial;
import v.Vbody;
import v.Vector;

/** A snooker ball: the table's cushions and pockets are its edges. */
public class Ball extends Vbody {

    /** Pocket points (x, corner z), capture radius, corner and middle mouths along the cushions, cushion bounce. */
    static final int HX = 1179648, HZ = 2310144, CATCH = 81920, CORNER = 98304, MIDDLE = 73728, BOUNCE = 21954;

    static V3dMaterial m_material;
    /** Cushion normals, into the table. */
    static Vector[] m_pnormal;
    boolean m_sunk;

    /** True once when the ball fell in a pocket. */
    boolean sunk() {
        boolean s = m_sunk && !isLinked();
        m_sunk = false;
        return s;
    }

    @Override
    protected void edges() {
        int ax = Math.abs(m_wx), az = Math.abs(m_wz), px = ax - HX, pz = Math.min(az, Math.abs(az - HZ));
        if (lmul(px, px) + lmul(pz, pz) < lmul(CATCH, CATCH)) { sink(); return; }
        if (m_pnormal == null) m_pnormal = new Vector[] { normal(-1, 0), normal(1, 0), normal(0, -1), normal(0, 1) };
        for (Vector n : m_pnormal) {
            boolean side = n.m_x != 0;
            int over = -fmul(m_wx, n.m_x) - fmul(m_wz, n.m_z) - (side ? Pool.PX : Pool.PZ);
            if (over <= 0) continue;
            if (side ? az < MIDDLE || az > Pool.PZ - CORNER : ax > Pool.PX - CORNER) {
                if (over > Pool.BALLRAD) { sink(); return; }
                continue;
            }
            int vn = fmul(m_velocity.m_x, n.m_x) + fmul(m_velocity.m_z, n.m_z), e = 32768 + BOUNCE;
            m_wx += fmul(fmul(over, e), n.m_x);
            m_wz += fmul(fmul(over, e), n.m_z);
            if (vn < 0) {
                m_velocity.mulAdd(n, -fmul(vn, e));
                m_speed = -vn;
                m_bounced = true;
            }
        }
    }

    static Vector normal(int x, int z) {
        Vector n = new Vector();
        n.set(x << 15, 0, z << 15);
        return n;
    }

    void sink() {
        m_sunk = true;
        m_velocity.zero();
        off();
    }

    /** Fixed squared distance from p to the segment x0,z0 - x1,z1. */
    static int distanceSquaredToLine(int px, int pz, int x0, int z0, int x1, int z1) {
        int dx = x1 - x0, dz = z1 - z0, t = 0;
        long dot = lmul(px - x0, dx) + lmul(pz - z0, dz), l2 = lmul(dx, dx) + lmul(dz, dz);
        if (dot >= l2) t = 32768;
        else if (dot > 0) t = (int) ((dot << 15) / l2);
        long ex = px - x0 - fmul(dx, t), ez = pz - z0 - fmul(dz, t);
        return (int) Math.min(ex * ex + ez * ez >> 15, Integer.MAX_VALUE);
    }
}
