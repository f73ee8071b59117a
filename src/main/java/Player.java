import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * The player's car: driving model, gears, nitro, the road's hold on the car, hits with other cars,
 * lap progress, and the skid marks, nitro flame and sparks drawn around it. Speeds are world units
 * a frame; v keeps the speed in 1/256ths.
 */
final class Player {
    static final int CAMERA_HEIGHT = 200;
    static final int FLAG_AIRBORNE = 1, FLAG_NITRO = 2, FLAG_REVERSE = 4, FLAG_STUCK = 8, FLAG_CRASHED = 16;
    static final int MAX_NITRO = 3 * 256, NITRO_DURATION = 48;

    /* Top speed of gears 1..5 in percent of the car's top speed */
    static final int[] GEAR_TOP = {0, 30, 50, 68, 86, 104};
    static final int REVERSE_TOP = 46, BRAKE = 2048, HANDBRAKE = 1024, GRAVITY = 6;
    static final int CAR_HALF_WIDTH = 80, HIT_DISTANCE = 220, HARD_HIT = 100;

    /* current only for the CarView built right after init (RaceScene's order) */
    static Player current;
    CarView view;

    Vector3D location = new Vector3D(), heading = new Vector3D(0, 0, Geometry.ONE);
    int yaw, speed, segment, progressSegment, lap, chaseSpeed, rank = 8, flags;
    boolean alertActive, braking, lightsOn;
    int lapHits, warningTimer;
    /* Per gear row: top speed, rev-level cap, rpm low, rpm high. Row 0 is reverse; row r is gear r. */
    int[][] gearTable = new int[6][4];
    int gearIndex = 2, displayGear = 1, rpm = 1000, revLevel, wheelspin;
    int nitroCharge = 256, nitroRate, nitroTimer;
    int steerAngle, bodyRoll;

    private Road road;
    private int v, vy, top, accel, part, lastNitroInput, wrongFrames, stuckFrames, crashTimer, shiftTimer;
    private int frame, sparkTimer, clearFrames = 9;
    private boolean touching, skidding;
    private final Vector3D spark = new Vector3D(), centre = new Vector3D();
    /* Skid marks: a ring of quads (two a frame), and the last rear-wheel points */
    private final int[] skids = new int[32 * 12], skidColors = new int[32];
    private int skidCount, skidNext;
    private final int[] lastWheels = new int[6];
    private boolean lastSkid;

    void init(Road road, String carName, Vector3D start, Vector3D startHeading) {
        this.road = road;
        current = this;
        view = null;
        int car = 0;
        for (int i = 0; i < CarSelector.carNames.length; i++) {
            if (CarSelector.carNames[i].equals(carName)) {
                car = i;
                break;
            }
        }
        top = CarSelector.carStats[car][4] * 55000 / 36000;
        accel = 512 + (top - 350) * 4;
        chaseSpeed = top * 3 / 5;
        for (int r = 0; r < 6; r++) {
            gearTable[r][0] = r == 0 ? REVERSE_TOP : top * GEAR_TOP[r] / 100;
            gearTable[r][1] = 1024;
            gearTable[r][2] = r < 2 ? 1000 : 3400 + 150 * r;
            gearTable[r][3] = r == 0 ? 5000 : 7000;
        }
        location.set(start);
        yaw = startHeading.y & 4095;
        int at = road.locate(start.x, start.z, 0);
        segment = progressSegment = at >> 8;
        part = at & 0xFF;
        // A start just before the line reaches it before the first lap begins.
        lap = segment > road.segmentCount / 2 ? -1 : 0;
        location.y = road.heightAt(start.x, start.z, segment, part, true);
        flags = speed = v = vy = 0;
        nitroCharge = 256;
        setHeading();
    }

