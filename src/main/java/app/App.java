package app;

import java.io.InputStream;

import v.V;
import v.Vector;
import v.Vfont;
import v.Viewport;
import v.Vilib;
import v.Vmenu;
import v.Vsprite;
import v.Vtext;

public class App extends Viewport {

    static final boolean TITLESCREEN = true;

    static final int TOPN = 5;

    static final int PREFS_FLAGS = 0;
    static final int PREFS_SCORE = 2;
    static final int PREFS_TOP = 4;
    static final int PREFS_N = PREFS_TOP + 4 * TOPN;

    static final int ANGLIMIT = 910;
    static final int ANGLIMIT2 = 1456;
    static final int DRAG = 1;
    static final int GONGOFF = 8;
    static final int GROUNDY = -20447;
    static final int KEYACC = 25 * 4096;
    static final int LOFTMAX = 1820;
    static final int LOFTMIN = 910;
    static final int NETY = 1073178;
    static final int NETZ = 0;
    static final int PADRAD = 163840;
    static final int PADY = 1281359;
    static final int PADZ0 = 2155216;
    final static int PADZCOLL = 96 * 1024;
    static final int PADLIMX = 1405091;
    static final int PADLIMZ = 2548432;
    static final int PADXMOVELIM = 96 * 4096;
    static final int SCOREDELTA = 1;
    static final int SCOREWIN = 3;

    static final int STATE_BAD = 0;
    static final int STATE_BOUNCED = 1;
    static final int STATE_HIT = 2;
    static final int STATE_PROMPT = 3;
    static final int STATE_SERVE = 4;
    static final int STATE_SERVED = 5;

    static final int COLORBG = 0xe0404080;

    byte[] m_prefs;

    Vsprite m_bsh;
    Vsprite m_cym0;
    Vsprite m_cym1;
    Vfont m_fchinese;
    Vfont m_font;

    int m_goalx;
    int m_keydown;
    int m_level;
    int m_score0;
    int m_score1;
    int m_shake;
    int m_timer;
    int m_state;
    boolean m_big;
    boolean m_mouseUsed;
    boolean m_player;

    int m_dx;
    int m_dz;

    int m_width2;
    int m_height2;

    Vtext m_score0p;
    Vtext m_score1p;
    Vsprite m_ball;
    Vector m_v;
    Vector m_ballVel;
    Vsprite m_pad1;
    Vsprite m_pad2;
    World m_world;

    byte[] m_cookie;
    int m_cookien;

    void about() {
        Vsprite p = new Vsprite();
        p.setZ(-2);
        p.setColor(COLORBG);
        if (m_width <= 240) {
            Vtext.setFontDefault(m_font);
        }
        else {
            Vtext.setFontDefault(m_fchinese);
            p.m_width = 300;
        }
        p.addCenterBs("");
        p.addCenterBs("Zen Table Tennis 2.0.6 ");
        p.addCenterBs("Lite");
        p.addCenterBs("3 point games");
        p.addCenterBs("Limited fortunes");
        p.addCenterBs("Buy full version");
        p.addCenterBs("for more");
        p.addCenterBs("Copyright 2017");
        p.addCenterBs("Example Studio");
        p.addCenterBs("All rights reserved");
        p.addCenterBs("");
        addCenter(p);

        fadeIn(p);
        waitKey();
        fadeOut(p);

        p.off();
        p.removeAll();
    }

    boolean ballGrounded() {
        Vector v = m_v;
        v.set(m_ballVel);
        v.negate();
        m_ballVel.mulAdd(v, 1024 * 64 / 10);
        int r = m_ballVel.m_z;
        if (r < 0) r = -r;
        return r < 128;
    }

