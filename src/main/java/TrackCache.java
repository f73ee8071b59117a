import com.mascotcapsule.micro3d.v3.Vector3D;

/** A rival or traffic car: it runs along the road, held by segment, distance and side offset. */
final class TrackCache {
    /* Per-track values RaceScene sets: corner braking, catch-up per segment, speed levels */
    static int timeAdjust, scoreAdjust, gearLimit;
    /* Shared push RaceScene gives when cars run close, -16..16 */
    static int pace;
    static int laps = 3, segmentsPerLap = 1;
    static int baseSpeed = 350, speedStep = 8;
    static Track cachedTrack;
    static Road cachedRoads;
    /* Where the player is this frame: distance along the race and side offset */
    static int playerAt, playerSide;

    Vector3D position = new Vector3D();
    Vector3D direction = new Vector3D(0, 0, Geometry.ONE);
    int speed, segment, lap, progress, rank, finishTime;
    boolean active, caught, targeted;
    Driver driver;

    /* Traffic drives slowly; oncoming traffic drives against the race */
    boolean traffic, oncoming;
    int level, dist, side, wantSide, accel, steerRate, timer, yaw;
    Player player;

    TrackCache(Player player, String name) {
        this.player = player;
        driver = new Driver(name);
    }

    /** Distance along the race: segments times the segment length plus the distance into it. */
    int at() {
        return progress * Road.SEGMENT_LENGTH + dist;
    }

    /** Sets the speed and side this car wants this frame. */
    void think(boolean copChase) {
        Road road = cachedRoads;
        int want;
        int gap = at() - playerAt;
        if (traffic) {
            want = baseSpeed / 3;
        } else if (copChase) {
            // Waits out of reach; once the player closes in it runs and swerves off the player's line.
            want = baseSpeed * 2 / 3;
            if (gap > 0 && gap < 3000) {
                want = baseSpeed;
                if (++timer > 25) {
                    timer = 0;
                    wantSide = playerSide > 0 ? -Road.HALF_WIDTH / 2 : Road.HALF_WIDTH / 2;
                }
            }
        } else {
            want = baseSpeed + level * speedStep + pace * speedStep / 8;
            // Cars ahead of the player ease off, cars behind push on.
            want -= Geometry.clamp(gap / Road.SEGMENT_LENGTH, -8, 8) * scoreAdjust;
            // Brake for the turns of the next two segments.
            int turn = Math.abs(road.curvature(segment) + road.curvature(segment + 1));
            want -= turn * timeAdjust / 128;
            if (lap >= laps) {
                want = baseSpeed / 2;
            }
        }
        // Change side when the player is just ahead on the same line.
        if (!traffic && gap < 0 && gap > -Road.SEGMENT_LENGTH && Math.abs(playerSide - side) < 200) {
            wantSide = playerSide > 0 ? -Road.HALF_WIDTH / 2 : Road.HALF_WIDTH / 2;
            if (gap > -600 && want > player.speed) {
                want = player.speed;
            }
        }
        if (speed < want) {
            speed = Math.min(want, speed + accel / 16 + 1);
        } else {
            speed = Math.max(want, speed - 8);
        }
        side += Geometry.clamp(wantSide - side, -steerRate, steerRate);
    }

    /** Moves the car along the road; a race car that completes every lap keeps its race time. */
    void advance() {
        int n = segmentsPerLap;
        dist += oncoming ? -speed : speed;
        while (dist >= Road.SEGMENT_LENGTH) {
            dist -= Road.SEGMENT_LENGTH;
            progress++;
        }
        while (dist < 0) {
            dist += Road.SEGMENT_LENGTH;
            progress = (progress + n - 1) % n;
        }
        segment = progress % n;
        if (!traffic && lap < laps && progress / n >= laps) {
            finishTime = RaceScene.raceTime;
        }
        lap = progress / n;
    }

    /** Sets position, direction and segment from the road; active when near the player. */
    void place() {
        Road road = cachedRoads;
        int part = dist * 256 / Road.SEGMENT_LENGTH;
        road.centre(segment, part, position);
        int h = road.heading(segment, part);
        // + side is right of travel: a quarter turn on from the heading.
        position.x += side * Geometry.sin(h + 1024) / Geometry.ONE;
        position.z += side * Geometry.cos(h + 1024) / Geometry.ONE;
        if (oncoming) {
            h += 2048;
        }
        yaw = h & 4095;
        direction.set(Geometry.sin(h), 0, Geometry.cos(h));
        int n = segmentsPerLap;
        int gap = ((segment - player.segment) % n + n + n / 2) % n - n / 2;
        active = !caught && gap <= 8 && gap >= -8;
    }

    /** Puts the car on the given segment of the race (laps count on), at a speed. */
    void respawn(int side, int seg, int part, int accel, int speed, int steerRate) {
        this.side = wantSide = side;
        progress = seg;
        dist = part * Road.SEGMENT_LENGTH / 256;
        this.accel = accel;
        this.speed = speed;
        this.steerRate = steerRate;
        segment = seg % segmentsPerLap;
        lap = seg / segmentsPerLap;
        place();
    }
}