    /** Countdown and finish: no inputs; a moving car rolls on along the road, a stopped one stays. */
    void idle() {
        if (speed == 0) {
            v = 0;
            follow();
        } else {
            int d = wrap(road.heading(segment, part) - yaw);
            drive(Geometry.clamp(-d / 32, -1, 1), 0, false, 0, false, null, null, 0);
        }
        nitroRate = 0;
    }

    void beginFrame() {
        frame++;
        skidding = false;
        braking = false;
    }

    void updateSystems() {
        if (sparkTimer > 0) {
            sparkTimer--;
        }
        lightsOn = (flags & FLAG_REVERSE) != 0;
        // Nitro refills a unit in 256 frames of clean driving above 65 km/h, never while burning.
        nitroRate = (flags & (FLAG_NITRO | FLAG_CRASHED)) == 0 && !touching && speed > 100 ? 256 : 0;
    }

    /** One frame: steer +1 left / -1 right, pedal +1 accelerator / -1 brake, nitroInput +1 starts / -1 ends nitro. */
    void drive(int steer, int pedal, boolean handbrake, int nitroInput, boolean reverse,
            TrackCache[] traffic, TrackCache[] cars, int carCount) {
        if (speed != v >> 8) {
            v = speed << 8; // RaceScene bleeds speed after the finish
        }
        boolean air = (flags & FLAG_AIRBORNE) != 0;
        if (crashTimer > 0 && --crashTimer == 0) {
            flags &= ~FLAG_CRASHED;
        }
        if (shiftTimer > 0) {
            shiftTimer--;
        }
        // Nitro: +1 starts a burn on a whole stored unit, -1 or the end of the timer spends it.
        if ((flags & FLAG_NITRO) == 0) {
            if (nitroInput == 1 && lastNitroInput != 1 && nitroCharge >= 256) {
                flags |= FLAG_NITRO;
                nitroTimer = NITRO_DURATION;
            }
        } else if (nitroInput == -1 || --nitroTimer <= 0) {
            flags &= ~FLAG_NITRO;
            nitroTimer = 0;
            nitroCharge -= 256;
        }
        lastNitroInput = nitroInput;
        boolean nitro = (flags & FLAG_NITRO) != 0;
        int limit = (nitro ? top * 5 / 4 : top) << 8;

        // Engine and brakes; the reverse gear takes a held brake once the car has stopped.
        if (reverse && pedal < 0 && (v == 0 || (flags & FLAG_REVERSE) != 0)) {
            flags |= FLAG_REVERSE;
            v = Math.min(v + 40, REVERSE_TOP << 8);
        } else if ((flags & FLAG_REVERSE) != 0) {
            braking = pedal > 0;
            v -= pedal > 0 ? BRAKE : 96;
            if (v <= 0) {
                v = 0;
                flags &= ~FLAG_REVERSE;
            }
        } else if (!air) {
            long drag = (long) accel * v / limit * v / limit;
            if (pedal > 0 && crashTimer == 0) {
                int a = accel + (nitro ? 384 : 0);
                if (wheelspin > 0 || shiftTimer > 0) {
                    a /= 3;
                }
                v += a - (int) drag;
            } else {
                v -= 16 + (int) drag;
            }
            if (pedal < 0 && v > 0) {
                v -= BRAKE;
                braking = true;
            }
            if (handbrake && v > 0) {
                v -= HANDBRAKE;
                braking = true;
                skidding = v > 40 << 8;
            }
        }
        if (v < 0) {
            v = 0;
        }
        if (wheelspin > 0) {
            wheelspin--;
            skidding = true;
        }
        speed = v >> 8;
        boolean back = (flags & FLAG_REVERSE) != 0;

        // Steering: the wheels turn toward the input; the car turns with speed, less near the top.
        steerAngle += Geometry.clamp(steer * -192 - steerAngle, -48, 48);
        int turn = 0;
        if (!air) {
            turn = steerAngle * 72 / 192 * Math.min(speed, 120) / 120 * (2 * top - speed) / (2 * top);
            if (handbrake) {
                turn = turn * 3 / 2;
            }
            yaw = (yaw + (back ? -turn : turn)) & 4095;
        }
        bodyRoll += Geometry.clamp(turn * speed / 200 - bodyRoll, -16, 16);
        setHeading();

        int travel = back ? yaw + 2048 : yaw;
        location.x += Geometry.sin(travel) * speed / Geometry.ONE;
        location.z += Geometry.cos(travel) * speed / Geometry.ONE;

        if (cars != null) {
            for (int i = 0; i < carCount && i < cars.length; i++) {
                hit(cars[i], travel);
            }
        }
        if (traffic != null) {
            for (int i = 0; i < traffic.length; i++) {
                hit(traffic[i], travel);
            }
        }
        follow();

        // Gears: up past a gear's top, down below 85% of the one under it.
        int row = gearIndex - 1;
        if (back) {
            row = 0;
        } else {
            if (row < 1) {
                row = 1;
            }
            if (row < 5 && speed > gearTable[row][0]) {
                row++;
                shiftTimer = 3;
            } else if (row > 1 && speed < gearTable[row - 1][0] * 85 / 100) {
                row--;
            }
        }
        int lo = row > 1 ? gearTable[row - 1][0] * 85 / 100 : 0;
        int frac = Geometry.clamp((speed - lo) * Geometry.ONE / Math.max(1, gearTable[row][0] - lo), 0, Geometry.ONE);
        if (wheelspin > 0) {
            frac = 3500;
        }
        gearIndex = row + 1;
        displayGear = back ? -1 : row;
        revLevel = frac * gearTable[row][1] / Geometry.ONE;
        rpm = gearTable[row][2] + throttleCurve(frac) * (gearTable[row][3] - gearTable[row][2]) / Geometry.ONE;

        // Stuck: the accelerator held and the car not getting anywhere.
        stuckFrames = pedal > 0 && !back && speed < 8 ? stuckFrames + 1 : 0;
        flags = stuckFrames > 30 ? flags | FLAG_STUCK : flags & ~FLAG_STUCK;

        addSkids();
    }