    /** Advances the ball for this frame and applies the rally rules. */
    void ballMove() {
        int dt = m_tlast;
        if (dt > 166) dt = 166;
        m_timer -= dt;
        if (m_state == STATE_BAD && m_timer <= 0) {
            if (m_score0 >= SCOREWIN || m_score1 >= SCOREWIN) {
                final int delta = m_score0 - m_score1;
                if (delta <= -SCOREDELTA || delta >= SCOREDELTA) {
                    gameOver(delta > 0);
                }
            }
            serve();
        }

        Vsprite s = m_ball;
        int wx = s.m_wx;
        int wy = s.m_wy;
        int wz = s.m_wz;

        //If the ball is in the serve state do nothing unless hit
        if (m_state == STATE_SERVE && !hit(wx, wy, wz)) return;

        //Scale the time step by the level's speed
        dt <<= 5;
        int spd = m_level == 0 ? 24576 : 32768;
        dt = fmul(spd, dt);

        Vector v = m_v;
        Vector vel = m_ballVel;
        while (dt > 0) {
            int s0 = dt;
            if (s0 > 256) s0 = 256;
            dt -= s0;

            //Gravity
            int gs = fmul(s0, -12954957);
            vel.m_y += gs;

            //Quadratic drag
            v.set(vel);
            v.negate();
            int speed = v.magnitudeApprox() >> 15;
            v.multiply(speed * speed * DRAG);
            vel.mulAdd(v, s0);

            //Bounce height: table surface or floor
            boolean table = overTable(wx, wy, wz);
            int r0;
            if (table) {
                r0 = 874210;
            }
            else {
                r0 = 31156;
            }

            wx += fmul(s0, vel.m_x);
            wy += fmul(s0, vel.m_y);
            final int wz1 = fmul(s0, vel.m_z);
            final int wz0 = wz;
            wz += wz1;

            int ht = wy - r0;
            if (ht <= 0) {
                switch (m_state) {
                case STATE_BOUNCED:
                    score(wz >= 0);
                    break;
                case STATE_HIT:
                    if (!table)
                        score(!m_player);
                    else
                    if ((wz < 0) != m_player)
                        m_state = STATE_BOUNCED;
                    else
                        score(!m_player);
                    break;
                case STATE_SERVED:
                    m_state = STATE_HIT;
                    break;
                }

                if (r0 < 822607) {
                    if (ballGrounded()) {
                        m_timer = 0;
                        return;
                    }
                } else {
                    sound("bounce");
                }

                wy = r0 - ht;
                if (vel.m_y >= gs * 2 && vel.m_y <= 0) {
                    wy = r0;
                    vel.m_y = 0;
                }
                vel.m_y = -fmul(32768 * 88 / 100, vel.m_y);
            }
            if (hit(wx, wy, wz)) {
                wz = wz0;
            }

            //Ball crosses the net plane at net height
            if ((wz0 < 0) != (wz < 0) && wy >= 822607 && wy < NETY) {
                wz = wz0;
                if (m_state != STATE_BAD)
                    score(wz >= 0);
                vel.m_z = -fmul(32768 * 80 / 100, vel.m_z);
            }

            if (wz > 5505024 && vel.m_z > 0) {
                vel.m_z = -vel.m_z;
            }
        }
        s.setWxyz(wx, wy, wz);
    }

    void help() {
        m_dragy = 0;
        Vtext pt = new Vtext();
        pt.setColor(COLORBG);
        int w = 360;
        if (w > m_width) w = m_width - 24;
        pt.setWidthHeight(w, 0);
        pt.setFile(m_display, "help.txt");
        w += 12;
        pt.setWidthHeight(w, pt.getHeight());
        addCenter(pt);

        int xs = (pt.getX() >> 15) + w - 12;
        Vsprite close = new Vsprite();
        close.setImage(m_lib, 4);
        close.setXyi(xs, 6);
        add(close);

        Vsprite up = new Vsprite();
        up.setImage(m_lib, 2);
        up.setXyi(xs, 64);
        Vsprite down = new Vsprite();
        down.setImage(m_lib, 3);
        down.setXyi(xs, m_height - 10);

        int x = (m_width - w) << 14;
        int y = 0;
        pt.setXy(x, y);
        int fh0 = Vtext.getFontDefault().getHeight();
        int fh = ((m_height >> 1) / fh0 - 1) * fh0 << 15;
        while (isRunning() && !screenResize()) {
            if (y < 0)
                { if (!up.isLinked()) add(up); }
            else
                { up.off(); }

            final int h = (y >> 15) + pt.getHeight();
            if (h > m_height)
                { if (!down.isLinked()) add(down); }
            else
                { down.off(); }

            render();
            waitMs(16);
            char key = keyGet();
            if (m_mousex != 0) {
                if (key == '\u0005') {
                    boolean t = m_mousex > xs - 24 && m_mousex < xs + 32;
                    if (t && up.isLinked() && m_mousey >= up.m_sy0 && m_mousey < up.m_sy1 + 24)
                        key = '\u0003';
                    else
                    if (t && down.isLinked() && m_mousey >= down.m_sy0 - 24 && m_mousey < down.m_sy1 + 24)
                        key = '\u0004';
                    else
                    if (!t || m_mousey < close.m_sy0 - 6 || m_mousey >= close.m_sy1 + 24)
                        key = 0;
                }
                m_mousex = 0;
                if (key != 0) m_dragy = 0;
            }
            if (key == '2' || key == '\u0003') {
                if (y < 0) {
                    y += fh;
                    if (y > 0) y = 0;
                }
                pt.setXy(x, y);
            }
            else
            if (key == '8' || key == '\u0004') {
                if (h > m_height) y -= fh;
                pt.setXy(x, y);
            }
            else
            if (m_dragy != 0) {
                y += m_dragy << 15;
                final int lim = (m_height - pt.getHeight()) << 15;
                if (y > 0) y = 0;
                else
                if (y < lim) y = lim;
                pt.setXy(x, y);
                m_dragx = m_dragy = 0;
            }
            else
            if (key != 0)
                break;
        }

        remove(pt);
        close.off();
        up.off();
        down.off();
    }

