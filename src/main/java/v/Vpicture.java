/*
 * Holds one decoded picture's ARGB pixels and hot spot; image() builds a BufferedImage from them
 * on first use and hands back that same one afterwards.
 */
package v;

import java.awt.image.BufferedImage;

/** A picture of a library: its ARGB pixels. */
public class Vpicture {

    public int[] m_rgb;
    public int m_width;
    public int m_height;
    int m_xcenter, m_ycenter;
    BufferedImage m_image;

    BufferedImage image() {
        if (m_image == null) {
            m_image = new BufferedImage(m_width, m_height, BufferedImage.TYPE_INT_ARGB);
            m_image.setRGB(0, 0, m_width, m_height, m_rgb, 0, m_width);
        }
        return m_image;
    }
}
