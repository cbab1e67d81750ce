package v;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;

/** A node of the sprite tree: a picture, a fill colour or a 3D model, with children in z order. */
public class Vsprite extends Vmat {

    /** Padding of a box of text lines. */
    public static int m_inset = 4;

    public Vsprite m_parent;
    public Vsprite m_child;
    public Vsprite m_sibling;
    public int m_id;
    public int m_libi = -1;
    public int m_color;
    public int m_alpha = 32768;
    public int m_width;
    public int m_height;
    /** Fixed position on the parent. */
    public int m_sx;
    public int m_sy;
    /** Screen rectangle in pixels after a render. */
    public int m_sx0, m_sx1, m_sy0, m_sy1;
    /** Picture hot spot. */
    public int m_xcenter;
    public int m_ycenter;
    /** World position and depth. */
    public int m_wx, m_wy, m_wz;
    public int m_sz;
    public V3dModel m_3dmodel;

    int m_z;
    int m_scale = 32768;
    Vilib m_vlib;
    Vpicture m_pic;

    public Vsprite() {
    }

    public Vsprite(Vsprite parent, Vilib lib, int i, int x, int y) {
        setImage(lib, i);
        setXyi(x, y);
        parent.add(this);
    }

    /** Adds s among the children by its z: lower z is nearer, drawn later. */
    public void add(Vsprite s) {
        if (s.m_parent != null) s.off();
        s.m_parent = this;
        Vsprite p = m_child, prev = null;
        while (p != null && p.m_z >= s.m_z) { prev = p; p = p.m_sibling; }
        s.m_sibling = p;
        if (prev == null) m_child = s; else prev.m_sibling = s;
    }

    /** Adds s in front of all children. */
    public void addTail(Vsprite s) {
        if (s.m_parent != null) s.off();
        s.m_parent = this;
        s.m_sibling = null;
        if (m_child == null) { m_child = s; return; }
        Vsprite p = m_child;
        while (p.m_sibling != null) p = p.m_sibling;
        p.m_sibling = s;
    }

    public void remove(Vsprite s) {
        if (s.m_parent == this) s.off();
    }

    public void off() {
        Vsprite parent = m_parent;
        if (parent == null) return;
        m_parent = null;
        if (parent.m_child == this) { parent.m_child = m_sibling; m_sibling = null; return; }
        for (Vsprite p = parent.m_child; p != null; p = p.m_sibling) {
            if (p.m_sibling == this) { p.m_sibling = m_sibling; break; }
        }
        m_sibling = null;
    }

    public boolean isLinked() { return m_parent != null; }

    public void removeAll() {
        Vsprite p = m_child;
        m_child = null;
        while (p != null) {
            Vsprite n = p.m_sibling;
            p.m_parent = null;
            p.m_sibling = null;
            p = n;
        }
    }

    public void removeAllStar() {
        for (Vsprite p = m_child; p != null; p = p.m_sibling) p.removeAllStar();
        removeAll();
    }

    public void setImage(Vilib lib, int i) {
        m_vlib = lib;
        m_libi = i;
        m_pic = lib.loadPicture(i);
        m_width = m_pic.m_width;
        m_height = m_pic.m_height;
        m_xcenter = m_pic.m_xcenter;
        m_ycenter = m_pic.m_ycenter;
    }

    public void setImage(int i) { setImage(m_vlib, i); }

    public void setScale(int s) { m_scale = s; }

    public int getScale() { return m_scale; }

    public void setXy(int x, int y) { m_sx = x; m_sy = y; }

    public void setXyi(int x, int y) { m_sx = x << 15; m_sy = y << 15; }

    public void setZ(int z) {
        m_z = z;
        Vsprite p = m_parent;
        if (p != null) { off(); p.add(this); }
    }

    public void setColor(int argb) { m_color = argb; }

    public void setAlpha(int a) { m_alpha = a; }

    public int getAlpha() { return m_alpha; }

    public void setWidthHeight(int w, int h) { m_width = w; m_height = h; }

    public int getWidth() { return m_width; }

    public int getHeight() { return m_height; }

    public int getX() { return m_sx; }

    public int getId() { return m_id; }

    public void setWxyz(int x, int y, int z) { m_wx = x; m_wy = y; m_wz = z; }

    public int getWx() { return m_wx; }

    public int getWz() { return m_wz; }

    /** True when x,y is within slop pixels of where the sprite was last drawn. */
    public boolean pick(int x, int y, int slop) {
        return m_sx1 > m_sx0 && x >= m_sx0 - slop && x < m_sx1 + slop && y >= m_sy0 - slop && y < m_sy1 + slop;
    }

    /** Appends a centred line of text to this box. */
    public void addCenterBs(String s) { line(s, true); }

    /** Appends a line of text to this box, from its left. */
    public void addBs(String s) { line(s, false); }

    /** Appends a centred line with an input field of n characters after the label. */
    public Vtext addCenterBottom(String label, int n) {
        Vtext t = line(label, true);
        t.setFieldWidth(n);
        t.setField(new StringBuffer());
        t.setXyi(m_width - t.getWidth() >> 1, t.m_sy >> 15);
        return t;
    }

    Vtext line(String s, boolean center) {
        Vtext t = new Vtext(s);
        int w = t.getWidth() + 2 * m_inset;
        if (m_height < m_inset) m_height = m_inset;
        if (w > m_width) {
            for (Vsprite p = m_child; p != null; p = p.m_sibling) {
                if (p instanceof Vtext && ((Vtext) p).m_center) p.m_sx += (w - m_width) << 14;
            }
            m_width = w;
        }
        if (s.indexOf('\t') >= 0) t.m_width = m_width - 2 * m_inset;
        t.m_center = center;
        t.setXyi(center ? m_width - t.getWidth() >> 1 : m_inset, m_height);
        m_height += t.getHeight();
        addTail(t);
        return t;
    }

    /** Draws this sprite and its children with the parent's origin at x,y (pixels). */
    protected void draw(Graphics2D g, int x, int y, int alpha) {
        alpha = fmul(alpha, m_alpha);
        if (alpha <= 0) return;
        x += (m_sx >> 15) - fmul(m_xcenter, m_scale);
        y += (m_sy >> 15) - fmul(m_ycenter, m_scale);
        final int w = fmul(m_width, m_scale), h = fmul(m_height, m_scale);
        m_sx0 = x; m_sy0 = y; m_sx1 = x + w; m_sy1 = y + h;
        Composite c = g.getComposite();
        if (alpha < 32768) g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha / 32768f));
        paint(g, x, y, w, h);
        g.setComposite(c);
        drawChildren(g, x, y, alpha);
    }

    protected void drawChildren(Graphics2D g, int x, int y, int alpha) {
        for (Vsprite p = m_child; p != null; p = p.m_sibling) p.draw(g, x, y, alpha);
    }

    /** Draws what the sprite itself shows, in the rectangle x,y,w,h. */
    public void paint(Graphics2D g, int x, int y, int w, int h) {
        fill(g, x, y, w, h);
        if (m_pic != null) g.drawImage(m_pic.image(), x, y, w, h, null);
    }

    /** Fills the rectangle with the sprite's colour, if it has one. */
    void fill(Graphics2D g, int x, int y, int w, int h) {
        if (m_color != 0) {
            g.setColor(new Color(m_color, true));
            g.fillRect(x, y, w, h);
        }
    }
}