    void greet() {
        if (V.m_gtv) {

        Vsprite p = new Vsprite();
        p.setZ(-2);
        p.setColor(COLORBG);
        if (m_width <= 240) {
            Vtext.setFontDefault(m_font);
        }
        else {
            Vtext.setFontDefault(m_fchinese);
            p.m_width = 320;
        }
        p.addCenterBs("");
        p.addCenterBs("Greetings, honorable opponent ");
        p.addCenterBs("");

        addCenter(p);

        sound("gong");
        fadeIn(p);
        waitKey();
        fadeOut(p);

        p.off();
        p.removeAll();
        }
    }

    void fadeIn(Vsprite p) {
        final int ALPHKEY = 32768;
        int alph = ALPHKEY / 16;
        waitMs(0);
        while (alph < ALPHKEY && isRunning()) {
            p.setAlpha(alph);
            render();
            waitMs(16);
            int dt = m_tlast;
            alph += dt << 6;
        }
        p.setAlpha(ALPHKEY);
    }

    void fadeOut(Vsprite p) {
        final int ALPHKEY = 32768;
        int alph = p.getAlpha() - ALPHKEY / 16;
        waitMs(0);
        while (alph > 0 && isRunning()) {
            p.setAlpha(alph);
            render();
            waitMs(16);
            alph -= m_tlast << 6;
        }
        p.setAlpha(0);
        render();
    }

    void gameOver(boolean win) {
        topInsert();
        m_score0 = 0;
        m_score1 = 0;
        prefSave();
        Vsprite box = new Vsprite();
        box.setColor(COLORBG);
        int w = 230;
        if (w > m_width - 10) w = m_width - 10;
        box.setWidthHeight(w, 4);
        Vfont f = m_fchinese;
        Vtext.setFontDefault(f);
        box.addCenterBs("");
        if (win)
            box.addCenterBs("Winning fortune:");
        else
            box.addCenterBs("Losing fortune:");
        box.m_height += 8;
        if (m_cookie == null) {
            try {
                InputStream in = m_display.open("/cookies.txt");
                m_cookien = 15745;
                m_cookie = new byte[m_cookien];
                readFully(in, m_cookie, 0, m_cookien);
                in.close();
            }
            catch (Throwable t) {
                m_cookie = null;
                return;
            }
        }

        //Pick a random fortune: skip to the start of the next line
        byte[] cook = m_cookie;
        int n = m_cookien - 80;
        int i0 = franRange(0, n);
        i0 = i0 & ~2047;
        while (cook[i0++] != '\n') ;
        int w0 = 0;
        int j0 = i0;
        int j = i0;
        int w1 = 0;
        int i = i0;
        //Word-wrap the line to the box width
        for (; i < m_cookien; i++) {
            char ch = (char) cook[i];
            if (ch == '\n') break;
            w0 += f.charWidth(ch);
            if (w0 >= w && j != i) {
                box.addCenterBs(new String(cook, j0, j - j0));
                j0 = j + 1;
                w0 -= w1;
            }
            if (ch == ' ') {
                j = i;
                w1 = w0;
            }
        }
        box.addCenterBs(new String(cook, j0, i - j0));
        box.addCenterBs("");
        addCenter(box);

        if (!win) sound("gong");
        fadeIn(box);
        waitKey();
        fadeOut(box);
        box.off();
        box.removeAllStar();

        sound("music5");
        m_display.ads(true);
        topShow();
        about();
        m_display.ads(false);
        gameReset();
    }

    void gameReset() {
        m_score0 = 0;
        m_score1 = 0;
        scoreRedraw();
        serve();
    }

