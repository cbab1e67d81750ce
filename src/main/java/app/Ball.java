package app;

import v.Vector;
import v.Vsprite;

/** Stub until the physics is written. */
public class Ball extends Vsprite {

    static Object m_material;
    static Object m_pnormal;

    Vector m_velocity = new Vector();
    int m_speed;
    boolean m_collided;
    boolean m_bounced;

    void setVelocity(int x, int y, int z) {
        m_velocity.set(x, y, z);
    }

    boolean moved() {
        return false;
    }

    boolean sunk() {
        return false;
    }

    static int distanceSquaredToLine(int px, int pz, int x0, int z0, int x1, int z1) {
        return Integer.MAX_VALUE;
    }
}
