package v;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

/**
 * The screen of a program: the root of its sprite tree, its frame loop, keys, pointer and sounds. The
 * sound device is a stand-in where the machine has no audio line: then sound() plays nothing.
 */
public class Viewport extends Vsprite implements Runnable {

    /** Room kept for an ad banner: none, since no ads are shown. */
    public static final int ADHEIGHT = 0;

    public Display m_display;
    public Vilib m_lib;
    /** Milliseconds the last frame took. */
    public int m_tlast;
    /** Where the pointer was pressed; 0 when no pointer event is pending. */
    public int m_mousex, m_mousey;
    /** Pointer movement while pressed, since last cleared. */
    public int m_dragx, m_dragy;
    /** Wheel steps. */
    public int m_wheelx, m_wheely;
    public boolean m_soundOff;
    /** Set to leave the program. */
    public boolean m_stop;

    final char[] m_keys = new char[64];
    int m_keyHead, m_keyTail;
    final boolean[] m_down = new boolean[128];
    int m_lastx, m_lasty;
    int m_tprev;
    BufferedImage m_image;
    final HashMap<String, Clip> m_clips = new HashMap<String, Clip>();
    boolean m_noAudio;
    String m_bkg;
    int m_bkgTime;

    @Override
    public void run() {
    }

    public boolean isRunning() {
        return !m_stop && m_display != null && m_display.m_running;
    }

    /** Draws the sprite tree and shows it. */
    public void render() {
        if (m_width <= 0 || m_height <= 0) return;
        BufferedImage im = m_image;
        if (im == null || im.getWidth() != m_width || im.getHeight() != m_height) {
            im = m_image = new BufferedImage(m_width, m_height, BufferedImage.TYPE_INT_RGB);
        }
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.black);
        g.fillRect(0, 0, m_width, m_height);
        draw(g, 0, 0, 32768);
        g.dispose();
        m_display.show(im);
    }

    /** Renders, then waits out the rest of a 16 ms frame. */
    public void renderWait() {
        render();
        int t = 16 - (m_display.time() - m_tprev);
        waitMs(t > 0 ? t : 0);
    }

    /** Waits ms milliseconds; m_tlast becomes the time since the last wait. */
    public void waitMs(int ms) {
        try {
            if (ms > 0) Thread.sleep(ms);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        int t = m_display.time();
        m_tlast = m_tprev == 0 ? 0 : t - m_tprev;
        m_tprev = t;
    }

    /** The next key pressed, 0 when none. */
    public synchronized char keyGet() {
        if (m_keyHead == m_keyTail) return 0;
        char c = m_keys[m_keyHead];
        m_keyHead = (m_keyHead + 1) % m_keys.length;
        return c;
    }

    /** True while the key is held. */
    public boolean keyDown(char c) { return c < m_down.length && m_down[c]; }

    /** True when key is c or c is held. */
    public boolean keyPress(char key, char c) { return key == c || keyDown(c); }

    /** A key from the device: queued when pressed, held until released. */
    public synchronized void keyEvent(char c, boolean down) {
        if (c < m_down.length) m_down[c] = down;
        if (!down) return;
        int t = (m_keyTail + 1) % m_keys.length;
        if (t == m_keyHead) return;
        m_keys[m_keyTail] = c;
        m_keyTail = t;
    }

    /** A pointer press (down), drag or release at x,y. */
    public void pointerEvent(int x, int y, boolean down, boolean drag) {
        if (drag) {
            m_dragx += x - m_lastx;
            m_dragy += y - m_lasty;
        }
        else if (down) {
            m_mousex = x > 0 ? x : 1;
            m_mousey = y > 0 ? y : 1;
            m_dragx = m_dragy = 0;
        }
        m_lastx = x;
        m_lasty = y;
        if (!drag) keyEvent('\u0005', down);
    }

    /** Centres s on the screen and adds it. */
    public void addCenter(Vsprite s) {
        s.setXyi((m_width - fmul(s.getWidth(), s.m_scale) >> 1) + fmul(s.m_xcenter, s.m_scale),
                (m_height - fmul(s.getHeight(), s.m_scale) >> 1) + fmul(s.m_ycenter, s.m_scale));
        add(s);
    }

    public void sound(String name) {
        if (m_soundOff || m_noAudio) return;
        Clip c = m_clips.get(name);
        try {
            if (c == null) {
                c = AudioSystem.getClip();
                c.open(AudioSystem.getAudioInputStream(new BufferedInputStream(m_display.open(name + ".wav"))));
                m_clips.put(name, c);
            }
            c.stop();
            c.setFramePosition(0);
            c.start();
        }
        catch (Exception | LinkageError e) {
            m_noAudio = true;
        }
    }

    /** Plays a sound unless the same one started less than ms ago. */
    public void soundBkg(String name, int ms) {
        int t = m_display.time();
        if (name.equals(m_bkg) && t - m_bkgTime < ms) return;
        m_bkg = name;
        m_bkgTime = t;
        sound(name);
    }

    public void error(String msg) {
        System.err.println("error: " + msg);
    }

    /** Reads len bytes unless the stream ends first; returns the count read. */
    public int readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
        int n = 0;
        while (n < len) {
            int r = in.read(buf, off + n, len - n);
            if (r < 0) break;
            n += r;
        }
        return n;
    }

    public void destroy() {
        removeAll();
        for (Clip c : m_clips.values()) c.close();
        m_clips.clear();
        m_image = null;
    }
}
