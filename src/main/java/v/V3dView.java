package v;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.util.Arrays;
import java.util.IdentityHashMap;

/**
 * A 3D view: children with a 3D model are drawn into m_rgb and m_zbuf, shown under the 2D children.
 * This is a plain stand-in drawing: each model's triangles in one flat colour per material (a ball's in its
 * sprite's m_color), with a depth test; no lighting, specular or texture mapping (a textured material, the ball
 * shadow, only darkens what is under it). A static view (m_static, the table) is drawn into its own buffers once
 * per camera and copied under the moving models of the view whose m_optcop it is.
 * Camera: c = RX(m_pitch) RY(m_heading) (world - m_wx,m_wy,m_wz); screen x = sox0 + c.x D / c.z,
 * y = soy0 - c.y D / c.z; m_zbuf holds finvd(c.z), 0 where nothing was drawn.
 */
public class V3dView extends Viewport {

    static final int NEAR = 32768, GUARD = 8;

    public int m_heading;
    public int m_pitch;
    public Vector m_tv = new Vector();
    public Vmat m_mt = new Vmat();
    /** Focal length in pixels. */
    public int m_D;
    /** Fixed screen point of the line of sight. */
    public int m_sox0, m_soy0;
    public int[] m_rgb, m_zbuf;
    /** Drawn again only when its camera changes. */
    public boolean m_static;
    /** The static view copied under this view's moving models. */
    public V3dView m_optcop;
    /** Checksum of what the buffers show; 0 draws them again. */
    public int m_csum;
    /** Updates since the buffers were drawn. */
    public int m_upn;
    /** A model moved, came or went in the last frame. */
    public boolean m_changed;
    /** A moving model's centre was off the screen in the last frame. */
    public boolean m_offscreen;

    int m_horizon = 21626, m_pw, m_ph, m_keep;
    final Vmat m_cam = new Vmat();
    final Vector m_v = new Vector();
    IdentityHashMap<Vsprite, Integer> m_last = new IdentityHashMap<Vsprite, Integer>();
    BufferedImage m_img;
    int[] m_cx = new int[64], m_cy = new int[64], m_cz = new int[64];
    final int[][] m_q = new int[9][16];
    int m_bx0, m_by0, m_bx1, m_by1;
    long m_ez;

    /** The first size is taken at once, later ones (from the window) by screenResize. */
    @Override
    public synchronized void setWidthHeight(int w, int h) {
        if (m_width == 0) size(w, h);
        else { m_pw = w; m_ph = h; }
    }

    /** True once after the size changed; the buffers are then new. */
    public synchronized boolean screenResize() {
        int w = m_pw, h = m_ph;
        m_pw = 0;
        if (w == 0 || w == m_width && h == m_height) return false;
        size(w, h);
        return true;
    }

    void size(int w, int h) {
        m_width = w;
        m_height = h;
        m_rgb = new int[w * h];
        m_zbuf = new int[w * h];
        m_D = Math.min(w * 2, h * 15 / 4);
        m_sox0 = w >> 1 << 15;
        setHorizon(m_horizon);
        m_csum = 0;
    }

    /** Puts the line of sight at h (fixed) of the height down the screen; the copied view takes this size. */
    public void setHorizon(int h) {
        m_horizon = h;
        m_soy0 = m_height * h >> 15 << 15;
        V3dView t = m_optcop;
        if (t != null && (t.m_rgb == null || t.m_width != m_width || t.m_height != m_height)) t.size(m_width, m_height);
    }

    public void redraw() { redraw(0, 0, m_width, m_height); }

    /** Draws the rectangle again at the next render; this stand-in then draws the whole view. */
    public void redraw(int x, int y, int w, int h) {
        if (w > 0 && h > 0 && x < m_width && y < m_height && x + w > 0 && y + h > 0) m_csum = 0;
    }

    /** Copies v's picture and depths into this view. */
    public void viewCopy(V3dView v) {
        if (v.m_rgb == null || m_rgb == null || v.m_rgb.length != m_rgb.length) return;
        System.arraycopy(v.m_rgb, 0, m_rgb, 0, m_rgb.length);
        System.arraycopy(v.m_zbuf, 0, m_zbuf, 0, m_zbuf.length);
    }

