package v;

/** Stub until the 3D view is written. */
public class V3dModel {

    public int m_extentRadius;
    public boolean m_specular;

    public static void open(String libName, Vilib lib) {
    }

    public static void destroy() {
    }

    public static V3dMaterial lookupMaterial(String name) {
        return null;
    }

    public static V3dMaterial addMaterial(String name) {
        return new V3dMaterial();
    }

    public void scale(int s) {
    }
}
