package v;

/** A sprite the physics moves on the x-z plane: velocity in fixed world units per second. */
public class Vbody extends Vsprite {

    public Vector m_velocity = new Vector();
    /** Impact speed of the last hit. */
    public int m_speed;
    /** Hit a body, hit an edge: set by the physics, cleared by the game. */
    public boolean m_collided, m_bounced;
    boolean m_moved;
    int m_x0, m_z0;

    public void setVelocity(int x, int y, int z) { m_velocity.set(x, 0, z); }

    /** True when the body moved in the last step. */
    public boolean moved() { return m_moved; }

    /** Called after each move of a moving body: the game keeps it within its edges. */
    protected void edges() {
    }
}
