/*
 * JUnit tests that render Pool games and check the picture against world positions, with
 * preferences in a JUnit temporary directory. pool() points v.prefs there before building the
 * game. choose() presses a settings key, requires menuSettings to accept it, and renders so each
 * ball's screen bounds are filled. The tests check that a pointer maps back to the cloth point
 * drawn under it, the snooker and practice racks, and that a saved game resumes.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import v.V;
import v.Vector;
import v.Vmat;

class PoolViewTest {

    @TempDir
    Path m_prefs;

    Pool pool() {
        System.setProperty("v.prefs", m_prefs.toString());
        Pool p = new Pool();
        p.m_display = new v.Display("Pool");
        p.setWidthHeight(800, 480);
        p.initOnce();
        return p;
    }

    /** Chooses a game in the settings menu by its key, then draws the rack. */
    static void choose(Pool p, char key) {
        p.keyEvent(key, true);
        p.keyEvent(key, false);
        assertTrue(p.menuSettings());
        p.render();
    }

    @Test
    void pointerLandsOnTheClothPointDrawnUnderIt() {
        Pool p = pool();
        choose(p, 's');
        // Each point is turned into camera space by heading, then pitch, and projected with m_D
        // about the screen centre with y flipped. mouseToWorld must return it within half a unit
        // in x, an eighth of a unit in height and one unit in z.
        for (int[] w : new int[][] { { -655360, 655360 }, { 819200, -1966080 }, { -983040, 1638400 } }) {
            Vmat m = new Vmat();
            m.rotateY(p.m_heading);
            m.rotateX(p.m_pitch);
            Vector c = new Vector();
            c.set(w[0] - p.m_wx, Pool.PY - Pool.BALLRAD - p.m_wy, w[1] - p.m_wz);
            m.rotate(c);
            p.m_mousex = (p.m_sox0 >> 15) + (int) Math.round((double) c.m_x * p.m_D / c.m_z);
            p.m_mousey = (p.m_soy0 >> 15) - (int) Math.round((double) c.m_y * p.m_D / c.m_z);
            Vector v = p.mouseToWorld();
            assertEquals(w[0], v.m_x, 16384);
            assertEquals(Pool.PY - Pool.BALLRAD, v.m_y, 4096);
            assertEquals(w[1], v.m_z, 32768);
        }
    }

    @Test
    void snookerRacksOnTheSpotsAndPracticeRacksFifteen() {
        Pool p = pool();
        choose(p, 's');
        assertEquals(Pool.G_SNOOKER, p.m_game);
        for (Ball b : p.m_balls) assertTrue(b.isLinked());
        // x and z pairs for balls 15 to 20; the first three lie on the baulk line.
        int[] spots = { Pool.BAULKR, Pool.BAULKZ, -Pool.BAULKR, Pool.BAULKZ, 0, Pool.BAULKZ, 0, 0, 0, 1110016, 0, 1839104 };
        for (int i = 0; i < 6; i++) {
            assertEquals(spots[2 * i], p.m_balls[15 + i].m_wx);
            assertEquals(spots[2 * i + 1], p.m_balls[15 + i].m_wz);
        }
        Ball c = p.m_cueball;
        // The cue ball must lie in the half circle of radius BAULKR on the near side of the baulk
        // line.
        assertTrue(c.isLinked() && c.m_wz <= Pool.BAULKZ && V.fdist(c.m_wx, c.m_wz - Pool.BAULKZ) <= Pool.BAULKR);
        // The blue ball is drawn in its colour where it projects; the cue ball can be picked there.
        Ball blue = p.m_balls[18];
        // m_rgb is row-major, so the pixel at a ball's screen centre is y times width plus x.
        assertEquals(0x6060a0, p.m_rgb[(blue.m_sy0 + blue.m_sy1) / 2 * p.getWidth() + (blue.m_sx0 + blue.m_sx1) / 2]);
        assertTrue(c.pick((c.m_sx0 + c.m_sx1) / 2, (c.m_sy0 + c.m_sy1) / 2, 0));

        choose(p, 'P');
        assertEquals(Pool.G_PRACTICE, p.m_game);
        // Practice links exactly the first 15 balls.
        for (int i = 0; i < Pool.BALLN; i++) assertEquals(i < 15, p.m_balls[i].isLinked());
        assertTrue(p.m_cueball.isLinked());
        assertEquals(Pool.CUEZ, p.m_cueball.m_wz);
    }

    @Test
    void savedGameIsResumed() {
        Pool p = pool();
        choose(p, 's');
        p.m_playBreak = false;
        p.prefBallSave();
        p.prefSave();
        Pool q = pool();
        assertFalse(q.gameOver());
        q.resume();
        q.render();
        // i of -1 stands for the cue ball.
        for (int i = -1; i < Pool.BALLN; i++) {
            Ball a = i < 0 ? p.m_cueball : p.m_balls[i], b = i < 0 ? q.m_cueball : q.m_balls[i];
            assertTrue(b.isLinked());
            // Only the bits above PREFBITS are compared.
            assertEquals(a.m_wx >> Pool.PREFBITS, b.m_wx >> Pool.PREFBITS);
            assertEquals(a.m_wz >> Pool.PREFBITS, b.m_wz >> Pool.PREFBITS);
        }
    }
}