    /** Keeps the car on the road and on the ground; updates segment, lap and the wrong-way alert. */
    private void follow() {
        int at = road.locate(location.x, location.z, segment);
        int seg = at >> 8;
        part = at & 0xFF;
        int lat = road.lateral(location.x, location.z, seg, part);
        int lim = Road.HALF_WIDTH - CAR_HALF_WIDTH;
        int roadYaw = road.heading(seg, part);
        // A new hit needs 8 frames clear of the edge since the last one (clearFrames).
        clearFrames = touching ? 0 : clearFrames + 1;
        touching = lat > lim || lat < -lim;
        if (touching) {
            // The edge pushes the car back, turns it along the road and scrubs speed by the angle.
            road.centre(seg, part, centre);
            int ox = location.x - centre.x;
            int oz = location.z - centre.z;
            int len = Math.max(1, Geometry.sqrt((long) ox * ox + (long) oz * oz));
            location.x = centre.x + ox * lim / len;
            location.z = centre.z + oz * lim / len;
            int travel = (flags & FLAG_REVERSE) != 0 ? yaw + 2048 : yaw;
            int d = wrap(roadYaw - travel);
            if (d > 1024 || d < -1024) {
                d = wrap(d + 2048);
            }
            // Only a car moving into the edge is turned and slowed.
            if ((long) Geometry.sin(travel) * ox + (long) Geometry.cos(travel) * oz > 0) {
                if ((flags & FLAG_AIRBORNE) == 0) {
                    yaw = (yaw + d / 2) & 4095;
                    setHeading();
                }
                v -= (int) ((long) v * Math.abs(Geometry.sin(d)) / (2 * Geometry.ONE)) + v / 256;
                speed = v >> 8;
            }
            if (clearFrames > 8) {
                lapHits++;
            }
            if (speed > 20) {
                spark.set(location.x + ox * CAR_HALF_WIDTH / len, location.y + 30, location.z + oz * CAR_HALF_WIDTH / len);
                sparkTimer = 3;
            }
        }
        // Height: the car falls no faster than gravity, so a sharp drop leaves it in the air.
        int ground = road.heightAt(location.x, location.z, seg, part, true);
        int fly = location.y + (vy > 0 ? vy / 2 : vy) - GRAVITY;
        if ((flags & FLAG_AIRBORNE) != 0 || ground < fly - 8) {
            vy -= GRAVITY;
            location.y += vy;
            flags |= FLAG_AIRBORNE;
            if (location.y <= ground) {
                location.y = ground;
                vy = 0;
                flags &= ~FLAG_AIRBORNE;
            }
        } else {
            vy = ground - location.y;
            location.y = ground;
        }

        // Progress counts only segments reached in order; passing the last one into 0 ends a lap.
        int n = road.segmentCount;
        int ahead = (seg - progressSegment + n) % n;
        if (ahead >= 1 && ahead <= 3) {
            if (seg < progressSegment) {
                lap++;
            }
            progressSegment = seg;
        }
        segment = seg;
        int d = wrap(roadYaw - yaw);
        wrongFrames = d > 1280 || d < -1280 ? wrongFrames + 1 : 0;
        alertActive = wrongFrames > 8;
    }