    public Vsprite loadModel(String name) { return loadModel(name, new Vsprite()); }

    public Vsprite loadModel(String name, Vsprite s) {
        s.m_3dmodel = V3dModel.load(name);
        return s;
    }

    @Override
    public void destroy() {
        super.destroy();
        m_rgb = m_zbuf = null;
        m_img = null;
        m_last.clear();
    }

    @Override
    protected void drawChildren(Graphics2D g, int x, int y, int alpha) {
        if (frame()) g.drawImage(image(), x, y, null);
        for (Vsprite p = m_child; p != null; p = p.m_sibling) {
            if (p.m_3dmodel == null && p != m_optcop) p.draw(g, x, y, alpha);
        }
    }

    BufferedImage image() {
        if (m_img == null || ((DataBufferInt) m_img.getRaster().getDataBuffer()).getData() != m_rgb) {
            DirectColorModel cm = new DirectColorModel(24, 0xff0000, 0xff00, 0xff);
            m_img = new BufferedImage(cm, Raster.createPackedRaster(new DataBufferInt(m_rgb, m_rgb.length), m_width, m_height, m_width, cm.getMasks(), null), false, null);
        }
        return m_img;
    }

    /** Brings m_rgb and m_zbuf up to date; false when there is nothing 3D to show. */
    boolean frame() {
        V3dView t = m_optcop;
        boolean st = t != null && t.m_parent == this;
        camera();
        int cs = csum();
        if (st) cs = cs * 31 + t.statik(this);
        IdentityHashMap<Vsprite, Integer> last = m_last, now = new IdentityHashMap<Vsprite, Integer>();
        m_changed = m_offscreen = false;
        for (Vsprite p = m_child; p != null; p = p.m_sibling) {
            if (p.m_3dmodel == null || p == t) continue;
            int h = hash(p);
            Integer o = last.get(p);
            now.put(p, h);
            cs = cs * 31 + h;
            if (o == null || o != h) {
                m_changed = true;
                if (o != null && offscreen(p)) m_offscreen = true;
            }
        }
        m_changed |= now.size() != last.size();
        m_last = now;
        if (!st && now.isEmpty()) return false;
        if (cs == m_csum && !(st && t.m_upn == 0)) {
            m_upn++;
            return true;
        }
        if (st) {
            viewCopy(t);
            t.m_upn++;
        }
        else clear();
        for (Vsprite p = m_child; p != null; p = p.m_sibling) if (p.m_3dmodel != null && p != t) model(p, 0, 0, 0);
        m_csum = cs;
        m_upn = 0;
        return true;
    }

    /** A static view takes v's camera and is drawn again if that changed; returns its checksum. */
    int statik(V3dView v) {
        if (m_rgb == null || m_width != v.m_width || m_height != v.m_height) size(v.m_width, v.m_height);
        m_heading = v.m_heading;
        m_pitch = v.m_pitch;
        m_wx = v.m_wx;
        m_wy = v.m_wy;
        m_wz = v.m_wz;
        m_D = v.m_D;
        m_sox0 = v.m_sox0;
        m_soy0 = v.m_soy0;
        int cs = csum();
        if (cs != m_csum || !m_static) {
            camera();
            clear();
            for (Vsprite p = m_child; p != null; p = p.m_sibling) model(p, 0, 0, 0);
            m_csum = cs;
            m_upn = 0;
        }
        return m_csum;
    }

    int csum() {
        return Arrays.hashCode(new int[] { m_heading, m_pitch, m_wx, m_wy, m_wz, m_D, m_sox0, m_soy0, m_width, m_height, m_color }) | 1;
    }

    static int hash(Vsprite p) {
        return Arrays.hashCode(new int[] { System.identityHashCode(p), p.m_wx, p.m_wy, p.m_wz, p.m_color, p.m_00, p.m_01, p.m_02,
            p.m_10, p.m_11, p.m_12, p.m_20, p.m_21, p.m_22, p.m_tx, p.m_ty, p.m_tz });
    }

    void camera() {
        m_cam.identity();
        m_cam.rotateY(m_heading);
        m_cam.rotateX(m_pitch);
    }

    void clear() {
        Arrays.fill(m_rgb, m_color & 0xffffff);
        Arrays.fill(m_zbuf, 0);
    }

