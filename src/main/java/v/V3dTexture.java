package v;

/** Stub until the 3D view is written. */
public class V3dTexture {

    public void set(String name, int[] argb, int w, int h, boolean alpha) {
    }
}