    boolean hit(int bx, int by, int bz) {
        if (m_state == STATE_BAD || m_state == STATE_SERVED
              || m_state == STATE_HIT)
            return false;
        if (by < 429391) return false;

        Vsprite pad = bz < 0 ? m_pad1 : m_pad2;
        int z = pad.m_wz - bz;
        if (!(z >= -PADZCOLL && z <= PADZCOLL)) {
            if (z > 0 && z <= PADXMOVELIM && bz > 0) {
                pad.m_wz -= (m_tlast << 10);
                if (pad.m_wz < 1762000) pad.m_wz = 1762000;
            }
            return false;
        }

        int x = pad.m_wx - bx;
        if (!(x >= -PADRAD && x <= PADRAD)) return false;

        sound("hit");

        Vector vel = m_ballVel;
        int anghi = (425984 - (pad.m_wx >> 1)) / 360;
        int anglo = anghi - 2366;
        int ang;
        if (bz < 0) {
            int x0 = m_dx;
            if (m_mouseUsed) x0 >>= 4;
            if (x0 < anglo)
                ang = anglo;
            else
            if (x0 > anghi)
                ang = anghi;
            else
                ang = x0;
        }
        else {
            if (m_level == 0) {
                if (anglo < -ANGLIMIT) anglo = -ANGLIMIT;
                if (anghi > ANGLIMIT) anghi = ANGLIMIT;
            }
            else {
                if (anglo < -ANGLIMIT2) anglo = -ANGLIMIT2;
                if (anghi > ANGLIMIT2) anghi = ANGLIMIT2;
                m_goalx = franRange(-786432, 786432);
            }
            ang = franRange(anglo, anghi);
        }
        final int sin = fsin(ang);

        int du = bz >= 0 ? bz : -bz;
        int dv;
        if (m_state == STATE_SERVE)
            dv = du - 1321500;
        else
            dv = du + 881000;

        final int cos = fcos(ang);
        dv = fdiv(dv, cos);
        if (dv < 0) dv = -dv;

        int loft;
        if (m_state == STATE_SERVE)
            loft = -386;
        else
        if (bz < 0) {
            if (m_dz < 0) m_dz = 0;
            int l = m_dz >> 8;
            l = LOFTMAX - l;
            if (l < LOFTMIN) l = LOFTMIN;
            loft = l;
        }
        else
        {
            loft = franRange(LOFTMIN, LOFTMAX);
        }

        long t = (long) dv * -12954957;
        int vv = fsqrtl(t / fsin(loft * 2));
        vel.m_y = fmul(fsin(loft), vv);
        vv = fmul(fcos(loft), vv);

        vel.m_x = fmul(sin, vv);
        vv = fmul(cos, vv);
        if (vv < 0 && bz < 0 || vv > 0 && bz > 0) vv = -vv;

        vel.m_z = vv;

        m_player = bz < 0;

        switch (m_state) {
        case STATE_BOUNCED:
            m_state = STATE_HIT;
            break;
        case STATE_SERVE:
            m_state = STATE_SERVED;
            break;
        }
        return true;
    }

    void initOnce() {
        Vilib lib = new Vilib(m_display, "app", 0);
        m_lib = lib;

        Vsprite title = new Vsprite();
        title.setImage(lib, 0);
        if (TITLESCREEN) {
            int scale = (m_width << 15) / title.m_width;
            int sh = (m_height << 15) / title.m_height;
            if (sh < scale) scale = sh;
            if (scale < 32768) title.setScale(scale);
            addCenter(title);
            render();
            waitMs(0);
        }

        Vtext.setTextColorDefault(0xffffffff);
        m_fchinese = new Vfont();
        m_big = m_width >= 800 || m_height >= 800;
        if (m_big)
            m_fchinese.open(m_display, "f24.bin");
        else
            m_fchinese.open(m_display, "f18.bin");
        Vtext.setFontDefault(m_fchinese);
        m_font = new Vfont();
        if (m_width < 240)
            m_font.open(m_display, "f10.bin");
        else
            m_font.open(m_display, "f16.bin");
        m_v = new Vector();

        World world = new World();
        m_world = world;
        world.setImage(lib, 6);
        world.layout(this);

        world.setFovDiv2Tan(11466, 780);

        world.setTilt(1638);
        world.setWxyz(0, 3145728, -6291456);

        Vsprite s = new Vsprite();
        m_ball = s;
        s.setImage(m_lib, 7);
        s.setScale(103206 / s.getWidth()); s.setWxyz(0, 1805647, 0);
        world.add(s);
        m_ballVel = new Vector();

        s = new Vsprite();
        m_bsh = s;
        s.setImage(lib, 8);
        s.setScale(103206 / s.getWidth()); s.setWxyz(m_ball.getWx(), 822607, m_ball.getWz());
        world.add(s);

        s = new Vsprite();
        m_pad2 = s;
        s.setImage(lib, 11);
        int scale2 = 327680 / s.getWidth();
        s.setScale(scale2); s.setWxyz(0, PADY, PADZ0);
        world.add(s);

        s = new Vsprite();
        s.setImage(lib, 14);
        scale2 = 2154822 / s.getWidth();
        s.setScale(scale2);
        s.setWxyz(0, 822607, 0);
        world.add(s);

        s = new Vsprite();
        m_pad1 = s;
        s.setImage(lib, 11); scale2 = 327680 / s.getWidth();
        s.setScale(scale2);
        s.setWxyz(0, PADY, -PADZ0);
        s.setAlpha(16384);
        world.add(s);

        m_score0p = new Vtext();
        m_score0p.setFieldWidth(2); m_score0p.setXyi(4, 8);
        m_cym0 = new Vsprite();
        m_cym0.setImage(lib, 15); m_cym0.setXyi(8, 8);

        m_score1p = new Vtext();
        m_score1p.setFieldWidth(2);
        m_cym1 = new Vsprite();
        m_cym1.setImage(lib, 15);

        title.off();
        if (TITLESCREEN) { waitMs(500); }

        add(world);
        add(m_cym0);
        add(m_score0p);
        add(m_cym1);
        add(m_score1p);

        gameReset();
        prefLoad();
        m_mouseUsed = Vmenu.m_mouse;
    }

