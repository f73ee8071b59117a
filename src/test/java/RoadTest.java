/*
 * Checks Road on all three tracks against the numbers it is built from: curvature signs against
 * the lateral offset and the heading, RaceScene's curve-zone scan, locate, heightAt and lateral
 * against the raw vertex array, the ordering test RaceScene uses for positions, and the track file
 * forming a closed loop. The vertex indexing used here has two start points at 0..2 and 24..26,
 * then 72 ints per segment from index 12, i.e. 24 points of x, y and z; points 0..7 are the centre
 * samples along the segment and points 16..23 the right edge. Headings run over 4096 units a full
 * turn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mascotcapsule.micro3d.v3.Vector3D;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Scanner;
import org.junit.Test;

/** The road rules RaceScene and the cars rest on, on all three tracks. */
public class RoadTest {
    private static Road road(int track) {
        Road r = new Road();
        r.load(new Track(track));
        return r;
    }

    private static void set(Object o, String name, Object v) throws Exception {
        // Reads only fields declared on the object's own class, unlike Phone.set.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, v);
    }

    @Test
    public void curvatureSignsMatchTheRoadAndTheHints() throws Exception {
        // Unsafe builds a RaceScene without running its constructor, so only the fields set below
        // exist for buildCurveZones.
        Field u = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        u.setAccessible(true);
        Vector3D a = new Vector3D();
        Vector3D b = new Vector3D();
        for (int t = 1; t <= 3; t++) {
            Road r = road(t);
            // + bends right: the segment's end lies right of its start's travel and the heading rises by it.
            for (int s = 0; s < r.segmentCount; s++) {
                int c = r.curvature(s);
                r.centre(s, 0, a);
                r.centre(s + 1, 0, b);
                int side = r.lateral(b.x, b.z, s, 0);
                assertTrue("track " + t + " seg " + s, c > 40 ? side > 100 : c < -40 ? side < -100 : Math.abs(side) < 100);
                // Subtraction binds tighter than &, so this is (next heading - heading) & 4095,
                // compared with the curvature folded to the same range.
                assertEquals(c & 4095, r.heading(s + 1, 0) - r.heading(s, 0) & 4095);
            }
            // RaceScene's own zone scan: every hint kind (gentle, sharp, both ways) within its 32 zones,
            // and a zone of types 0, 1 (positive sums) lies before a right bend.
            RaceScene scene = (RaceScene) ((sun.misc.Unsafe) u.get(null)).allocateInstance(RaceScene.class);
            set(scene, "road", r);
            set(scene, "player", new Player());
            scene.buildCurveZones();
            boolean[] kinds = new boolean[4];
            for (int z = 0; z < scene.zoneCount; z++) {
                int s = scene.curveZones[z][0];
                int type = scene.curveZones[z][1];
                kinds[type] = true;
                // Types 1 and 3 are measured over 8 segments, types 0 and 2 over 4.
                int turn = r.heading(s + (type == 1 || type == 3 ? 8 : 4), 0) - r.heading(s, 0);
                // Folds the turn into -2048..2047, so a right turn is positive and a left one
                // negative.
                turn = (turn + 2048 & 4095) - 2048;
                assertTrue("track " + t + " zone " + z, type < 2 ? turn > 341 : turn < -341);
            }
            assertTrue(kinds[0] && kinds[1] && kinds[2] && kinds[3]);
        }
    }

