/*
 * JUnit tests that drive an App game headlessly against a fresh temporary preferences directory,
 * set in the v.prefs property before each test. start() builds a 320 by 240 App on its own
 * Display, and keys() feeds press and release pairs before the call that reads them. play() steps
 * the ball in fixed 16-millisecond frames. The tests check serving and scoring, the top scores and
 * fortune text at game over, saved settings, closing help, and layout after a resize.
 */
package app;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import v.Display;
import v.Vsprite;
import v.Vtext;

class AppTest {

    File m_prefs;

    @BeforeEach
    void prefs() throws Exception {
        m_prefs = Files.createTempDirectory("app").toFile();
        System.setProperty("v.prefs", m_prefs.getPath());
    }

    static App start() {
        App g = new App();
        g.m_display = new Display("App");
        g.setWidthHeight(320, 240);
        g.initOnce();
        return g;
    }

    static void keys(App g, String s) {
        for (char c : s.toCharArray()) { g.keyEvent(c, true); g.keyEvent(c, false); }
    }

    /** Runs the ball until a point is scored. */
    static void play(App g) {
        // The 500-frame cap ends the loop even if no point is scored; STATE_BAD stops it as soon
        // as one is.
        for (int f = 0; f < 500 && g.m_state != App.STATE_BAD; f++) {
            // m_tlast is reset before each ballMove so every frame uses the same 16.
            g.m_tlast = 16;
            g.ballMove();
        }
    }

    @Test
    void newGameServesAndAPointGoesToTheRightSide() {
        App g = start();
        g.m_score0 = 2;
        g.gameReset();
        // gameReset clears both scores, even the 2 set above.
        assertEquals(0, g.m_score0 + g.m_score1);
        assertEquals(App.STATE_SERVE, g.m_state);
        assertTrue(g.m_player);
        assertTrue(g.m_ball.m_wz < 0);

        // The ball bounced on the robot's side and bounces again there: the player's point
        g.m_state = App.STATE_BOUNCED;
        // Each case sets state, position and velocity afresh before stepping.
        g.m_ball.setWxyz(0, 1100000, 1000000);
        g.m_ballVel.set(0, -1000000, 0);
        play(g);
        assertEquals(1, g.m_score0);
        assertEquals(0, g.m_score1);

        // The player's shot lands on the player's own side: the robot's point
        g.m_state = App.STATE_HIT;
        g.m_player = true;
        g.m_ball.setWxyz(0, 1100000, -1000000);
        g.m_ballVel.set(0, -1000000, 0);
        play(g);
        assertEquals(1, g.m_score1);

        // A low ball stops at the net: the hitter loses the point
        g.m_state = App.STATE_HIT;
        g.m_ball.setWxyz(0, 900000, -100000);
        g.m_ballVel.set(0, 0, 3000000);
        play(g);
        assertEquals(2, g.m_score1);
        // Negative z is the side the earlier case treats as the player's.
        assertTrue(g.m_ball.m_wz < 0);

        // A ball that meets the net after the point is decided scores no second point
        g.m_ball.setWxyz(0, 900000, -100000);
        g.m_ballVel.set(0, 0, 3000000);
        // Ten fixed frames are run instead of play(), so the loop does not wait for a state
        // change.
        for (int f = 0; f < 10; f++) { g.m_tlast = 16; g.ballMove(); }
        assertEquals(2, g.m_score1);
    }

    @Test
    void thePlayerServesAndTheBallFlies() {
        App g = start();
        g.gameReset();
        g.m_dz = 32768;
        int z = g.m_ball.m_wz;
        g.m_pad1.m_wz = z;
        // With the paddle at the ball's depth, the hit lands, the state becomes served and the
        // ball heads toward positive z.
        assertTrue(g.hit(g.m_ball.m_wx, g.m_ball.m_wy, z));
        assertEquals(App.STATE_SERVED, g.m_state);
        assertTrue(g.m_ballVel.m_z > 0);
        g.m_tlast = 100;
        g.ballMove();
        assertTrue(g.m_ball.m_wz > z);
    }

    @Test
    void gameOverShowsAFortuneAndWritesTheTopScores() throws Exception {
        App g = start();
        g.m_score0 = 3;
        g.m_score1 = 1;
        // Three Enters are queued for the waits inside gameOver.
        keys(g, "\n\n\n");
        g.gameOver(true);
        assertEquals(0, g.m_score0);
        byte[] prefs = Files.readAllBytes(new File(m_prefs, "zentabletennis").toPath());
        // The top-score entry stores the player's 3 after the robot's 1.
        assertEquals(3, prefs[App.PREFS_TOP + 1]);
        assertEquals(1, prefs[App.PREFS_TOP]);
        String cookies = new String(g.m_cookie, "US-ASCII");
        // The fortune text is checked by exact byte count and by holding at least one line break.
        assertTrue(g.m_cookie.length == 15745 && cookies.indexOf('\n') > 0);
    }

    @Test
    void soundAndLevelAreSavedAndLoaded() {
        App g = start();
        keys(g, "SLA\nE");
        g.menuMain();
        assertTrue(g.m_soundOff);
        assertEquals(1, g.m_level);
        assertFalse(g.isRunning());

        // A second App reads the same prefs directory and must load the saved sound and level.
        App h = start();
        assertTrue(h.m_soundOff);
        assertEquals(1, h.m_level);
    }

    @Test
    void helpScrollsAndAnyOtherKeyClosesIt() {
        App g = start();
        // Children are counted before help; an equal count afterward shows help removed every
        // sprite it added.
        int n = count(g);
        keys(g, "8x");
        g.help();
        assertEquals(n, count(g));
    }

    static int count(Vsprite p) {
        int n = 0;
        for (Vsprite s = p.m_child; s != null; s = s.m_sibling) n++;
        return n;
    }

    @Test
    void aWindowResizeLaysTheGameOutAgain() {
        App g = start();
        g.setWidthHeight(800, 480);
        g.waitKey();
        Vtext s = g.m_score1p;
        assertEquals(800, g.getWidth());
        // getX has 15 fraction bits; the score sits 8 pixels in from the right edge, and the world
        // origin sits at half of 800.
        assertEquals(800 - s.getWidth() - 8, s.getX() >> 15);
        assertEquals(400 << 15, g.m_world.m_xorigin);
    }
}
