/*
 * JUnit tests of ball physics and pool scoring, in fixed point where U, 32768, is one unit. ball()
 * places a ball at table height Pool.PY and links it into both the sprite tree and the physics
 * set; run() then steps 20 simulated seconds. pool() builds a snooker game with only the colours
 * left and starts a daemon thread pressing Enter every 25 ms, so waits for a key during a shot
 * return. set() lines up the cue ball and shoot() fires it, after which the tests check pots,
 * fouls, ball in hand, saving and game end.
 */
package app;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import v.Display;
import v.Vphysics;
import v.Vsprite;

class BallTest {

    static final int U = 32768;
    final Vsprite m_root = new Vsprite();
    final Vphysics m_ph = new Vphysics();

    Ball ball(double x, double z, double vx, double vz) {
        Ball b = new Ball();
        b.setWxyz((int) (x * U), Pool.PY, (int) (z * U));
        b.setVelocity((int) (vx * U), 0, (int) (vz * U));
        m_root.add(b);
        m_ph.add(b);
        return b;
    }

    void run(int ms) {
        // Covers 20000 ms in steps of ms: 200 steps of 100, or 1250 of 16.
        for (int t = 0; t < 20000; t += ms) m_ph.step(ms);
    }

    @Test
    void headOnHitPassesTheSpeedOn() {
        Ball c = ball(0, 0, 0, 20), r = ball(0, 10, 0, 0);
        run(100);
        // The moving ball stops near 7.75 units, within a fiftieth of a unit, while the struck
        // ball travels past 15.
        assertEquals(7.75 * U, c.m_wz, U / 50);
        assertTrue(r.m_wz > 15 * U);
        assertTrue(c.m_collided && r.m_collided && c.m_speed > 10 * U);
    }

    @Test
    void cushionTurnsTheBallBack() {
        Ball b = ball(30, 30, 10, 0);
        for (int i = 0; i < 6; i++) m_ph.step(100);
        // Six 100 ms steps, 0.6 s at 10 units per second, must bounce the ball back inside PX.
        assertTrue(b.m_bounced && b.m_velocity.m_x < 0 && b.m_wx <= Pool.PX);
    }

    @Test
    void ballOverAPocketDropsOnce() {
        Ball b = ball(31, 66, 10, 10);
        boolean sunk = false;
        for (int i = 0; i < 40; i++) {
            m_ph.step(16);
            // sunk() holds only for a while, so it is OR-ed over every step; afterwards the ball
            // must be neither sunk nor linked.
            sunk |= b.sunk();
        }
        assertTrue(sunk);
        assertFalse(b.sunk() || b.isLinked());
    }

    @Test
    void stepsOf100msAnd16msEndAlike() {
        // end holds the three x values, then the three z values, from the 100 ms pass; the 16 ms
        // pass must land within a twentieth of a unit.
        int[] end = new int[6];
        for (int ms : new int[] { 100, 16 }) {
            m_root.removeAll();
            Ball[] b = { ball(-5, -30, 12, 60), ball(0, 0, 0, 0), ball(3, 4, 0, 0) };
            run(ms);
            for (int i = 0; i < 3; i++) {
                if (ms == 100) { end[i] = b[i].m_wx; end[i + 3] = b[i].m_wz; }
                assertEquals(end[i], b[i].m_wx, U / 20);
                assertEquals(end[i + 3], b[i].m_wz, U / 20);
                // Each ball is either off the table or at rest.
                assertTrue(!b[i].isLinked() || b[i].m_velocity.m_x == 0 && b[i].m_velocity.m_z == 0);
            }
        }
    }

    /** A snooker table with only the colours on their spots; a thread answers waits for a key. */
    static Pool pool(String dir) throws Exception {
        System.setProperty("v.prefs", dir);
        Pool p = new Pool();
        p.m_display = new Display("Pool");
        p.setWidthHeight(800, 480);
        p.initOnce();
        p.m_game = Pool.G_SNOOKER;
        p.breakView();
        p.m_level = 0;
        // Balls 0 to 14 are taken off, leaving the colours.
        for (int i = 0; i < 15; i++) p.m_balls[i].off();
        Thread t = new Thread(() -> {
            // The thread ends when display time reaches 60000, the display is null, or it is
            // interrupted.
            while (p.m_display != null && p.m_display.time() < 60000) {
                p.keyEvent('\n', true);
                p.keyEvent('\n', false);
                try { Thread.sleep(25); } catch (InterruptedException e) { return; }
            }
        });
        t.setDaemon(true);
        t.start();
        return p;
    }

