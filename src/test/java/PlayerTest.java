/*
 * Runs Player directly on track 1's Road, without the emulator: lap counting from segment order,
 * the road holding a car driven by the accelerator alone, nitro charge spent in units of 256, and
 * reverse only from a standstill with the camera restored afterwards. car() reloads the shared
 * road before each Player is built, and visit and the drive loops move the car by writing its
 * location and calling drive once per frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mascotcapsule.micro3d.v3.Vector3D;
import org.junit.Test;

/** The car rules the race rests on, driven on a real track. */
public class PlayerTest {
    private final Road road = new Road();
    private final Vector3D at = new Vector3D();

    /* The player's car at track 1's start, as RaceScene builds it. */
    private Player car() {
        // The road must hold track 1's data before init, which reads the road and its first
        // vertex.
        road.load(new Track(1));
        Player p = new Player();
        // The start position is the first vertex's x, y and z, as RaceScene reads it.
        p.init(road, CarSelector.carNames[0], new Vector3D(road.vertices[0], road.vertices[1], road.vertices[2]), new Vector3D(0, 1585, 0));
        return p;
    }

    private void visit(Player p, int seg) {
        // Fraction 128 of 256 is the middle of the segment; driving one frame with no input lets
        // Player update its lap progress from the new place.
        road.centre(seg, 128, at);
        p.location.set(at);
        p.drive(0, 0, false, 0, false, null, null, 0);
    }

    private static int off(int a) {
        // Folds an angle difference into -2048..2047, where 4096 is a full turn, and takes its
        // size: a = 4000 gives (6048 & 4095) - 2048 = -96, so 96.
        return Math.abs(((a + 2048) & 4095) - 2048);
    }

    @Test
    public void lapCountsOnlyWhenGoneRoundInOrder() {
        Player p = car();
        int n = road.segmentCount;
        // Backwards over the line and forwards over it again: no lap.
        for (int s = n - 1; s >= n - 3; s--) {
            visit(p, s);
        }
        for (int s = n - 2; s < n + 2; s++) {
            visit(p, s % n);
        }
        assertEquals(0, p.lap);
        // From segment 2 round to n, which wraps to 0, every segment is met in order, so exactly
        // one lap is counted and progress restarts at 0.
        for (int s = 2; s <= n; s++) {
            visit(p, s % n);
        }
        assertEquals(1, p.lap);
        assertEquals(0, p.progressSegment);
    }

    @Test
    public void roadHoldsTheCarSoTheAcceleratorAloneGetsRound() {
        Player p = car();
        int frames = 0;
        // The 3000-frame cap ends the loop if no lap is ever completed; the assertion after it
        // then fails.
        while (p.lap < 1 && frames++ < 3000) {
            p.drive(0, 1, false, 0, false, null, null, 0);
            // locate packs the segment in the high bits and the 0..255 fraction in the low byte.
            int at = road.locate(p.location.x, p.location.z, p.segment);
            assertTrue(Math.abs(road.lateral(p.location.x, p.location.z, at >> 8, at & 0xFF)) <= Road.HALF_WIDTH);
        }
        assertEquals(1, p.lap);
        assertTrue(p.lapHits > 0);
        // Driven square at the edge, the car is turned along the road and goes on.
        road.centre(p.segment + 2, 0, at);
        p.location.set(at);
        // A quarter turn (1024 of 4096) off the road's heading, so the car points straight at the
        // edge.
        p.yaw = road.heading(p.segment + 2, 0) + 1024;
        for (int i = 0; i < 40; i++) {
            p.drive(0, 1, false, 0, false, null, null, 0);
        }
        assertTrue(off(road.heading(p.segment, 128) - p.yaw) < 300);
        assertTrue(p.speed > 50);
    }

    @Test
    public void nitroBurnSpendsOneUnit() {
        Player p = car();
        p.nitroCharge = 255;
        // A charge of 255 is below one unit of 256, so asking for nitro starts no burn.
        p.drive(0, 1, false, 1, false, null, null, 0);
        assertEquals(0, p.flags & Player.FLAG_NITRO);
        p.nitroCharge = 512;
        p.drive(0, 1, false, 0, false, null, null, 0);
        // After a frame with the nitro argument 0, a 1 starts a burn with the full timer.
        p.drive(0, 1, false, 1, false, null, null, 0);
        assertEquals(Player.NITRO_DURATION, p.nitroTimer);
        for (int i = 0; i < Player.NITRO_DURATION + 5; i++) {
            assertTrue(i < Player.NITRO_DURATION || (p.flags & Player.FLAG_NITRO) == 0);
            p.drive(0, 1, false, 1, false, null, null, 0);
        }
        // Holding 1 for the whole burn and 5 frames past it spends only one unit: 512 becomes 256,
        // and no second burn starts although 256 remains.
        assertEquals(256, p.nitroCharge);
        // -1 ends a burn early, and it still costs its unit.
        p.drive(0, 1, false, 0, false, null, null, 0);
        p.drive(0, 1, false, 1, false, null, null, 0);
        // A -1 right after a new burn ends it at once, yet the charge still drops from 256 to 0.
        p.drive(0, 1, false, -1, false, null, null, 0);
        assertEquals(0, p.flags & Player.FLAG_NITRO);
        assertEquals(0, p.nitroCharge);
    }

    @Test
    public void reverseOnlyAfterStandstillAndViewComesBack() {
        Player p = car();
        Camera cam = new Camera(road, p);
        Vector3D start = new Vector3D(p.location);
        for (int i = 0; i < 5; i++) {
            // Braking from a standstill keeps the speed at 0 and does not yet reverse.
            p.drive(0, -1, false, 0, false, null, null, 0);
        }
        assertEquals(0, p.speed);
        assertEquals(0, p.flags & Player.FLAG_REVERSE);
        // The mode the camera is expected to return to once reverse ends.
        cam.previousMode = Camera.MODE_COCKPIT;
        for (int i = 0; i < 20; i++) {
            p.drive(0, -1, false, 0, true, null, null, 0);
            p.updateCamera(cam);
        }
        assertTrue((p.flags & Player.FLAG_REVERSE) != 0);
        assertTrue(p.displayGear < 0);
        // The dot product of the displacement with the heading is negative only if the car moved
        // backwards.
        assertTrue((p.location.x - start.x) * p.heading.x + (p.location.z - start.z) * p.heading.z < 0);
        for (int i = 0; i < 40; i++) {
            // Forty frames of accelerator end reverse and bring the camera back to cockpit.
            p.drive(0, 1, false, 0, false, null, null, 0);
            p.updateCamera(cam);
        }
        assertEquals(0, p.flags & Player.FLAG_REVERSE);
        assertEquals(Camera.MODE_COCKPIT, cam.mode);
        assertTrue(p.speed > 0 && p.displayGear > 0);
    }
}
