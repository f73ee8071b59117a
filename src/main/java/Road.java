import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * The road of a track: the centre line and edges of every segment, built from the Track.
 *
 * Units: world units (1 ~ 1 cm), y up; headings in 4096ths of a turn, h pointing along
 * (sin h, 0, cos h); a rising heading is a right turn, and right of travel at h is (cos h, 0, -sin h).
 * A position on the road is a segment and a part 0..255 along it (256 parts a segment).
 *
 * vertices: 12 header values, then 72 per segment (24 points x, y, z):
 * header [0..2] start point (centre of segment 0, part 0), [3] segment count, [4] start heading,
 * [5..11] unused; segment s at 12 + 72 s: points 0..7 the centre line at parts 0, 32, .. 224,
 * points 8..15 the left edge and 16..23 the right edge at the same parts. So the points at
 * +3 and +6 (parts 32 and 64) differ by a vector pointing back along the road, and [24..26]
 * (segment 0, part 128) is a second start point.
 */
public class Road {
    /** Length of a segment in world units. */
    public static final int SEGMENT_LENGTH = 3328;
    /** Half of the drivable width in world units. */
    public static final int HALF_WIDTH = 800;
    /* Centre line samples a segment, parts between samples */
    private static final int SAMPLES = 8;
    private static final int STEP = 256 / SAMPLES;
    /* Segments a draw band holds; band 0 starts one segment behind the player */
    private static final int BAND = 3;
    private static final int BANDS = 3;
    /* Posts beside the road: distance out from the edge, height */
    private static final int POST_OUT = 250;
    private static final int POST_HEIGHT = 350;

    public int segmentCount;
    public int[] vertices;

    /** Turn of each segment and heading at each segment's start, 4096ths. */
    private int[] turns;
    private int[] headings;

    /* Per band: road triangles and edge lines built by update, with their colours and counts */
    private final int[][] triangles = new int[BANDS][(BAND + 1) * SAMPLES * 2 * 9];
    private final int[][] triangleColours = new int[BANDS][(BAND + 1) * SAMPLES * 2];
    private final int[][] lines = new int[BANDS][(BAND + 1) * SAMPLES * 2 * 6];
    private final int[][] lineColours = new int[BANDS][(BAND + 1) * SAMPLES * 2];
    private final int[] triangleCount = new int[BANDS];
    private final int[] lineCount = new int[BANDS];
    private final int[] posts = new int[(BAND * BANDS + 1) * 4 * 6];
    private final int[] postColours = new int[(BAND * BANDS + 1) * 4];
    private final int[] startLine = new int[8 * 9];
    private int[] gantry;
    private static final int[] START_COLOURS = {0xFFFFFF, 0xFFFFFF, 0x202020, 0x202020, 0xFFFFFF, 0xFFFFFF, 0x202020, 0x202020};
    private static final int[] GANTRY_COLOURS = {0xC0C0C0, 0xC0C0C0, 0xFF2020};
    private int current;
    private int frame;

