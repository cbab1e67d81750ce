package v;

/** Stub until the 3D view is written. */
public class V3dView extends Viewport {

    public int m_heading;
    public int m_pitch;
    public Vector m_tv = new Vector();
    public Vmat m_mt = new Vmat();
    public int m_D;
    public int m_sox0, m_soy0;
    public int[] m_rgb, m_zbuf;
    public boolean m_static;
    public V3dView m_optcop;
    public int m_csum;
    public int m_upn;
    public boolean m_changed;
    public boolean m_offscreen;

    public void setHorizon(int h) {
    }

    public void viewCopy(V3dView v) {
    }

    public void redraw() {
    }

    public void redraw(int x, int y, int w, int h) {
    }

    public boolean screenResize() {
        return false;
    }

    public Vsprite loadModel(String name) {
        return loadModel(name, new Vsprite());
    }

    public Vsprite loadModel(String name, Vsprite s) {
        s.m_3dmodel = new V3dModel();
        return s;
    }
}
