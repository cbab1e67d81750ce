package v;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A mesh of triangles, read from the text file p3d/name.txt of the program: lines "m name rrggbb" (a material,
 * * for the sprite's colour), "v x y z" (a vertex in world units), "f a b c ..." (a fan of triangles with the
 * material, 0-based vertices), "b x0 y0 z0 x1 y1 z1" (a box without its bottom); # starts a comment.
 */
public class V3dModel extends V {

    static final ArrayList<V3dMaterial> m_mats = new ArrayList<V3dMaterial>();
    static final int[] BOX = { 2, 3, 7, 6, 0, 2, 6, 4, 1, 5, 7, 3, 0, 1, 3, 2, 4, 6, 7, 5 };
    static Display m_display;
    static String m_dir;

    public int m_extentRadius;
    /** Shiny: no specular is drawn by this stand-in. */
    public boolean m_specular;
    /** x, y, z of each vertex; a, b, c, material of each triangle. */
    int[] m_v = new int[24], m_f = new int[32];
    int m_nv, m_nf;

    /** Models are read from the folder libName among the program's files. */
    public static void open(String libName, Vilib lib) {
        m_dir = libName;
        m_display = lib.m_display;
    }

    public static void destroy() {
        m_mats.clear();
        m_display = null;
    }

    public static V3dMaterial lookupMaterial(String name) {
        for (V3dMaterial m : m_mats) if (m.m_name.equals(name)) return m;
        return null;
    }

    public static V3dMaterial addMaterial(String name) {
        V3dMaterial m = new V3dMaterial();
        m.m_name = name;
        m.m_mati = m_mats.size();
        m_mats.add(m);
        return m;
    }

    public void scale(int s) {
        for (int i = 3 * m_nv; --i >= 0;) m_v[i] = fmul(m_v[i], s);
        m_extentRadius = fmul(m_extentRadius, s);
    }

    void vertex(int x, int y, int z) {
        if (3 * m_nv + 3 > m_v.length) m_v = Arrays.copyOf(m_v, m_v.length * 2);
        m_v[3 * m_nv] = x;
        m_v[3 * m_nv + 1] = y;
        m_v[3 * m_nv++ + 2] = z;
        m_extentRadius = Math.max(m_extentRadius, Vector.magnitudeApprox(x, y, z));
    }

    void face(int a, int b, int c, int mat) {
        if (4 * m_nf + 4 > m_f.length) m_f = Arrays.copyOf(m_f, m_f.length * 2);
        m_f[4 * m_nf] = a;
        m_f[4 * m_nf + 1] = b;
        m_f[4 * m_nf + 2] = c;
        m_f[4 * m_nf++ + 3] = mat;
    }

    static int fix(String s) { return (int) Math.round(Double.parseDouble(s) * 32768); }

    static V3dModel load(String name) {
        V3dModel m = new V3dModel();
        int mat = 0;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(m_display.open(m_dir + "/" + name + ".txt"), "UTF-8"))) {
            for (String l; (l = r.readLine()) != null;) {
                String[] t = l.trim().split("\\s+");
                switch (t[0]) {
                case "m":
                    V3dMaterial k = lookupMaterial(t[1]);
                    if (k == null) k = addMaterial(t[1]);
                    k.m_color = t[2].equals("*") ? -1 : Integer.parseInt(t[2], 16);
                    mat = k.m_mati;
                    break;
                case "v":
                    m.vertex(fix(t[1]), fix(t[2]), fix(t[3]));
                    break;
                case "f":
                    for (int i = 3; i < t.length; i++) m.face(Integer.parseInt(t[1]), Integer.parseInt(t[i - 1]), Integer.parseInt(t[i]), mat);
                    break;
                case "b":
                    int b = m.m_nv;
                    for (int i = 0; i < 8; i++) m.vertex(fix(t[1 + (i & 1) * 3]), fix(t[2 + (i & 2) * 3 / 2]), fix(t[3 + (i & 4) * 3 / 4]));
                    for (int i = 0; i < 20; i += 4) {
                        m.face(b + BOX[i], b + BOX[i + 1], b + BOX[i + 2], mat);
                        m.face(b + BOX[i], b + BOX[i + 2], b + BOX[i + 3], mat);
                    }
                    break;
                default:
                    break;
                }
            }
        }
        catch (Exception e) {
            throw new IllegalStateException("model " + name, e);
        }
        return m;
    }
}
