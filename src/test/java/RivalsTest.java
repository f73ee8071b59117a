/*
 * Tests Rivals and its TrackCache cars on track 1 without the emulator: the finish time is taken
 * once from RaceScene's static raceTime, respawn places a car on the road by segment, fraction and
 * lateral offset, and update keeps the cars array in race order. race builds a fresh road and a
 * player at the first vertex for each test; raceTime is static and stays as the last test set it.
 */
import static org.junit.Assert.*;

import com.mascotcapsule.micro3d.v3.Vector3D;
import org.junit.Test;

public class RivalsTest {
    private Road road;
    private Player player;

    private Rivals race(int count) {
        Track track = new Track(1);
        road = new Road();
        road.load(track);
        player = new Player();
        player.location.set(road.vertices[0], road.vertices[1], road.vertices[2]);
        // count sets how many rival cars are built in cars.
        return new Rivals(road, player, track, null, true, count, 3, false);
    }

    @Test
    public void finishTimeIsTheRaceTimeWhenTheLastLapEnds() {
        TrackCache car = race(7).cars[0];
        // The last segment of the final lap at fraction 255, so one advance crosses the line.
        car.respawn(0, TrackCache.laps * road.segmentCount - 1, 255, 80, Road.SEGMENT_LENGTH / 2, 22);
        // Set before advance because the finish time is copied from it at the crossing.
        RaceScene.raceTime = 150000;
        car.advance();
        assertEquals(TrackCache.laps, car.lap);
        assertEquals(150000, car.finishTime);
        RaceScene.raceTime = 160000;
        // A later advance must not overwrite the finish time already stamped.
        car.advance();
        assertEquals(150000, car.finishTime);
    }

    @Test
    public void respawnPutsTheCarOnTheRoadAheadAndNear() {
        TrackCache car = race(1).cars[0];
        int n = road.segmentCount;
        // A progress past one full lap gives lap 1 and segment seg mod n.
        int seg = player.progressSegment + n + 7;
        car.respawn(Road.HALF_WIDTH / 2, seg, 0, 80, TrackCache.baseSpeed + 7 * TrackCache.speedStep, 22);
        assertEquals(seg, car.progress);
        assertEquals(seg % n, car.segment);
        assertEquals(1, car.lap);
        // Near enough to count: RaceScene moves inactive cop-chase cars again.
        assertTrue(car.active);
        Vector3D c = new Vector3D();
        road.centre(seg % n, 0, c);
        assertTrue(Geometry.distance(c, car.position) <= Road.HALF_WIDTH / 2 + 2);
        // The lateral offset matches the requested half of HALF_WIDTH to within 8.
        assertEquals(Road.HALF_WIDTH / 2, road.lateral(car.position.x, car.position.z, seg % n, 0), 8);
    }

    @Test
    public void carsStayInRaceOrder() {
        Rivals r = race(7);
        TrackCache last = r.cars[6];
        // The back car is moved two segments ahead of the leader; update must bring it to the
        // front.
        last.respawn(0, r.cars[0].progress + 2, 0, 80, 0, 22);
        r.update();
        assertSame(last, r.cars[0]);
        // Finished cars lead, the earlier finish first.
        TrackCache a = r.cars[3], b = r.cars[5];
        // Both cars sit at the full race distance, so both rank as finished and are ordered by
        // finish time, 190000 before 200000, ahead of the car still racing.
        a.respawn(0, TrackCache.laps * road.segmentCount, 0, 80, 0, 22);
        b.respawn(0, TrackCache.laps * road.segmentCount, 0, 80, 0, 22);
        a.finishTime = 200000;
        b.finishTime = 190000;
        r.update();
        assertSame(b, r.cars[0]);
        assertSame(a, r.cars[1]);
        assertSame(last, r.cars[2]);
    }
}
