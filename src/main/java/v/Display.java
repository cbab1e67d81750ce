package v;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * The device a program runs on: its files, saved settings, clock and window. Its ad banner, store page
 * and PIN are stand-ins: ads() shows nothing, showUrl() prints the address, getPin() has none.
 * Start a game with: java -cp target/classes v.Display app.App [WIDTHxHEIGHT] [keypad] [tv]
 */
public class Display {

    final String m_dir;
    final long m_t0 = System.nanoTime();
    volatile boolean m_running = true;
    Canvas m_canvas;
    volatile BufferedImage m_shown;

    /** A device for the program whose files are in the folder of that name. */
    public Display(String dir) {
        m_dir = dir;
    }

    /** One of the program's own files, null when it has none of that name. */
    public InputStream open(String name) {
        if (name.startsWith("/")) name = name.substring(1);
        return Display.class.getResourceAsStream("/" + m_dir + "/" + name);
    }

    File prefs(String name) {
        return new File(System.getProperty("v.prefs", System.getProperty("user.home")), name);
    }

    /** Reads saved settings into bytes; false when none were saved. */
    public boolean prefsRead(String name, byte[] bytes) {
        try (InputStream in = new FileInputStream(prefs(name))) {
            in.readNBytes(bytes, 0, bytes.length);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    public void prefsWrite(String name, byte[] bytes) {
        try (FileOutputStream out = new FileOutputStream(prefs(name))) {
            out.write(bytes);
        }
        catch (Exception e) {
            System.err.println("prefs: " + e);
        }
    }

    /** Milliseconds since the device started. */
    public int time() {
        return (int) ((System.nanoTime() - m_t0) / 1000000);
    }

    public void exit() {
        m_running = false;
        if (m_canvas != null) System.exit(0);
    }

    /** Stand-in for the ad banner: no ads are shown. */
    public void ads(boolean show) {
    }

    /** Stand-in for the store: prints the page's address; nothing is bought. */
    public void showUrl(String url) {
        System.out.println("Store page: " + url);
    }

    /** Stand-in for the device's PIN: none here. */
    public String getPin() {
        return "";
    }

    void show(BufferedImage im) {
        m_shown = im;
        Canvas c = m_canvas;
        if (c == null) return;
        Graphics g = c.getGraphics();
        if (g == null) return;
        g.drawImage(im, 0, 0, null);
        g.dispose();
        Toolkit.getDefaultToolkit().sync();
    }

    static char key(KeyEvent e) {
        switch (e.getKeyCode()) {
        case KeyEvent.VK_LEFT: return '\u0001';
        case KeyEvent.VK_RIGHT: return '\u0002';
        case KeyEvent.VK_UP: return '\u0003';
        case KeyEvent.VK_DOWN: return '\u0004';
        case KeyEvent.VK_ESCAPE: return '\u0006';
        case KeyEvent.VK_END: return '\u0007';
        case KeyEvent.VK_BACK_SPACE: return '\b';
        case KeyEvent.VK_ENTER: return '\n';
        }
        char c = e.getKeyChar();
        return c >= ' ' && c < 127 ? c : 0;
    }

    /** Opens a window for the game class named first, then runs it until it ends. */
    public static void main(String[] args) throws Exception {
        int w = 800, h = 480;
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("keypad")) Vmenu.m_mouse = false;
            else if (args[i].equals("tv")) V.m_gtv = true;
            else if (args[i].indexOf('x') > 0) {
                w = Integer.parseInt(args[i].substring(0, args[i].indexOf('x')));
                h = Integer.parseInt(args[i].substring(args[i].indexOf('x') + 1));
            }
        }
        Class<?> game = Class.forName(args[0]);
        final Display d = new Display(game.getSimpleName());
        final Viewport view = (Viewport) game.getDeclaredConstructor().newInstance();
        view.m_display = d;
        view.setWidthHeight(w, h);

        final Frame f = new Frame(game.getSimpleName());
        Canvas c = new Canvas() {
            @Override
            public void paint(Graphics g) {
                if (d.m_shown != null) g.drawImage(d.m_shown, 0, 0, null);
            }
            @Override
            public void update(Graphics g) {
                paint(g);
            }
        };
        c.setPreferredSize(new Dimension(w, h));
        c.setFocusable(true);
        c.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                char k = key(e);
                if (k != 0) view.keyEvent(k, true);
            }
            @Override
            public void keyReleased(KeyEvent e) {
                char k = key(e);
                if (k != 0) view.keyEvent(k, false);
            }
        });
        MouseAdapter m = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) { view.pointerEvent(e.getX(), e.getY(), true, false); }
            @Override
            public void mouseReleased(MouseEvent e) { view.pointerEvent(e.getX(), e.getY(), false, false); }
            @Override
            public void mouseDragged(MouseEvent e) { view.pointerEvent(e.getX(), e.getY(), true, true); }
            @Override
            public void mouseWheelMoved(MouseWheelEvent e) { view.m_wheely += e.getWheelRotation(); }
        };
        c.addMouseListener(m);
        c.addMouseMotionListener(m);
        c.addMouseWheelListener(m);
        c.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                Canvas c = (Canvas) e.getComponent();
                if (c.getWidth() > 0 && c.getHeight() > 0) view.setWidthHeight(c.getWidth(), c.getHeight());
            }
        });
        f.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                d.m_running = false;
                f.dispose();
            }
        });
        f.add(c);
        f.pack();
        f.setResizable(true);
        f.setVisible(true);
        c.requestFocus();
        d.m_canvas = c;

        Thread t = new Thread(view, "game");
        t.start();
        while (t.isAlive() && d.m_running) t.join(250);
        t.join(2000);
        System.exit(0);
    }
}