    public void load(Track track) {
        int n = track.segmentCount;
        segmentCount = n;
        turns = new int[n];
        System.arraycopy(track.turns, 0, turns, 0, n);
        headings = new int[n];
        vertices = new int[12 + 72 * n];
        // The centre line, integrated part by part in 4096ths of a unit.
        long x = 0;
        long z = 0;
        int y = 0;
        int h = track.startHeading;
        for (int s = 0; s < n; s++) {
            headings[s] = h & 4095;
            for (int k = 0; k < SAMPLES; k++) {
                int p = 12 + 72 * s + 3 * k;
                vertices[p] = (int) (x >> 12);
                vertices[p + 1] = y + track.rises[s] * k / SAMPLES;
                vertices[p + 2] = (int) (z >> 12);
                int mid = h + turns[s] * (2 * k + 1) / (2 * SAMPLES);
                x += (long) Geometry.sin(mid) * (SEGMENT_LENGTH / SAMPLES);
                z += (long) Geometry.cos(mid) * (SEGMENT_LENGTH / SAMPLES);
            }
            y += track.rises[s];
            h += turns[s];
        }
        // Rounding leaves the end a little off the start: spread that gap over the lap.
        int ex = (int) (x >> 12);
        int ez = (int) (z >> 12);
        for (int i = 0; i < n * SAMPLES; i++) {
            int p = 12 + 72 * (i / SAMPLES) + 3 * (i % SAMPLES);
            vertices[p] -= (int) ((long) ex * i / (n * SAMPLES));
            vertices[p + 2] -= (int) ((long) ez * i / (n * SAMPLES));
        }
        // Edges: out from the centre line along the right of travel.
        for (int s = 0; s < n; s++) {
            for (int k = 0; k < SAMPLES; k++) {
                int p = 12 + 72 * s + 3 * k;
                int a = heading(s, k * STEP);
                int rx = Geometry.cos(a) * HALF_WIDTH >> 12;
                int rz = -Geometry.sin(a) * HALF_WIDTH >> 12;
                vertices[p + 24] = vertices[p] - rx;
                vertices[p + 25] = vertices[p + 1];
                vertices[p + 26] = vertices[p + 2] - rz;
                vertices[p + 48] = vertices[p] + rx;
                vertices[p + 49] = vertices[p + 1];
                vertices[p + 50] = vertices[p + 2] + rz;
            }
        }
        vertices[0] = vertices[12];
        vertices[1] = vertices[13];
        vertices[2] = vertices[14];
        vertices[3] = n;
        vertices[4] = track.startHeading;
        buildStart();
    }

    /** Turn of segment i (taken mod segmentCount) in 4096ths; + = right turn. */
    public int curvature(int i) {
        return turns[wrap(i)];
    }

    /**
     * The road position nearest to (x, z): segment << 8 | part. Segments around nearSegment are
     * tried first, the whole lap when (x, z) lies far from them.
     */
    public int locate(int x, int z, int nearSegment) {
        long[] best = {Long.MAX_VALUE, 0};
        for (int s = nearSegment - 2; s <= nearSegment + 3; s++) {
            nearest(x, z, wrap(s), best);
        }
        if (best[0] > (long) SEGMENT_LENGTH * SEGMENT_LENGTH) {
            for (int s = 0; s < segmentCount; s++) {
                nearest(x, z, s, best);
            }
        }
        return (int) best[1];
    }

    /* Keeps in best the nearest point of segment s to (x, z) if nearer: {distance squared, seg << 8 | part}. */
    private void nearest(int x, int z, int s, long[] best) {
        for (int k = 0; k < SAMPLES; k++) {
            int p = 12 + 72 * s + 3 * k;
            int q = k < SAMPLES - 1 ? p + 3 : 12 + 72 * wrap(s + 1);
            long dx = vertices[q] - vertices[p];
            long dz = vertices[q + 2] - vertices[p + 2];
            long len = dx * dx + dz * dz;
            long t = len == 0 ? 0 : ((x - vertices[p]) * dx + (z - vertices[p + 2]) * dz) * STEP / len;
            t = t < 0 ? 0 : t > STEP - 1 ? STEP - 1 : t;
            long ox = x - vertices[p] - dx * t / STEP;
            long oz = z - vertices[p + 2] - dz * t / STEP;
            long d = ox * ox + oz * oz;
            if (d < best[0]) {
                best[0] = d;
                best[1] = s << 8 | k * STEP + t;
            }
        }
    }

    /**
     * Road surface height at (x, z), which lies at segment seg, part part (from locate); the road
     * is level across, so the height is the centre line's there. interpolate false gives the
     * height at the part's sample, without the slope between samples.
     */
    public int heightAt(int x, int z, int seg, int part, boolean interpolate) {
        int p = 12 + 72 * wrap(seg) + 3 * (part / STEP) + 1;
        if (!interpolate) {
            return vertices[p];
        }
        int q = part / STEP < SAMPLES - 1 ? p + 3 : 12 + 72 * wrap(seg + 1) + 1;
        return vertices[p] + (vertices[q] - vertices[p]) * (part % STEP) / STEP;
    }

