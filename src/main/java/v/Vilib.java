package v;

import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.imageio.ImageIO;

/** A program's picture library: picture i is the file name/i.png among the program's files. */
public class Vilib {

    final Display m_display;
    final String m_name;
    Vpicture[] m_pics = new Vpicture[64];

    public Vilib(Display display, String name, int flags) {
        m_display = display;
        m_name = name;
    }

    public Vpicture loadPicture(int i) {
        if (m_pics[i] == null) {
            Vpicture p = new Vpicture();
            try (InputStream in = m_display.open(m_name + "/" + i + ".png")) {
                BufferedImage im = ImageIO.read(in);
                p.m_width = im.getWidth();
                p.m_height = im.getHeight();
                p.m_rgb = im.getRGB(0, 0, p.m_width, p.m_height, null, 0, p.m_width);
            }
            catch (Exception e) {
                throw new IllegalStateException("picture " + i + " of " + m_name, e);
            }
            m_pics[i] = p;
        }
        return m_pics[i];
    }

    public void unload(int first, int last) {
        for (int i = first; i <= last; i++) m_pics[i] = null;
    }

    public void destroy() {
        m_pics = new Vpicture[m_pics.length];
    }
}
