/*
 * Loads a program's pictures on demand and caches each by its index, so repeated loadPicture calls
 * for one index read its file once. A load decodes the PNG with ImageIO, copies the pixels into a
 * Vpicture and reads the hot spot from the standard metadata tree. unload and destroy drop cached
 * entries, so the next request reads the file again.
 */
package v;

import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.NodeList;

/**
 * A program's picture library: picture i is the file name/i.png among the program's files; a PNG text
 * "hotspot" of "x,y" places its hot spot, else it is the top left.
 */
public class Vilib {

    final Display m_display;
    final String m_name;
    /**
     * Has 64 slots, so an index outside 0 to 63 throws before any file is opened.
     */
    Vpicture[] m_pics = new Vpicture[64];

    public Vilib(Display display, String name, int flags) {
        m_display = display;
        m_name = name;
    }

    public Vpicture loadPicture(int i) {
        if (m_pics[i] == null) {
            Vpicture p = new Vpicture();
            try (InputStream in = m_display.open(m_name + "/" + i + ".png");
                 ImageInputStream ii = ImageIO.createImageInputStream(in)) {
                // next() throws when no reader knows the stream; the catch below wraps that and
                // any read or parse failure in an IllegalStateException naming the picture.
                ImageReader r = ImageIO.getImageReaders(ii).next();
                r.setInput(ii);
                BufferedImage im = r.read(0);
                p.m_width = im.getWidth();
                p.m_height = im.getHeight();
                p.m_rgb = im.getRGB(0, 0, p.m_width, p.m_height, null, 0, p.m_width);
                NodeList t = ((IIOMetadataNode) r.getImageMetadata(0).getAsTree("javax_imageio_1.0"))
                        .getElementsByTagName("TextEntry");
                for (int k = 0; k < t.getLength(); k++) {
                    IIOMetadataNode e = (IIOMetadataNode) t.item(k);
                    // The loop goes on after a match, so with several hotspot entries the last one
                    // wins; a value without a comma fails at xy[1].
                    if (!e.getAttribute("keyword").equals("hotspot")) continue;
                    String[] xy = e.getAttribute("value").split(",");
                    p.m_xcenter = Integer.parseInt(xy[0]);
                    p.m_ycenter = Integer.parseInt(xy[1]);
                }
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
        // Replaces the array rather than clearing it, keeping the same number of slots.
        m_pics = new Vpicture[m_pics.length];
    }
}