    /** Centre line point at seg (mod segmentCount), part 0..255; y is the road height. */
    public void centre(int seg, int part, Vector3D out) {
        int p = 12 + 72 * wrap(seg) + 3 * (part / STEP);
        int q = part / STEP < SAMPLES - 1 ? p + 3 : 12 + 72 * wrap(seg + 1);
        int f = part % STEP;
        out.set(vertices[p] + (vertices[q] - vertices[p]) * f / STEP,
                vertices[p + 1] + (vertices[q + 1] - vertices[p + 1]) * f / STEP,
                vertices[p + 2] + (vertices[q + 2] - vertices[p + 2]) * f / STEP);
    }

    /** Travel direction at seg, part (4096ths, 0..4095). */
    public int heading(int seg, int part) {
        seg = wrap(seg);
        return headings[seg] + turns[seg] * part / 256 & 4095;
    }

    /** Signed distance of (x, z) from the centre line at seg, part; + = right of travel. */
    public int lateral(int x, int z, int seg, int part) {
        int p = 12 + 72 * wrap(seg) + 3 * (part / STEP);
        int q = part / STEP < SAMPLES - 1 ? p + 3 : 12 + 72 * wrap(seg + 1);
        int f = part % STEP;
        int cx = vertices[p] + (vertices[q] - vertices[p]) * f / STEP;
        int cz = vertices[p + 2] + (vertices[q + 2] - vertices[p + 2]) * f / STEP;
        int a = heading(seg, part);
        return (int) (((long) (x - cx) * Geometry.cos(a) - (long) (z - cz) * Geometry.sin(a)) >> 12);
    }

    /**
     * Once a frame: builds the road of the draw bands around the player's segment (band b holds
     * segments from playerSegment - 1 + 3 b). While alert is set the edge lines flash red and blue.
     */
    public void update(int playerSegment, boolean alert) {
        current = wrap(playerSegment);
        frame++;
        int edge = !alert ? 0xFFFFFF : (frame & 4) == 0 ? 0xFF2020 : 0x2040FF;
        for (int b = 0; b < BANDS; b++) {
            int[] tv = triangles[b];
            int[] lv = lines[b];
            int tc = 0;
            int lc = 0;
            int first = b == 0 ? current - 1 : current + b * BAND;
            for (int s = first; s < current + (b + 1) * BAND; s++) {
                int base = 12 + 72 * wrap(s);
                int next = 12 + 72 * wrap(s + 1);
                for (int k = 0; k < SAMPLES; k++) {
                    int l0 = base + 24 + 3 * k;
                    int r0 = l0 + 24;
                    int l1 = k < SAMPLES - 1 ? l0 + 3 : next + 24;
                    int r1 = l1 + 24;
                    int shade = (k & 1) == 0 ? 0x585860 : 0x606068;
                    triangleColours[b][tc] = shade;
                    put(tv, tc++ * 9, l0, r0, r1);
                    triangleColours[b][tc] = shade;
                    put(tv, tc++ * 9, l0, r1, l1);
                    int colour = (k & 1) == 0 ? edge : 0xC02020;
                    lineColours[b][lc] = colour;
                    put(lv, lc++ * 6, l0, l1, -1);
                    lineColours[b][lc] = colour;
                    put(lv, lc++ * 6, r0, r1, -1);
                }
            }
            triangleCount[b] = tc;
            lineCount[b] = lc;
        }
    }

    /* Copies the points of vertices at a, b and c (c < 0: none) to out from index o. */
    private void put(int[] out, int o, int a, int b, int c) {
        System.arraycopy(vertices, a, out, o, 3);
        System.arraycopy(vertices, b, out, o + 3, 3);
        if (c >= 0) {
            System.arraycopy(vertices, c, out, o + 6, 3);
        }
    }