    void input() {
        int dt = m_tlast;
        if (dt > 120) dt = 120;
        dt <<= 10;
        int dx = 0;
        int dz = 0;

        int keyup = m_keydown + (dt >> 1);
        if (keyup > KEYACC) keyup = KEYACC;
        m_keydown = keyup;

        char key = keyGet();
        switch (key) {
        case '\u0005':
            if (m_mousey > 0 && m_mousey < 128 && (m_mousex > 0 && m_mousex < 128 || m_mousex > m_width - 128)) {
                menuMain();
                break;
            }
            // other clicks are handled like held keys
        case 0:

        if (keyDown('\u0001') || keyDown('4'))
            dx = -keyup;
        else
        if (keyDown('\u0002') || keyDown('6'))
            dx = keyup;

        if (keyDown('\u0003') || keyDown('2')
              || m_mousex == 0 && (keyDown('\u0005') || keyDown('5') || keyDown('\n'))) {
            dz = keyup;
        } else if (keyDown('\u0004') || keyDown('8')
                || m_pad1.m_wz > -PADZ0 && m_mousex == 0 && m_keydown == keyup) {
            dz = -keyup;
        }
        else
        if (dx == 0) {
            m_keydown = 0;
            int scale = m_world.getScale();
            if (m_mousex != 0) {
                //Project the mouse position onto the paddle plane
                m_mouseUsed = true;
                int xn = (m_mousex << 15) - m_world.m_xorigin;
                xn = (int) (lmul(xn, m_pad1.m_sz << 1) / fmul(scale, (int) (m_world.m_D >> 15)));
                dx = xn - m_pad1.m_wx;

                int zn = m_world.m_yorigin - (m_mousey << 15);
                zn = (int) (lmul(zn, m_pad1.m_sz << 1) / fmul(scale, (int) (m_world.m_D >> 15)));
                zn = fdiv(zn, -m_world.m_pitchSin);
                dz = zn - m_pad1.m_wz;
                if (dx > -8192 && dx < 8192) dx = 0;
                if (dz > -8192 && dz < 8192) dz = 0;
            }
        }
            break;

        case '\u0001':
        case '4':
            m_mouseUsed = false;
            m_mousex = 0;
            dx = -keyup;
            break;

        case '\u0002':
        case '6':
            m_mouseUsed = false;
            m_mousex = 0;
            dx = keyup;
            break;

        case '\u0003':
        case '2':
            m_mouseUsed = false;
            m_mousex = 0;
            dz = keyup;
            break;

        case '\u0004':
        case '8':
            m_mouseUsed = false;
            m_mousex = 0;
            dz = -keyup;
            break;

        case '\u0006':
        case '\u0007':
        case '0':
            menuMain();
            break;

        default:
            break;
        }

        if (m_wheelx != 0) {
            m_mouseUsed = false;
            dx = m_wheelx * 4 * 32768;
            m_wheelx = 0;
            m_keydown = keyup;
        }

        if (m_wheely != 0) {
            m_mouseUsed = false;
            dz = -m_wheely * 4 * 32768;
            m_wheely = 0;
            m_keydown = keyup;
        }

        int x = m_pad1.m_wx + dx;
        if (x < -PADLIMX) x = -PADLIMX; else if (x > PADLIMX) x = PADLIMX;
        int z = m_pad1.m_wz + dz;
        if (z < -PADLIMZ) z = -PADLIMZ; else if (z > -393216) z = -393216;
        paddlePic(m_pad1, x, z);

        if (m_dx <= 0 && dx > 0 || m_dx >= 0 && dx < 0)
            m_dx = dx;
        else
            m_dx = (m_dx * 3 + dx) >> 2;

        if (m_dz <= 0 && dz > 0 || m_dz >= 0 && dz < 0)
            m_dz = dz;
        else
            m_dz = (m_dz * 3 + dz) >> 2;
    }

    /** Set the text and center it within the parent's first child. */
    void mcenter(Vtext pt, String text) {
        pt.setText(text);
        Vsprite p = pt.m_parent;
        if (p == null || p.m_color != 0) return;
        p = p.m_child;
        if (p == null) return;
        int x = p.m_width - pt.m_width >> 1;
        pt.setXyi(x, pt.m_sy >> 15);
    }

