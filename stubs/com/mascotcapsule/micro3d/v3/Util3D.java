// Stand-in for the phone's 3D API (com.mascotcapsule.micro3d.v3): written from the game's calls.
package com.mascotcapsule.micro3d.v3;

/** Integer trigonometry: 4096 angle units a turn, results scaled by 4096. */
public class Util3D {
    /* Quarter wave, sin of 0..1024 scaled by 4096, built by integer rotation at 2^30 scale. */
    private static final int[] QUARTER = new int[1025];

    static {
        long c = 1L << 30;
        long s = 0;
        // cos and sin of one angle unit (2 pi / 4096) at 2^30 scale
        long dc = 1073740561L;
        long ds = 1647099L;
        for (int i = 0; i <= 1024; i++) {
            QUARTER[i] = (int) ((s + (1L << 17)) >> 18);
            long nc = (c * dc - s * ds) >> 30;
            s = (s * dc + c * ds) >> 30;
            c = nc;
        }
        QUARTER[1024] = 4096;
    }

    public static int sin(int a) {
        a &= 4095;
        if (a <= 1024) {
            return QUARTER[a];
        } else if (a <= 2048) {
            return QUARTER[2048 - a];
        } else if (a <= 3072) {
            return -QUARTER[a - 2048];
        }
        return -QUARTER[4096 - a];
    }

    public static int cos(int a) {
        return sin(a + 1024);
    }

    /** Integer square root (rounded down); 0 for v <= 0. */
    public static int sqrt(long v) {
        long r = 0;
        long bit = 1L << 62;
        if (v <= 0) {
            return 0;
        }
        while (bit > v) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (v >= r + bit) {
                v -= r + bit;
                r = (r >> 1) + bit;
            } else {
                r >>= 1;
            }
            bit >>= 2;
        }
        return (int) r;
    }
}