    /** Puts ball b at x,z (units) and the cue ball d units behind it, aimed through it at 45 degrees. */
    static void set(Pool p, Ball b, double x, double z, double d) {
        b.setWxyz((int) (x * U), Pool.PY, (int) (z * U));
        p.add(b);
        // Offsetting x and z by the same d puts the cue ball on the 45-degree line; with d 2.8 and
        // the ball at 31.5, 66, it sits at 28.7, 63.2.
        p.m_cueball.setWxyz((int) ((x - d) * U), Pool.PY, (int) ((z - d) * U));
        p.cueAngle(4096);
    }

    /** The player shoots at speed units per second. */
    static void shoot(Pool p, int speed) {
        // The speed is passed through m_tlast: 15 gives 15 * 32768 / 3072 = 160, and 10 gives 106
        // after integer division.
        p.m_tlast = speed * U / 3072;
        p.cueShoot('5');
    }

    @Test
    void pottedRedScoresAndPlaysAgain() throws Exception {
        Pool p = pool(Files.createTempDirectory("pool").toString());
        set(p, p.m_balls[0], 31.5, 66, 2.8);
        shoot(p, 15);
        // The red must drop and score 1, and the player keeps the turn with a colour on.
        assertFalse(p.m_balls[0].isLinked());
        assertEquals(1, p.m_score1.getNumber());
        assertTrue(p.m_player && p.m_ballOnColor);
    }

    @Test
    void eightBallFirstPotChoosesTheGroupAndCountsOnlyRackedBalls() throws Exception {
        Pool p = pool(Files.createTempDirectory("pool").toString());
        p.m_game = Pool.G_8BALL;
        p.breakView();
        p.m_playBreak = false;
        set(p, p.m_balls[0], 31.5, 66, 2.8);
        shoot(p, 15);
        // The first pot gives the player solids, and only one ball counts on either score.
        assertTrue(p.m_playSolids && p.m_player);
        assertEquals(1, p.m_score1.getNumber());
        assertEquals(0, p.m_score2.getNumber());
    }

    @Test
    void foulGivesFourAndTheTurn() throws Exception {
        String dir = Files.createTempDirectory("pool").toString();
        Pool p = pool(dir);
        set(p, p.m_balls[18], 0, 0, 3);
        // A red is put back on the table before the cue ball strikes the blue.
        p.add(p.m_balls[0]);
        shoot(p, 10);
        assertTrue(p.m_score2.getNumber() >= 4);
        assertFalse(p.m_player);
        // A fresh Pool reads the same v.prefs directory and must show the saved score.
        Pool q = new Pool();
        q.m_display = new Display("Pool");
        q.setWidthHeight(800, 480);
        q.initOnce();
        assertEquals(p.m_score2.getNumber(), q.m_score2.getNumber());
    }

    @Test
    void opponentScratchGivesBallInHand() throws Exception {
        Pool p = pool(Files.createTempDirectory("pool").toString());
        p.add(p.m_balls[0]);
        set(p, p.m_cueball, 31.5, 66, 0);
        // The opponent shoots with the cue ball on the spot the potting tests aim at; the player
        // must get ball in hand and 4 points.
        p.m_player = false;
        p.m_bestDist = 0;
        p.cueShoot('5');
        assertTrue(p.m_playScratch && p.m_player && p.m_cueball.isLinked());
        assertEquals(4, p.m_score1.getNumber());
    }

    @Test
    void gameEndsAtTenWithTheTopFive() throws Exception {
        Pool p = pool(Files.createTempDirectory("pool").toString());
        p.m_score1.setNumber(9);
        // One more pot reaches 10 and ends the game: the top list must hold 10 shifted left by 8,
        // the next entry must carry the 8 flag, and the scores must reset.
        p.m_scoredif = 9;
        set(p, p.m_balls[0], 31.5, 66, 2.8);
        shoot(p, 15);
        assertEquals(10 << 8, p.prefRead(Pool.PREFS_TOP));
        assertEquals(8, p.prefRead(Pool.PREFS_TOP + 1) & 8);
        assertEquals(0, p.m_score1.getNumber());
    }
}