    /** A hit with another car: both slow down, the cars are pushed apart, a hard one crashes. */
    private void hit(TrackCache c, int travel) {
        if (c == null || !c.active) {
            return;
        }
        int dx = c.position.x - location.x;
        int dz = c.position.z - location.z;
        if (Math.abs(dx) >= HIT_DISTANCE || Math.abs(dz) >= HIT_DISTANCE || Math.abs(c.position.y - location.y) > 200) {
            return;
        }
        int dist = Geometry.sqrt((long) dx * dx + (long) dz * dz);
        if (dist >= HIT_DISTANCE) {
            return;
        }
        dist = Math.max(1, dist);
        int mine = (Geometry.sin(travel) * dx + Geometry.cos(travel) * dz) / dist * speed / Geometry.ONE;
        int theirs = (c.direction.x * dx + c.direction.z * dz) / dist * c.speed / Geometry.ONE;
        location.x -= dx * (HIT_DISTANCE - dist) / dist;
        location.z -= dz * (HIT_DISTANCE - dist) / dist;
        int closing = mine - theirs;
        if (closing <= 0) {
            return;
        }
        v = mine > 0 ? v - (closing * 3 / 4 << 8) : v + (closing / 2 << 8);
        v = Math.max(0, v);
        c.speed = c.speed * 3 / 4;
        lapHits++;
        spark.set(location.x + dx / 2, location.y + 40, location.z + dz / 2);
        sparkTimer = 4;
        if (closing > HARD_HIT) {
            flags |= FLAG_CRASHED;
            crashTimer = 24;
            v /= 4;
            c.speed /= 4;
        }
        speed = v >> 8;
    }

    /** Gives back the view RaceScene left when reversing began, once the car stops reversing. */
    private boolean wasReversing;

    void updateCamera(Camera camera) {
        boolean back = (flags & FLAG_REVERSE) != 0;
        if (wasReversing && !back) {
            camera.mode = camera.previousMode;
        }
        wasReversing = back;
    }

