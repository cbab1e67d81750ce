package v;

/** Stub until the physics is written. */
public class Vphysics {

    public boolean m_noAngularUpdate;

    public void add(Vsprite body) {
    }

    public void step(int ms) {
    }
}