    /**
     * Draws the road of bands from .. to - 1 (3 segments a band, band 0 nearest) that update built
     * around segment, the player's.
     */
    public void renderSegments(Renderer renderer, int segment, int from, int to) {
        for (int b = from; b < to && b < BANDS; b++) {
            renderer.draw(null, Graphics3D.PRIMITIVE_TRIANGLES, triangleCount[b], triangles[b], null, null, triangleColours[b]);
            renderer.draw(null, Graphics3D.PRIMITIVE_LINES, lineCount[b], lines[b], null, null, lineColours[b]);
        }
    }

    /** Draws the posts beside the visible road that lie in front of the camera. */
    public void renderScenery(Renderer renderer, int segment, Camera camera) {
        int fx = Geometry.sin(camera.angle.x);
        int fz = Geometry.cos(camera.angle.x);
        int count = 0;
        for (int s = segment - 1; s < segment + BAND * BANDS; s++) {
            for (int half = 0; half < 2; half++) {
                int p = 12 + 72 * wrap(s) + 3 * (half * SAMPLES / 2);
                for (int side = -1; side <= 1; side += 2) {
                    int e = p + (side < 0 ? 24 : 48);
                    int x = vertices[e] + (vertices[e] - vertices[p]) * POST_OUT / HALF_WIDTH;
                    int z = vertices[e + 2] + (vertices[e + 2] - vertices[p + 2]) * POST_OUT / HALF_WIDTH;
                    if ((long) (x - camera.position.x) * fx + (long) (z - camera.position.z) * fz <= 0) {
                        continue;
                    }
                    int o = count * 6;
                    posts[o] = posts[o + 3] = x;
                    posts[o + 1] = vertices[p + 1];
                    posts[o + 4] = vertices[p + 1] + POST_HEIGHT;
                    posts[o + 2] = posts[o + 5] = z;
                    postColours[count++] = side < 0 ? 0xE0E0E0 : 0xE0C000;
                }
            }
        }
        if (count > 0) {
            renderer.draw(null, Graphics3D.PRIMITIVE_LINES, count, posts, null, null, postColours);
        }
    }

    /** Draws the start line and its gantry while they are within the drawn road. */
    public void renderExtras(Renderer renderer) {
        int ahead = wrap(-current);
        if (ahead <= BAND * BANDS || ahead == segmentCount - 1) {
            renderer.draw(null, Graphics3D.PRIMITIVE_TRIANGLES, 8, startLine, null, null, START_COLOURS);
            renderer.draw(null, Graphics3D.PRIMITIVE_LINES, 3, gantry, null, null, GANTRY_COLOURS);
        }
    }

    /* The start line (four chequered squares across the road) and the gantry over it. */
    private void buildStart() {
        int x = vertices[12];
        int y = vertices[13];
        int z = vertices[14];
        int a = headings[0];
        int rx = Geometry.cos(a) * HALF_WIDTH >> 13;
        int rz = -Geometry.sin(a) * HALF_WIDTH >> 13;
        int dx = Geometry.sin(a) * 100 >> 12;
        int dz = Geometry.cos(a) * 100 >> 12;
        for (int i = 0; i < 4; i++) {
            int x0 = x + rx * (i - 2);
            int z0 = z + rz * (i - 2);
            int[] q = {x0, z0, x0 + rx, z0 + rz, x0 + rx + dx, z0 + rz + dz, x0, z0, x0 + rx + dx, z0 + rz + dz, x0 + dx, z0 + dz};
            for (int v = 0; v < 6; v++) {
                startLine[i * 18 + v * 3] = q[v * 2];
                startLine[i * 18 + v * 3 + 1] = y + 2;
                startLine[i * 18 + v * 3 + 2] = q[v * 2 + 1];
            }
        }
        int gx = rx * 5 / 2;
        int gz = rz * 5 / 2;
        int top = y + 600;
        gantry = new int[] {x - gx, y, z - gz, x - gx, top, z - gz, x + gx, y, z + gz,
                            x + gx, top, z + gz, x - gx, top, z - gz, x + gx, top, z + gz};
    }

    int wrap(int i) {
        i %= segmentCount;
        return i < 0 ? i + segmentCount : i;
    }
}