    /** Rebuild the menu items on top of button images. */
    void mend(Vmenu m) {
        if (m_width < 240) { m.m_color = COLORBG; return; }

        Vsprite selected = m.getSelected();
        Vsprite p = m.m_child; m.m_child = null;
        int pic = m_big ? 16 : 1;
        int hx = m_height <= m_width ? m_height : m_width;
        int sz = (hx - ADHEIGHT) << 15;
        sz = sz / m.m_height;
        if (sz > 81920) sz = 81920;
        while (p != null) {
            Vsprite pp = new Vsprite();
            int pid = p.m_id;
            pp.m_id = pid;
            m.addTail(pp); if (p == selected) { selected = null; m.m_selected = pp; }
            Vsprite s = new Vsprite();

            {
                s.setImage(m_lib, pic);
                int w = s.m_width;
                m.m_width = s.m_width; pp.m_width = w;
                pp.m_height = s.m_height;
                int y = fmul(sz, p.m_sy);
                pp.setXy(0, y);
                m.m_height = (y >> 15) + s.m_height;
                {
                    Vsprite child = p.m_sibling;
                    int i = p.m_libi;
                    int y2 = 0;
                    if (i != -1) {
                        int alpha = p.m_alpha;
                        p.off();
                        int id = p.m_id;
                        p = new Vsprite();
                        p.m_id = id;
                        p.setImage(m_lib, i);
                        p.m_alpha = alpha;
                    }
                    else if (m_big) y2 = 2;
                    p.setXyi(w - p.m_width >> 1, ((s.m_height - p.m_height + 1) >> 1) + y2);
                    s.setZ(1); pp.add(s);
                    p.m_parent = null; // added to pp.
                    pp.add(p);
                    p = child;
                }
            }
        }
    }

    char menuKey(Vmenu m) {
        char key = keyGet();
        if (key == '\u0005' && m_mousex > 0 && m_mousex < 100 && m_mousey > 0 && m_mousey < 100) {
            m_mousex = m_mousey = 0;
            key = '\u0006';
        } else {
            key = m.key(key, m_mousex, m_mousey);
            if (m_mousex != 0 || m_mousey != 0) {
                m_mousex = m_mousey = 0;
                if (key > ' ') {
                    render(); sound("bounce"); m_mouseUsed = true;
                }
            }
        }
        return key;
    }

    boolean menuMain() {
        boolean ret = false;
        Vmenu m = new Vmenu();
        Vtext.setFontDefault(m_fchinese);
        m.add("New Game");
        m.select('N');
        if (m_score0 != 0 || m_score1 != 0 || m_state != STATE_SERVE) {
            m.add("Resume");
            m.select('R');
        }
        if (m_height > 240) {
            m.add("Upgrade");
        }
        if (m_soundOff)
            m.add("Sound: Off");
        else
            m.add("Sound: On");
        if (m_level == 0)
            m.add("Level: Easy");
        else
            m.add("Level: Hard");
        m.add("Help");
        m.add("About");
        m.add("Exit");

        mend(m);
        addCenter(m);
        fadeIn(m);
        m_display.ads(true);

        while (isRunning()) {
            if (screenResize()) {
                m.off(); m.removeAllStar();
                ret = menuMain();
                return ret;
            }
            char key = menuKey(m);
            switch (key) {
            case 'N':
                fadeOut(m); m.off(); m.removeAllStar();
                gameReset();
                sound("music5");
                m_display.ads(false);
                return true;
            case 'R':
            case '\u0006':
            case '0':
                fadeOut(m); m.off(); m.removeAllStar();
                m_display.ads(false);
                return ret;
            case 'A':
                fadeOut(m); m.off();
                about();
                addCenter(m);
                fadeIn(m);
                break;
            case 'H':
                m_display.ads(false);
                fadeOut(m); m.off();
                render();
                help();
                addCenter(m);
                fadeIn(m);
                m_display.ads(true);
                break;
            case 'U':
                m_display.showUrl("http://www.amazon.com/gp/mas/dl/android?p=com.example.zentabletennis");
                break;
            case 'S':
                m_soundOff = !m_soundOff;
            case 's':
                {
                    m.select('S');
                    Vtext p = m.getSelectedText();
                    if (m_soundOff) mcenter(p, "Sound: Off"); else mcenter(p, "Sound: On");
                    prefSave();
                }
                break;
            case 'L':
                {
                    Vtext p = m.getSelectedText();
                    if (m_level == 0) {
                        m_level = 1;
                        mcenter(p, "Level: Hard");
                    }
                    else {
                        m_level = 0;
                        mcenter(p, "Level: Easy");
                    }
                    prefSave();
                }
                break;
            case '\u0007':
            case 'E':
                m_display.exit();
                break;
            }
            renderWait();
        }
        m.off(); m.removeAllStar();
        m_display.ads(false);
        return ret;
    }

    boolean overTable(Vsprite p) {
        return overTable(p.m_wx, p.m_wy, p.m_wz);
    }

