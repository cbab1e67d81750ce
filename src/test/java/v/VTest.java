package v;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class VTest {

    @Test
    void fixedPointAndAngles() {
        assertEquals(16384, V.fmul(32768, 16384));
        assertEquals(65536, V.fdiv(32768, 16384));
        assertEquals(Integer.MAX_VALUE, V.fdiv(5, 0));
        assertEquals(32768, V.fsin(8192));
        assertEquals(-32768, V.fcos(16384));
        assertEquals(23170, V.fsin(4096), 2);
        assertEquals(8192, V.fatan2(100, 0));
        assertEquals(-4096, V.fatan2(-100, 100));
        assertEquals(4096, V.fasin(V.fsin(4096)), 8);
        assertEquals(65536, V.fsqrtl(131072));
        assertEquals(65536, V.fsqrtl(-131072));
        assertEquals(163840, V.fdist(98304, 131072));
        assertEquals(1000000, V.finvd(V.finvd(1000000)), 100);
        for (int i = 0; i < 100; i++) {
            int r = V.franRange(3, 8);
            assertTrue(r >= 3 && r <= 8);
        }
    }

    @Test
    void aMatrixTurnsAndTurnsBack() {
        Vmat m = new Vmat();
        m.rotateY(8192);
        Vector v = new Vector();
        v.set(0, 0, 32768);
        m.rotate(v);
        assertEquals(-32768, v.m_x);
        m.rotateX(1000);
        v.set(1000, 2000, 3000);
        m.rotate(v);
        m.rotateInverse(v, v);
        assertEquals(1000, v.m_x, 2);
        assertEquals(3000, v.m_z, 2);
    }

    static Vmenu menu() {
        Vmenu m = new Vmenu();
        m.add("New");
        m.add("Resume");
        m.add("Sound", 's');
        return m;
    }

    @Test
    void menuKeysAndIds() {
        Vmenu m = menu();
        assertEquals(0, m.selectedOrdinal());
        assertEquals('\u0003', m.key('\u0003', 0, 0));
        assertEquals(2, m.selectedOrdinal());
        m.key('\u0004', 0, 0);
        assertEquals('N', m.key('\n', 0, 0));
        assertEquals('R', m.key('R', 0, 0));
        assertEquals(1, m.selectedOrdinal());
        assertEquals('R', m.key('\u0005', 0, 0));
        assertEquals('s', m.key('s', 0, 0));
        assertEquals("Sound", m.getSelectedText().m_text);
        assertEquals('x', m.key('x', 0, 0));
    }

    @Test
    void aPointerPressChoosesTheItemUnderIt() {
        Vtext.setFontDefault(new Vfont());
        Vtext.getFontDefault().open(new Display("App"), "f16.bin");
        Vmenu m = menu();
        Vsprite root = new Vsprite();
        root.add(m);
        java.awt.Graphics2D g = new java.awt.image.BufferedImage(200, 200, 1).createGraphics();
        root.draw(g, 0, 0, 32768);
        Vsprite second = m.m_child.m_sibling;
        assertEquals('R', m.key('\u0005', second.m_sx0 + 1, second.m_sy0 + 1));
        assertEquals('\u0005', m.key('\u0005', 199, 199));
    }

    @Test
    void childrenKeepZOrder() {
        Vsprite p = new Vsprite(), a = new Vsprite(), b = new Vsprite(), c = new Vsprite();
        a.setZ(1);
        c.setZ(-2);
        p.add(c);
        p.add(b);
        p.add(a);
        assertSame(a, p.m_child);
        assertSame(b, a.m_sibling);
        assertSame(c, b.m_sibling);
        b.setZ(-3);
        assertSame(b, c.m_sibling);
        Vsprite d = new Vsprite();
        d.setZ(5);
        p.addTail(d);
        assertSame(d, b.m_sibling);
        c.off();
        assertSame(b, a.m_sibling);
        assertFalse(c.isLinked());
    }
}
