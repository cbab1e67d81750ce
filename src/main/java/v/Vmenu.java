package v;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;

/** A list of items chosen by keys or the pointer; an item's id is its first character unless given. */
public class Vmenu extends Vsprite {

    /** The device has a pointer. */
    public static boolean m_mouse = true;
    /** Pictures of touch squares and icons. */
    public static Vilib m_lib;
    static int m_colorDefault;

    public Vsprite m_selected;
    /** Side of a touch square in pixels; 0 for a list. */
    public int m_square;

    public Vmenu() {
        m_color = m_colorDefault;
    }

    public static void setColorDefault(int argb) { m_colorDefault = argb; }

    public void add(String text) { add(text, text.charAt(0)); }

    public void add(String text, char id) { item(new Vtext(text), id); }

    public void addIcon(String text, int libi) {
        Vtext t = new Vtext(text);
        if (m_lib != null) t.setImage(m_lib, libi);
        t.m_libi = libi;
        item(t, text.charAt(0));
    }

    /** Adds a square touch button showing picture libi. */
    public void addTouch(char id, int libi) {
        Vsprite s = new Vsprite();
        s.setImage(m_lib, libi);
        s.setScale(((m_square - 8) << 15) / s.m_width);
        s.setXyi(4 + fmul(s.m_xcenter, s.m_scale), 4 + fmul(s.m_ycenter, s.m_scale));
        Vsprite p = new Vsprite();
        p.m_id = id;
        p.setWidthHeight(m_square, m_square);
        p.add(s);
        addTail(p);
        if (m_selected == null) m_selected = p;
        resize(m_width + m_square, m_square);
    }

    void item(Vsprite t, char id) {
        t.m_id = id;
        int w = t.m_width + 2 * m_inset;
        if (w > m_width) m_width = w;
        if (m_height == 0) m_height = m_inset;
        t.setXyi(m_inset, m_height);
        m_height += t.m_height;
        addTail(t);
        for (Vsprite p = m_child; p != null; p = p.m_sibling) {
            if (p instanceof Vtext && ((Vtext) p).m_text.indexOf('\t') >= 0) p.m_width = m_width - 2 * m_inset;
        }
        if (m_selected == null) m_selected = t;
    }

    /** Lays the touch squares out in rows across w pixels. */
    public void resize(int w, int h) {
        int cols = w / m_square;
        if (cols < 1) cols = 1;
        int i = 0;
        for (Vsprite p = m_child; p != null; p = p.m_sibling, i++) p.setXyi(i % cols * m_square, i / cols * m_square);
        m_width = (i < cols ? i : cols) * m_square;
        m_height = (i + cols - 1) / cols * m_square;
    }

    public void select(char id) {
        for (Vsprite p = m_child; p != null; p = p.m_sibling) {
            if (p.m_id == id) m_selected = p;
        }
    }

    public void selectOrdinal(int i) {
        Vsprite p = m_child;
        while (p != null && i-- > 0) p = p.m_sibling;
        if (p != null) m_selected = p;
    }

    public int selectedOrdinal() {
        int i = 0;
        for (Vsprite p = m_child; p != null; p = p.m_sibling, i++) {
            if (p == m_selected) return i;
        }
        return -1;
    }

    public Vsprite getSelected() { return m_selected; }

    /** The selected item's text, also when the item was rebuilt around it. */
    public Vtext getSelectedText() {
        Vsprite p = m_selected;
        if (p instanceof Vtext) return (Vtext) p;
        for (p = p.m_child; p != null; p = p.m_sibling) {
            if (p instanceof Vtext) return (Vtext) p;
        }
        return null;
    }

    /** Returns char not consumed by the menu, or the id of an item chosen. */
    public char key(char k, int mx, int my) {
        if (k == 0 || m_child == null) return k;
        if (k == '\u0005' && (mx != 0 || my != 0)) {
            Vsprite p = at(mx, my);
            if (p == null) return k;
            m_selected = p;
            return (char) p.m_id;
        }
        if (k == '\u0003' || k == '\u0004') {
            int n = 0;
            for (Vsprite p = m_child; p != null; p = p.m_sibling) n++;
            selectOrdinal((selectedOrdinal() + (k == '\u0003' ? n - 1 : 1)) % n);
            return k;
        }
        if (k == '\u0005' || k == '\n') return m_selected != null ? (char) m_selected.m_id : k;
        select(k);
        return k;
    }

    Vsprite at(int mx, int my) {
        for (Vsprite p = m_child; p != null; p = p.m_sibling) {
            if (p.pick(mx, my, 0) && (m_square == 0 || mx < m_sx1 && my < m_sy1)) return p;
        }
        return null;
    }

    /** Highlights the item under the pointer. */
    public void fade(int mx, int my) {
        if (mx == 0 && my == 0) return;
        Vsprite p = at(mx, my);
        if (p != null) m_selected = p;
    }

    public boolean pick(int mx, int my) { return pick(mx, my, 0); }

    @Override
    protected void drawChildren(Graphics2D g, int x, int y, int alpha) {
        Shape clip = g.getClip();
        if (m_square != 0) g.clipRect(x, y, m_sx1 - x, m_sy1 - y);
        super.drawChildren(g, x, y, alpha);
        Vsprite p = m_selected;
        if (p != null && p.m_parent == this && m_square == 0 && alpha > 16384) {
            g.setColor(new Color(0x40ffffff, true));
            g.fillRect(p.m_sx0, p.m_sy0, p.m_sx1 - p.m_sx0, p.m_sy1 - p.m_sy0);
        }
        g.setClip(clip);
    }
}
