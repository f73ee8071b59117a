import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * Integer maths of the race. Angles: 4096 a turn; heading h points along (sin h, 0, cos h), so 0 is
 * +z and 1024 is +x; the right of heading h is (cos h, 0, -sin h). y is up.
 */
public final class Geometry {
    public static final int ONE = 4096;
    public static final int FULL_ANGLE = 4096;

    public static int sin(int a) {
        return Util3D.sin(a);
    }

    public static int cos(int a) {
        return Util3D.cos(a);
    }

    public static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    /** b - a as a new vector. */
    public static Vector3D delta(Vector3D a, Vector3D b) {
        return new Vector3D(b.x - a.x, b.y - a.y, b.z - a.z);
    }

    public static long distance(Vector3D a, Vector3D b) {
        long dx = b.x - a.x;
        long dy = b.y - a.y;
        long dz = b.z - a.z;
        return sqrt(dx * dx + dy * dy + dz * dz);
    }

    public static int sqrt(long v) {
        return Util3D.sqrt(v);
    }

    /** Heading (0..4095) of the vector (dx, dz); 0 for a zero vector. */
    public static int atan2(int dx, int dz) {
        int ax = Math.abs(dx);
        int az = Math.abs(dz);
        if (ax == 0 && az == 0) {
            return 0;
        }
        int a = ax <= az ? atanRatio(ax, az) : 1024 - atanRatio(az, ax);
        if (dz < 0) {
            a = 2048 - a;
        }
        return dx < 0 ? (FULL_ANGLE - a) & 4095 : a;
    }

    /* Angle 0..512 whose tangent is num / den, for 0 <= num <= den. */
    private static int atanRatio(int num, int den) {
        int lo = 0;
        int hi = 512;
        while (lo < hi) {
            int mid = (lo + hi + 1) >> 1;
            if ((long) Util3D.sin(mid) * den <= (long) Util3D.cos(mid) * num) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return lo;
    }
}
