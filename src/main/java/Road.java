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
    public static final int SEGMENT_LENGTH = 4096;
    /** Half of the drivable width in world units. */
    public static final int HALF_WIDTH = 800;
    /** Centre line samples per segment. */
    static final int SAMPLES = 8;

    public int segmentCount;
    public int[] vertices;

    /** Turn of each segment and heading at each segment's start, 4096ths. */
    private int[] turns;
    private int[] headings;

    public void load(Track track) {
    }

    /** Turn of segment i (taken mod segmentCount) in 4096ths; + = right turn. */
    public int curvature(int i) {
        return turns[wrap(i)];
    }

    /** The road position nearest to (x, z), searched around nearSegment: segment << 8 | part. */
    public int locate(int x, int z, int nearSegment) {
        return 0;
    }

    /** Road surface height at (x, z), which lies at segment seg, part part (from locate). */
    public int heightAt(int x, int z, int seg, int part, boolean interpolate) {
        return 0;
    }

    /** Centre line point at seg (mod segmentCount), part 0..255; y is the road height. */
    public void centre(int seg, int part, Vector3D out) {
    }

    /** Travel direction at seg, part (4096ths). */
    public int heading(int seg, int part) {
        return 0;
    }

    /** Signed distance of (x, z) from the centre line at seg, part; + = right of travel. */
    public int lateral(int x, int z, int seg, int part) {
        return 0;
    }

    /** Once a frame: prepares the segments around the player's for drawing. */
    public void update(int playerSegment, boolean alert) {
    }

    /** Draws the road from band from to band to ahead of segment (3 segments a band). */
    public void renderSegments(Renderer renderer, int segment, int from, int to) {
    }

    /** Draws the posts beside the visible road in front of the camera. */
    public void renderScenery(Renderer renderer, int segment, Camera camera) {
    }

    /** Draws the start line and its gantry when near. */
    public void renderExtras(Renderer renderer) {
    }

    int wrap(int i) {
        i %= segmentCount;
        return i < 0 ? i + segmentCount : i;
    }
}
