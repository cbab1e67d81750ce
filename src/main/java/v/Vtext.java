/*
 * A sprite that draws either one line of text or a block of word-wrapped lines read from a file. A
 * line is a label followed by a number or an editable field, optionally led by an image. Each
 * setter stores its value and calls size(), which recomputes width and height from the font, but
 * size() stops changing them once file lines exist. paint() fills the background and then draws
 * either the lines or the single line, splitting a line that holds tabs into equal columns.
 */
package v;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.InputStream;
import java.util.ArrayList;

/** A line of text: a label, then a number or an editable field; or a word-wrapped text file. */
public class Vtext extends Vsprite {

    static Vfont m_fontDefault;
    static int m_textColorDefault = 0xffffffff;

    String m_text = "";
    int m_number;
    boolean m_hasNumber;
    int m_fieldWidth;
    StringBuffer m_field;
    ArrayList<String> m_lines;
    boolean m_center;
    /**
     * Copied from the default when the object is built, so setFontDefault must run before
     * construction; with a null font, size() and paint() skip the text.
     */
    Vfont m_font = m_fontDefault;
    int m_textColor = m_textColorDefault;

    public Vtext() {
        size();
    }

    public Vtext(String label) {
        m_text = label;
        size();
    }

    public static void setFontDefault(Vfont f) { m_fontDefault = f; }

    public static Vfont getFontDefault() { return m_fontDefault; }

    public static void setTextColorDefault(int argb) { m_textColorDefault = argb; }

    public void setText(String s) { m_text = s; size(); }

    public void setNumber(int n) { m_number = n; m_hasNumber = true; size(); }

    public int getNumber() { return m_number; }

    public void increment() { setNumber(m_number + 1); }

    public void decrement() { setNumber(m_number - 1); }

    /** Room for this many digits after the label. */
    public void setFieldWidth(int digits) { m_fieldWidth = digits; size(); }

    /** An editable field after the label, in place of a number; null clears both. */
    public void setField(StringBuffer sb) { m_field = sb; m_hasNumber = false; size(); }

    /** Reads a text file, word-wrapped to the width; a height of 0 grows with the text. */
    public void setFile(Display display, String name) {
        m_lines = new ArrayList<String>();
        try (InputStream in = display.open(name)) {
            String text = new String(in.readAllBytes(), "UTF-8");
            // Wraps to the current width less both insets, so the width must be set before this
            // call.
            int w = m_width - 2 * m_inset;
            for (String para : text.split("\r?\n")) wrap(para, w);
        }
        catch (Exception e) {
            // On any failure the file name becomes a line, so the sprite still shows something.
            m_lines.add(name);
        }
        // Example: 10 lines of a 16-pixel font with an inset of 4 give a height of 168.
        if (m_height == 0) m_height = m_lines.size() * m_font.getHeight() + 2 * m_inset;
    }

    void wrap(String s, int w) {
        int i0 = 0, sp = -1;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == ' ') {
                // Each space and the end of the string are break points; once the text since i0
                // outgrows w, it is cut at the previous space. Example: if "aa bb" fits but "aa bb
                // cc" does not, the end emits "aa bb" and then "cc". A single word wider than w
                // stays whole because sp > i0 fails.
                if (m_font.stringWidth(s.substring(i0, i)) > w && sp > i0) {
                    m_lines.add(s.substring(i0, sp));
                    i0 = sp + 1;
                }
                sp = i;
            }
        }
        m_lines.add(s.substring(i0));
    }

    String shown() {
        String s = m_text;
        // A field takes precedence over a number when both are set.
        if (m_field != null) s += m_field;
        else if (m_hasNumber) s += m_number;
        return s;
    }

    void size() {
        // Returning early keeps the box sized by setFile once lines are loaded.
        if (m_lines != null || m_font == null) return;
        int w = m_font.stringWidth(m_text);
        if (m_field != null || m_hasNumber || m_fieldWidth != 0) {
            int n = m_field != null ? m_field.length() : String.valueOf(m_number).length();
            // Example: number 7 with a field width of 3 reserves three '0' widths, not one.
            if (n < m_fieldWidth) n = m_fieldWidth;
            w += n * m_font.charWidth('0');
        }
        if (m_pic != null) w += m_pic.m_width + 4;
        m_width = w;
        m_height = m_font.getHeight();
        if (m_pic != null && m_pic.m_height > m_height) m_height = m_pic.m_height;
    }

    @Override
    public void setImage(Vilib lib, int i) {
        super.setImage(lib, i);
        m_xcenter = m_ycenter = 0;
        size();
    }

    @Override
    public void paint(Graphics2D g, int x, int y, int w, int h) {
        fill(g, x, y, w, h);
        if (m_font == null) return;
        g.setFont(m_font.m_font);
        // The true flag keeps the alpha byte of the ARGB value.
        g.setColor(new Color(m_textColor, true));
        final int a = m_font.ascent();
        if (m_lines != null) {
            int yl = y + m_inset + a;
            for (String s : m_lines) {
                g.drawString(s, x + m_inset, yl);
                yl += m_font.getHeight();
            }
            return;
        }
        if (m_pic != null) {
            g.drawImage(m_pic.image(), x, y + (h - m_pic.m_height) / 2, null);
            x += m_pic.m_width + 4;
        }
        String s = shown();
        if (s.indexOf('\t') < 0) {
            g.drawString(s, x, y + a);
            return;
        }
        String[] col = s.split("\t");
        // Example: with w of 300 and three columns, they start at x, x+100 and x+200.
        for (int i = 0; i < col.length; i++) g.drawString(col[i], x + w * i / col.length, y + a);
    }
}
