package v;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.image.BufferedImage;
import java.io.InputStream;

/** A system font at the pixel size that its file's name gives (f16.bin is 16), of the family the file names. */
public class Vfont {

    Font m_font;
    FontMetrics m_fm;

    /** Returns false when the file is missing; the font is then the plain sans serif. */
    public boolean open(Display display, String name) {
        String family = Font.SANS_SERIF;
        boolean found = false;
        try (InputStream in = display.open(name)) {
            family = new String(in.readAllBytes(), "UTF-8").trim();
            found = true;
        }
        catch (Exception e) {
        }
        m_font = new Font(family, Font.PLAIN, Integer.parseInt(name.replaceAll("[^0-9]", "")));
        m_fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(m_font);
        return found;
    }

    public int getHeight() { return m_fm.getHeight(); }

    int ascent() { return m_fm.getAscent(); }

    public int charWidth(char c) { return c == '\t' ? 2 * m_fm.charWidth(' ') : m_fm.charWidth(c); }

    public int stringWidth(String s) {
        int w = m_fm.stringWidth(s.replace("\t", ""));
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) == '\t') w += charWidth('\t');
        return w;
    }
}
