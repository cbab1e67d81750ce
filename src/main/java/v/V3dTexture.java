package v;

/** A texture; the stand-in drawing uses only its mean opacity. */
public class V3dTexture {

    /** What is under the texture keeps this much of its colour, 0..256. */
    int m_keep = 256;

    public void set(String name, int[] argb, int w, int h, boolean alpha) {
        long a = 0;
        for (int i = w * h; --i >= 0;) a += alpha ? argb[i] >>> 24 : 255;
        m_keep = 256 - (int) (a / (w * h));
    }
}
