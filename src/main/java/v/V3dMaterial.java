package v;

/** Stub until the 3D view is written. */
public class V3dMaterial {

    public V3dTexture m_texture;
    public int m_mati;
}
