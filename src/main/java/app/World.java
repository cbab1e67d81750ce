package app;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.util.Arrays;
import java.util.Comparator;

import v.Viewport;
import v.Vsprite;

/**
 * App's 2.5D world: its picture is the backdrop, its children are pictures drawn at the screen point of
 * their world position, sized by their scale (world units per pixel) and their depth.
 */
public class World extends Vsprite {

    /** Screen point, fixed, of the camera's line of sight. */
    int m_xorigin;
    int m_yorigin;
    /** Focal length in pixels of the backdrop, 30 fraction bits. */
    long m_D;
    int m_pitchSin;
    int m_pitchCos = 32768;

    /** Scales the backdrop to cover the viewport and centres the view on it. */
    void layout(Viewport vp) {
        int s = (vp.getWidth() << 15) / m_width;
        int sh = (vp.getHeight() << 15) / m_height;
        if (sh > s) s = sh;
        setScale(s);
        setXyi(vp.getWidth() - fmul(m_width, s) >> 1, vp.getHeight() - fmul(m_height, s) >> 1);
        m_xorigin = vp.getWidth() << 14;
        m_yorigin = vp.getHeight() << 14;
    }

    /** Field of view: the tangent of half its angle, over a backdrop this many pixels wide. */
    void setFovDiv2Tan(int tan, int width) {
        m_D = ((long) (width >> 1) << 45) / tan;
    }

    /** Turns the camera down by this angle. */
    void setTilt(int a) {
        m_pitchSin = fsin(-a);
        m_pitchCos = fcos(a);
    }

    @Override
    protected void drawChildren(Graphics2D g, int x, int y, int alpha) {
        int n = 0;
        for (Vsprite p = m_child; p != null; p = p.m_sibling) n++;
        Vsprite[] a = new Vsprite[n];
        n = 0;
        for (Vsprite p = m_child; p != null; p = p.m_sibling) {
            a[n++] = p;
            int ry = p.m_wy - m_wy, rz = p.m_wz - m_wz;
            p.m_sz = fmul(ry, m_pitchSin) + fmul(rz, m_pitchCos) >> 1;
        }
        //The widest picture is the ground; the rest far to near
        Arrays.sort(a, Comparator.comparingLong((Vsprite p) -> -(long) p.getWidth() * p.getScale()));
        Arrays.sort(a, 1, n, Comparator.comparingInt((Vsprite p) -> -p.m_sz));
        final int k = fmul(getScale(), (int) (m_D >> 15));
        Composite c = g.getComposite();
        for (Vsprite p : a) {
            long d = (long) p.m_sz << 1;
            if (d <= 0) continue;
            int ry = p.m_wy - m_wy, rz = p.m_wz - m_wz;
            int up = fmul(ry, m_pitchCos) - fmul(rz, m_pitchSin);
            int sx = m_xorigin + (int) (lmul(p.m_wx - m_wx, k) / d);
            int sy = m_yorigin - (int) (lmul(up, k) / d);
            int s = (int) (lmul(p.getScale(), k) / d);
            int w = fmul(p.getWidth(), s), h = fmul(p.getHeight(), s);
            int a0 = fmul(alpha, p.getAlpha());
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, a0 / 32768f));
            p.m_sx0 = (sx >> 15) - (w >> 1);
            p.m_sy0 = (sy >> 15) - (h >> 1);
            p.m_sx1 = p.m_sx0 + w;
            p.m_sy1 = p.m_sy0 + h;
            p.paint(g, p.m_sx0, p.m_sy0, w, h);
        }
        g.setComposite(c);
    }
}