    /** Lays two skid quads (one a rear wheel) from the last frame's wheel points. */
    private void addSkids() {
        int s = Geometry.sin(yaw), c = Geometry.cos(yaw);
        int bx = location.x - s * 120 / Geometry.ONE, bz = location.z - c * 120 / Geometry.ONE;
        int[] w = {bx + c * 70 / Geometry.ONE, location.y + 2, bz - s * 70 / Geometry.ONE, bx - c * 70 / Geometry.ONE, location.y + 2, bz + s * 70 / Geometry.ONE};
        if (skidding && lastSkid) {
            for (int k = 0; k < 6; k += 3) {
                int q = skidNext * 12;
                int ex = c * 8 / Geometry.ONE, ez = -s * 8 / Geometry.ONE;
                int[] p = {lastWheels[k] - ex, lastWheels[k + 1], lastWheels[k + 2] - ez,
                    lastWheels[k] + ex, lastWheels[k + 1], lastWheels[k + 2] + ez,
                    w[k] + ex, w[k + 1], w[k + 2] + ez, w[k] - ex, w[k + 1], w[k + 2] - ez};
                System.arraycopy(p, 0, skids, q, 12);
                skidColors[skidNext] = 0x202020;
                skidNext = (skidNext + 1) % 32;
                skidCount = Math.min(skidCount + 1, 32);
            }
        }
        System.arraycopy(w, 0, lastWheels, 0, 6);
        lastSkid = skidding;
    }

    void renderTrails(Renderer r) {
        if (view != null) {
            view.position.set(location);
        }
        if (skidCount > 0) {
            r.draw(null, Graphics3D.PRIMITIVE_QUADS, skidCount, skids, null, null, skidColors);
        }
    }

    /** The nitro flame: two flickering triangles out of the exhausts. */
    void renderEffects(Renderer r) {
        if ((flags & FLAG_NITRO) == 0) {
            return;
        }
        int s = Geometry.sin(yaw), c = Geometry.cos(yaw);
        int len = 230 + (frame % 3) * 40;
        int[] t = new int[18];
        for (int i = 0; i < 2; i++) {
            int side = i == 0 ? 35 : -35;
            int x = location.x - s * 200 / Geometry.ONE + c * side / Geometry.ONE;
            int z = location.z - c * 200 / Geometry.ONE - s * side / Geometry.ONE;
            int y = location.y + 30;
            int[] p = {x + c * 12 / Geometry.ONE, y, z - s * 12 / Geometry.ONE, x - c * 12 / Geometry.ONE, y, z + s * 12 / Geometry.ONE,
                location.x - s * len / Geometry.ONE + c * side / Geometry.ONE, y + 4, location.z - c * len / Geometry.ONE - s * side / Geometry.ONE};
            System.arraycopy(p, 0, t, i * 9, 9);
        }
        r.draw(null, Graphics3D.PRIMITIVE_TRIANGLES, 2, t, null, null, new int[] {0xFF8020, 0xFFD040});
    }

    /** Sparks where the car scrapes the edge or hits another car. */
    void renderOverlay(Renderer r) {
        if (sparkTimer == 0) {
            return;
        }
        int[] t = new int[27];
        for (int i = 0; i < 3; i++) {
            int a = frame * 700 + i * 1365;
            int dx = Geometry.sin(a) * 30 / Geometry.ONE, dz = Geometry.cos(a) * 30 / Geometry.ONE;
            int[] p = {spark.x, spark.y, spark.z, spark.x + dx, spark.y + 25, spark.z + dz,
                spark.x + dz / 2, spark.y + 10, spark.z - dx / 2};
            System.arraycopy(p, 0, t, i * 9, 9);
        }
        r.draw(null, Graphics3D.PRIMITIVE_TRIANGLES, 3, t, null, null, new int[] {0xFFFF80, 0xFFC030, 0xFFFFFF});
    }

    /** Engine response over 0..4096 of the rev range, 0..4096: quick at first, flatter near the top. */
    int throttleCurve(int x) {
        x = Geometry.clamp(x, 0, Geometry.ONE);
        return x * (2 * Geometry.ONE - x) / Geometry.ONE;
    }

    private void setHeading() {
        heading.set(Geometry.sin(yaw), 0, Geometry.cos(yaw));
    }

    private static int wrap(int a) {
        return ((a + 2048) & 4095) - 2048;
    }
}