    boolean offscreen(Vsprite p) {
        Vector v = m_v;
        v.set(p.m_wx - m_wx, p.m_wy - m_wy, p.m_wz - m_wz);
        m_cam.rotate(v);
        if (v.m_z < NEAR) return true;
        long x = (m_sox0 >> 15) + (long) v.m_x * m_D / v.m_z, y = (m_soy0 >> 15) - (long) v.m_y * m_D / v.m_z;
        return x < 0 || x >= m_width || y < 0 || y >= m_height;
    }

    /** Draws p's model and its children's at p's world point plus bx, by, bz. */
    void model(Vsprite p, int bx, int by, int bz) {
        bx += p.m_wx;
        by += p.m_wy;
        bz += p.m_wz;
        if (p.m_3dmodel != null) mesh(p, p.m_3dmodel, bx - m_wx, by - m_wy, bz - m_wz);
        for (Vsprite c = p.m_child; c != null; c = c.m_sibling) model(c, bx, by, bz);
    }

    void mesh(Vsprite p, V3dModel m, int ox, int oy, int oz) {
        final int n = m.m_nv;
        if (m_cx.length < n) { m_cx = new int[n]; m_cy = new int[n]; m_cz = new int[n]; }
        Vector v = m_v;
        v.set(p.m_tx + ox, p.m_ty + oy, p.m_tz + oz);
        m_cam.rotate(v);
        m_bx0 = m_by0 = Integer.MAX_VALUE;
        m_bx1 = m_by1 = Integer.MIN_VALUE;
        if (v.m_z > NEAR - 2 * m.m_extentRadius) {
            for (int i = 0; i < n; i++) {
                v.set(m.m_v[3 * i], m.m_v[3 * i + 1], m.m_v[3 * i + 2]);
                p.transform(v);
                v.add(ox, oy, oz);
                m_cam.rotate(v);
                m_cx[i] = v.m_x;
                m_cy[i] = v.m_y;
                m_cz[i] = v.m_z;
            }
            int[] f = m.m_f;
            for (int i = 0; i < 4 * m.m_nf; i += 4) {
                V3dMaterial mt = V3dModel.m_mats.get(f[i + 3]);
                if (mt.m_texture != null) m_keep = mt.m_texture.m_keep;
                poly(f[i], f[i + 1], f[i + 2], mt.m_texture != null ? -1 : (mt.m_color < 0 ? p.m_color : mt.m_color) & 0xffffff);
            }
        }
        boolean none = m_bx1 < m_bx0;
        p.m_sx0 = none ? 0 : m_bx0;
        p.m_sy0 = none ? 0 : m_by0;
        p.m_sx1 = none ? 0 : m_bx1 + 1;
        p.m_sy1 = none ? 0 : m_by1 + 1;
    }

    /** Clips the triangle to the screen, projects it and fills it in colour col, -1 to darken. */
    void poly(int a, int b, int c, int col) {
        int[][] q = m_q;
        q[0][0] = m_cx[a]; q[1][0] = m_cy[a]; q[2][0] = m_cz[a];
        q[0][1] = m_cx[b]; q[1][1] = m_cy[b]; q[2][1] = m_cz[b];
        q[0][2] = m_cx[c]; q[1][2] = m_cy[c]; q[2][2] = m_cz[c];
        int n = 3;
        for (int k = 0; k < 5 && n > 0; k++) n = clip(k, n);
        final int x0 = m_sox0 >> 15 << 8, y0 = m_soy0 >> 15 << 8;
        for (int i = 0; i < n; i++) {
            int z = q[2][i];
            q[6][i] = x0 + (int) (((long) q[0][i] * m_D << 8) / z);
            q[7][i] = y0 - (int) (((long) q[1][i] * m_D << 8) / z);
            q[8][i] = finvd(z);
            m_bx0 = Math.min(m_bx0, q[6][i] >> 8);
            m_bx1 = Math.max(m_bx1, q[6][i] >> 8);
            m_by0 = Math.min(m_by0, q[7][i] >> 8);
            m_by1 = Math.max(m_by1, q[7][i] >> 8);
        }
        for (int i = 2; i < n; i++) tri(0, i - 1, i, col);
    }

