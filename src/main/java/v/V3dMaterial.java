package v;

/** A material of the 3D models: a flat colour, or a texture (drawn as a translucent darkening). */
public class V3dMaterial {

    public V3dTexture m_texture;
    public int m_mati;
    String m_name;
    /** RGB; -1 for the colour of the sprite drawn. */
    int m_color;
}