    boolean overTable(int x, int y, int z) {
        return y >= 822607 && x >= -1077411 && x <= 1077411 && z >= -1762000 && z <= 1762000;
    }

    void paddlePic(Vsprite p, int x, int z) {
        p.m_wx = x;
        p.m_wz = z;
        int n;
        if (x < -786432)
            n = 9;
        else
        if (x < -262144)
            n = 10;
        else
        if (x < 262144)
            n = 11;
        else
        if (x < 786432)
            n = 12;
        else
            n = 13;

        p.setImage(n);
    }

    void prefLoad() {
        m_prefs = new byte[PREFS_N];
        if (m_display.prefsRead("zentabletennis", m_prefs)) {
            final int flags = prefRead(PREFS_FLAGS);
            m_soundOff = (flags & 1) != 0;
            m_level = flags >> 8;
            m_score0 = prefRead(PREFS_SCORE);
            m_score1 = m_score0 & 0xff;
            m_score0 >>= 8;
            scoreRedraw();
            serve();
        }
    }

    int prefRead(int i) { return (m_prefs[i] & 255) + ((m_prefs[i+1] & 255) << 8); }

    void prefSave() {
        int i = 0;
        if (m_soundOff) i |= 1;
        i |= m_level << 8;
        prefWrite(PREFS_FLAGS, i);
        prefWrite(PREFS_SCORE, (m_score0 << 8) | m_score1);
        m_display.prefsWrite("zentabletennis", m_prefs);
    }

    void prefWrite(int i, int w) {
        m_prefs[i] = (byte) w; m_prefs[i+1] = (byte) (w >> 8);
    }

    void robot(Vsprite pad) {
        int dt = m_tlast;
        if (dt > 166) dt = 166;

        int z = pad.m_wz;
        int z1 = z - m_ball.m_wz;
        if (z > 0 && z < PADZ0 && (z1 < 0 || z1 > PADXMOVELIM)) {
            pad.m_wz += dt << 9;
            if (pad.m_wz > PADZ0) pad.m_wz = PADZ0;
        }

        if (m_state == STATE_BAD) return;

        Vector vel = m_ballVel;
        int x0 = m_ball.m_wx;
        int dx = x0 - pad.m_wx;
        boolean toside = (vel.m_z < 0) != (z < 0);
        int scorediff = m_score0 - m_score1;
        if (toside) {
            if (m_level == 0 && scorediff < SCOREWIN)
                return;
            else
                x0 = m_goalx;
        }
        if (vel.m_z == 0 || toside) {
            dx = x0 - pad.m_wx;

            int rx = dt << 10;
            if (scorediff <= 0 && toside)
                rx -= rx >> 1;
            else
                rx += rx >> 1;

            if (dx < -rx) dx = -rx; else if (dx > rx) dx = rx;
        }
        else {
            if (dx != 0) {
                //Predict where the ball reaches the paddle's depth
                dx = fdiv(fmul(vel.m_x, z1), vel.m_z);
                x0 += dx;

                int t = fdiv(dx, vel.m_x);
                if (t < 0) t = -t;
                if (t != 0) {
                    int f = fdiv(dt << 5, t);
                    if (f != 0) {
                        dx = fmul(x0 - pad.m_wx, f);
                    }

                    boolean mouse = m_mouseUsed;
                    final int SPD_LIM = m_level == 0 ? 36864 : 49152;
                    int lim = SPD_LIM - (mouse ? 0 : 2048);
                    if (dx < -lim) dx = -lim; else if (dx > lim) dx = lim;
                }
            }
        }
        paddlePic(pad,  pad.m_wx + dx, pad.m_wz);

        if (!m_player && m_state == STATE_SERVE && dx == 0 && m_timer <= 0) {
            hit(m_ball.m_wx, m_ball.m_wy, m_ball.m_wz);
        }
    }

    @Override
    public void run() {
        initOnce();
        render();
        greet();

        menuMain();

        while (isRunning()) {
            screenResize();
            shake();
            input();
            ballMove();
            robot(m_pad2);
            shadow(m_ball, m_bsh);
            renderWait();
        }
    }

    void score(boolean player) {
        if (player) {
            if (m_score0 < 99) m_score0++;
            m_shake = -1000;
            sound("gong");
        }
        else {
            if (m_score1 < 99) m_score1++;
            m_shake = 1000;
            sound("bad");
        }
        scoreRedraw();
        prefSave();
        m_state = STATE_BAD;
        m_timer = 4000;
    }

    void scoreRedraw() {
        if (m_score0p == null) return;
        m_score0p.setNumber(m_score0);
        m_score1p.setNumber(m_score1);
        m_score1p.setXyi(m_width - m_score1p.m_width - 8, 8);

        m_cym1.setXyi(m_width - 8, 8);
    }