    /** Keeps the part of polygon q[0..2] on the inner side of plane k: near, left, right, top, bottom. */
    int clip(int k, int n) {
        int[][] q = m_q;
        int m = 0;
        long dj = 0, di = plane(k, q[0][n - 1], q[1][n - 1], q[2][n - 1]);
        for (int j = 0, i = n - 1; j < n; i = j++, di = dj) {
            dj = plane(k, q[0][j], q[1][j], q[2][j]);
            if (di >= 0 != dj >= 0) {
                // From the inner end, so that triangles sharing the edge get the same point
                int a = di >= 0 ? i : j, b = i + j - a;
                long t = ((di >= 0 ? di : dj) << 15) / Math.abs(di - dj);
                for (int c = 0; c < 3; c++) q[c + 3][m] = q[c][a] + (int) ((q[c][b] - (long) q[c][a]) * t >> 15);
                m++;
            }
            if (dj >= 0) {
                for (int c = 0; c < 3; c++) q[c + 3][m] = q[c][j];
                m++;
            }
        }
        for (int c = 0; c < 3; c++) { int[] s = q[c]; q[c] = q[c + 3]; q[c + 3] = s; }
        return m;
    }

    long plane(int k, int x, int y, int z) {
        long dx = (long) x * m_D, dy = (long) y * m_D;
        int sx = m_sox0 >> 15, sy = m_soy0 >> 15;
        switch (k) {
        case 0: return z - NEAR;
        case 1: return dx + (long) z * (sx + GUARD);
        case 2: return (long) z * (m_width - sx + GUARD) - dx;
        case 3: return (long) z * (sy + GUARD) - dy;
        default: return dy + (long) z * (m_height - sy + GUARD);
        }
    }

    /** Fills the projected triangle i, j, k of q[6..8] (x, y in 1/256 pixels, inverse depth), sampled at whole pixels. */
    void tri(int i, int j, int k, int col) {
        int[] Y = m_q[7];
        int t;
        if (Y[i] > Y[j]) { t = i; i = j; j = t; }
        if (Y[j] > Y[k]) { t = j; j = k; k = t; }
        if (Y[i] > Y[j]) { t = i; i = j; j = t; }
        int y1 = Math.min(m_height, Y[k] + 255 >> 8);
        for (int y = Math.max(0, Y[i] + 255 >> 8); y < y1; y++) {
            int s = y << 8, xa = edge(i, k, s), xb;
            long za = m_ez;
            xb = s < Y[j] ? edge(i, j, s) : edge(j, k, s);
            if (xa < xb) span(y, xa, xb, za, m_ez, col);
            else span(y, xb, xa, m_ez, za, col);
        }
    }

    /** x on edge a, b at row s; its inverse depth (times 65536) in m_ez. */
    int edge(int a, int b, int s) {
        int[] X = m_q[6], Y = m_q[7], Z = m_q[8];
        int dy = Y[b] - Y[a];
        long t = dy == 0 ? 0 : ((long) (s - Y[a]) << 16) / dy;
        m_ez = ((long) Z[a] << 16) + (Z[b] - (long) Z[a]) * t;
        return X[a] + (int) ((X[b] - (long) X[a]) * t >> 16);
    }

    void span(int y, int xa, int xb, long za, long zb, int col) {
        int x = Math.max(0, xa + 255 >> 8), x1 = Math.min(m_width, xb + 255 >> 8);
        if (x >= x1) return;
        long dz = ((zb - za) << 8) / (xb - xa), z = za + dz * ((x << 8) - xa) / 256;
        int[] rgb = m_rgb, zbuf = m_zbuf;
        final int keep = m_keep;
        for (int o = y * m_width + x, e = o + x1 - x; o < e; o++, z += dz) {
            int zi = (int) (z >> 16);
            if (col != -1) {
                if (zi > zbuf[o]) { zbuf[o] = zi; rgb[o] = col; }
            }
            else if (zi + (zi >> 10) > zbuf[o]) {
                int c = rgb[o];
                rgb[o] = (c & 0xff00ff) * keep >> 8 & 0xff00ff | (c & 0xff00) * keep >> 8 & 0xff00;
            }
        }
    }
}
