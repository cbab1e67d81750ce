package v;

import java.util.Random;

/** Fixed point (1.0 is 32768), angles (a full turn is 32768) and random numbers. */
public class V {

    /** True on a TV platform. */
    public static boolean m_gtv;

    /** Sine of a quarter turn, 8193 entries. */
    public static int[] m_fsin;
    /** Arc sine of 0..1 in 1024 steps. */
    public static int[] m_finv;

    static final Random m_random = new Random();

    public static int fmul(int a, int b) { return (int) ((long) a * b >> 15); }

    /** a/b, saturated when b is 0. */
    public static int fdiv(int a, int b) {
        if (b == 0) return a == 0 ? 0 : a > 0 ? Integer.MAX_VALUE : -Integer.MAX_VALUE;
        return (int) (((long) a << 15) / b);
    }

    public static long lmul(int a, int b) { return (long) a * b; }

    static void tables() {
        int[] t = new int[8193];
        for (int i = 0; i <= 8192; i++) t[i] = (int) Math.round(Math.sin(i * Math.PI / 16384) * 32768);
        int[] s = new int[1025];
        for (int i = 0; i <= 1024; i++) s[i] = (int) Math.round(Math.asin(i / 1024.0) * 16384 / Math.PI);
        m_finv = s;
        m_fsin = t;
    }

    public static int fsin(int a) {
        if (m_fsin == null) tables();
        a &= 0x7FFF;
        if (a < 8192) return m_fsin[a];
        if (a < 16384) return m_fsin[16384 - a];
        if (a < 24576) return -m_fsin[a - 16384];
        return -m_fsin[32768 - a];
    }

    public static int fcos(int a) { return fsin(a + 8192); }

    /** Angle whose sine is the fixed value s. */
    public static int fasin(int s) {
        if (m_finv == null) tables();
        int n = s < 0 ? -s : s;
        if (n > 32768) n = 32768;
        int i = n >> 5;
        int a = i < 1024 ? m_finv[i] + ((m_finv[i + 1] - m_finv[i]) * (n & 31) >> 5) : m_finv[1024];
        return s < 0 ? -a : a;
    }

    /** Angle a with fsin(a) ~ x/d and fcos(a) ~ z/d. */
    public static int fatan2(int x, int z) {
        return (int) Math.round(Math.atan2(x, z) * 16384 / Math.PI);
    }

    /** Fixed square root of a fixed value, of its magnitude when negative. */
    public static int fsqrtl(long a) {
        if (a < 0) a = -a;
        return (int) isqrt(a << 15);
    }

    static long isqrt(long a) {
        long r = (long) Math.sqrt((double) a);
        while (r * r > a) r--;
        while ((r + 1) * (r + 1) <= a) r++;
        return r;
    }

    public static int fdist(int x, int z) { return (int) isqrt(lmul(x, x) + lmul(z, z)); }

    /** Depth from the depth buffer's inverse depth, and back. */
    public static int finvd(int d) { return (int) ((1L << 45) / d); }

    public static int fran() { return m_random.nextInt(32768); }

    public static int franRange(int lo, int hi) { return lo + m_random.nextInt(hi - lo + 1); }
}