    private final boolean screenResize() {
        boolean ret = false;
        if (m_width != m_width2 || m_height != m_height2) {
            super.setWidthHeight(m_width2, m_height2);
            if (m_world != null) {
                m_world.layout(this);
            }
            scoreRedraw();
            ret = true;
        }
        return ret;
    }

    void serve() {
        m_player = (m_score0 + m_score1 & 2) == 0;
        int z = 1762000;
        if (m_player) z = -z;
        m_timer = 2 * 1000;
        m_ball.setWxyz(0, 1215823, z);
        shadow(m_ball, m_bsh);
        m_ballVel.zero();
        m_state = STATE_SERVE;
    }

    void setView() {
    }

    @Override
    public void setWidthHeight(int width, int height) {
        m_width2 = width;
        m_height2 = height;
        if (m_width == 0)
            super.setWidthHeight(width, height);
    }

    void shadow(Vsprite p, Vsprite psh) {
        if (psh == null) return;
        int y = 855375;
        if (!overTable(p)) y = -392822784;
        psh.setWxyz(p.getWx(), y, p.getWz());
    }

    void shake() {
        if (m_shake < 0) {
            final int t = m_shake + m_tlast;
            m_shake = t;
            if (t >= 0) m_shake = 0;
            m_cym0.m_sx ^= 0x18000;
            m_cym0.m_sy ^= 0x18000;
        }
        else if (m_shake > 0) {
            final int t = m_shake - m_tlast;
            m_shake = t;
            if (t <= 0) m_shake = 0;
            m_cym1.m_sx ^= 0x18000;
            m_cym1.m_sy ^= 0x18000;
        }
    }

    void topInsert() {
        final int myScore = m_score0;
        int score = (myScore << 8) | m_score1;
        int flags = m_level;
        int j;
        for (int i = 0; i < TOPN; i++) {
            int i4 = i << 2;
            int s = prefRead(i4 + PREFS_TOP);
            int f = prefRead(i4 + PREFS_TOP + 2);

            if (s == 0 || myScore > (s >> 8)
                  || myScore == (s >> 8) && (score & 0xff) <= (s & 0xff)) {
                prefWrite(i4 + PREFS_TOP, score);
                prefWrite(i4 + PREFS_TOP + 2, flags);
                //Shift the lower entries down one place
                j = i4 + 4;
                for (i++; i < TOPN; i++) {
                    final int s0 = prefRead(j + PREFS_TOP);
                    final int f0 = prefRead(j + PREFS_TOP + 2);
                    prefWrite(j + PREFS_TOP, s);
                    prefWrite(j + PREFS_TOP + 2, f);
                    j += 4;
                    s = s0; f = f0;
                }
                break;
            }
        }
    }

    void topShow() {
        Vsprite p = new Vsprite();
        p.setColor(COLORBG);
        String dig = "99\t99\tEasy ";
        p.setWidthHeight(Vtext.getFontDefault().stringWidth(dig), 0);
        p.addCenterBs("");
        p.addCenterBs("Top " + TOPN + " Scores");
        p.addCenterBs(" ");
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < TOPN; i++) {
            int score = prefRead(i * 4 + PREFS_TOP);
            if (score == 0)
                p.addBs("--\t--\t--");
            else {
                final int flags = prefRead(i * 4 + PREFS_TOP + 2);
                sb.setLength(0);
                sb.append(String.valueOf(score >> 8));
                sb.append('\t');
                sb.append(String.valueOf(score & 0xff));
                sb.append('\t');
                if (flags == 0)
                    sb.append("Easy");
                else
                if (flags == 1) sb.append("Hard");
                p.addBs(sb.toString());
            }
        }
        p.addCenterBs("");
        addCenter(p);
        fadeIn(p);
        while (isRunning()) {
            char key = keyGet();
            if (screenResize() || key == '\u0005' || key == '\u0006'
                  || key == '\u0007' || key == '\n' || key == '5' || key == ' ') {
                break;
            }
            render();
            waitMs(16);
        }
        fadeOut(p);
        p.off();
        p.removeAllStar();
    }

    void waitKey() {
        render(); waitMs(500);
        m_mousex = m_mousey = 0;
        while (!screenResize()) {
            waitMs(125);
            if (keyGet() >= '\u0005' || !isRunning()) break;
        }
    }

    final boolean yesNo(String st) {
        boolean ret = false;
        Vmenu m = new Vmenu();
        m.add(st);
        final char yes = st.charAt(0);
        m.select(yes);
        m.add("Resume");
        mend(m);
        addCenter(m);
        fadeIn(m);
        while (isRunning()) {
            if (screenResize()) { m.off(); addCenter(m); }
            char key = m.key(keyGet(), m_mousex, m_mousey);
            if (key == yes) {
                ret = true; break;
            }
            if (key == 'R') break;

            render(); waitMs(16);
        }
        fadeOut(m); m.off(); m.removeAll();
        return ret;
    }
}
