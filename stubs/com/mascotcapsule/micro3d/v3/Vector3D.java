// Stand-in for the phone's 3D API (com.mascotcapsule.micro3d.v3): written from the game's calls.
package com.mascotcapsule.micro3d.v3;

/** An integer vector; as a direction, 4096 is a length of 1. */
public class Vector3D {
    public int x;
    public int y;
    public int z;

    public Vector3D() {
    }

    public Vector3D(int x, int y, int z) {
        set(x, y, z);
    }

    public Vector3D(Vector3D v) {
        set(v);
    }

    public void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void set(Vector3D v) {
        set(v.x, v.y, v.z);
    }

    /** Scales this vector to length 4096; a zero vector stays zero. */
    public void unit() {
        long len = Util3D.sqrt((long) x * x + (long) y * y + (long) z * z);
        if (len != 0) {
            set((int) (x * 4096L / len), (int) (y * 4096L / len), (int) (z * 4096L / len));
        }
    }

    public static int innerProduct(Vector3D a, Vector3D b) {
        return a.x * b.x + a.y * b.y + a.z * b.z;
    }

    /** a x b scaled down by 4096, so two unit vectors give a unit-scaled vector. */
    public static Vector3D outerProduct(Vector3D a, Vector3D b) {
        return new Vector3D((int) (((long) a.y * b.z - (long) a.z * b.y) >> 12),
                (int) (((long) a.z * b.x - (long) a.x * b.z) >> 12),
                (int) (((long) a.x * b.y - (long) a.y * b.x) >> 12));
    }
}