    @Test
    public void locateAndHeightAgreeWithTheVertices() {
        for (int t = 1; t <= 3; t++) {
            Road r = road(t);
            int[] v = r.vertices;
            // Both start points RaceScene reads lie on segment 0.
            assertEquals(0, r.locate(v[0], v[2], 0));
            // The second start point reads as fraction 128 of segment 0, the middle.
            assertEquals(128, r.locate(v[24], v[26], 0));
            for (int s = 0; s < r.segmentCount; s += 7) {
                for (int k = 0; k < 8; k++) {
                    // Half-way between two samples, a third of the way out to the right edge (points 16..23).
                    int p = 12 + 72 * s + 3 * k;
                    // After the last sample (k = 7) the next one is the first sample of the
                    // following segment, wrapping to 0 after the last segment.
                    int q = k < 7 ? p + 3 : 12 + 72 * ((s + 1) % r.segmentCount);
                    // Centre weighted 2 and edge 1 gives a point a third of the way to the right
                    // edge; averaging two samples puts it half-way between them.
                    int x = (v[p] * 2 + v[p + 48] + v[q] * 2 + v[q + 48]) / 6;
                    int z = (v[p + 2] * 2 + v[p + 50] + v[q + 2] * 2 + v[q + 50]) / 6;
                    // The hint is two segments off, so locate has to search past it.
                    int at = r.locate(x, z, s + 2);
                    assertEquals(s, at >> 8);
                    // 32 fraction units per sample step, so the midpoint after sample k reads as k
                    // * 32 + 16: k = 3 gives 112, within 1.
                    assertTrue(Math.abs((at & 255) - k * 32 - 16) <= 1);
                    // The height is compared with the two centre heights only, to within 2.
                    assertTrue(Math.abs(r.heightAt(x, z, s, at & 255, true) - (v[p + 1] + v[q + 1]) / 2) <= 2);
                    assertTrue(Math.abs(r.lateral(x, z, s, at & 255) - Road.HALF_WIDTH / 3) < 10);
                }
            }
            // Far from the hint the whole lap is searched.
            assertEquals(r.segmentCount / 2, r.locate(v[12 + 72 * (r.segmentCount / 2)], v[14 + 72 * (r.segmentCount / 2)], 0) >> 8);
        }
    }

    @Test
    public void carAheadOnOneSegmentIsSeenAhead() {
        Road r = road(2);
        Vector3D behind = new Vector3D();
        Vector3D ahead = new Vector3D();
        for (int s = 0; s < r.segmentCount; s++) {
            // RaceScene.updatePositions: the player's rank drops when (v[+3] - v[+6]) . (car - player) < 0.
            int p = 12 + 72 * s;
            // Point 1 minus point 2 of the segment; a car ahead along the road must give a
            // negative dot product with it.
            Vector3D back = new Vector3D(r.vertices[p + 3] - r.vertices[p + 6], r.vertices[p + 4] - r.vertices[p + 7],
                    r.vertices[p + 5] - r.vertices[p + 8]);
            r.centre(s, 20, behind);
            r.centre(s, 230, ahead);
            assertTrue(Vector3D.innerProduct(back, new Vector3D(ahead.x - behind.x, ahead.y - behind.y, ahead.z - behind.z)) < 0);
            assertTrue(Vector3D.innerProduct(back, new Vector3D(behind.x - ahead.x, behind.y - ahead.y, behind.z - ahead.z)) > 0);
        }
    }

    @Test
    public void eachTrackIsAClosedLoopOfItsData() throws Exception {
        for (int t = 1; t <= 3; t++) {
            InputStream in = RoadTest.class.getResourceAsStream("/Res/track" + t + ".txt");
            // Tokens are split on whitespace and on comments from # to the line's end.
            Scanner sc = new Scanner(in).useDelimiter("(\\s|#[^\\n]*)+");
            // The first five numbers are a header not used here.
            for (int i = 0; i < 5; i++) {
                sc.nextInt();
            }
            int segments = 0;
            while (sc.hasNextInt()) {
                // Each later row is three numbers; only the first, a segment count, is summed.
                segments += sc.nextInt();
                sc.nextInt();
                sc.nextInt();
            }
            Road r = road(t);
            Track track = new Track(t);
            assertEquals(segments, r.segmentCount);
            int turn = 0;
            for (int s = 0; s < segments; s++) {
                turn += r.curvature(s);
            }
            // The curvatures add to one full turn either way, 4096 in size.
            assertEquals(4096, Math.abs(turn));
            // The last centre sample is one sample step from the first, level with it.
            int[] v = r.vertices;
            int last = 12 + 72 * (segments - 1) + 21;
            long dx = v[last] - v[12];
            long dz = v[last + 2] - v[14];
            // A sample step is an eighth of a segment, so the last centre sample lies one step
            // from the first, within 25.
            assertTrue(Math.abs(Math.sqrt(dx * dx + dz * dz) - Road.SEGMENT_LENGTH / 8) < 25);
            // The last sample plus an eighth of the last segment's rise meets the first sample's
            // height within 1.
            assertTrue(Math.abs(v[last + 1] + track.rises[segments - 1] / 8 - v[13]) <= 1);
            for (int i = 1; i < 4; i++) {
                // Four checkpoints, strictly rising and each below the segment count.
                assertTrue(track.checkpoints[i - 1] < track.checkpoints[i] && track.checkpoints[i] < segments);
            }
        }
    }
}
