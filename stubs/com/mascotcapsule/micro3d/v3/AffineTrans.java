// Stand-in for the phone's 3D API (com.mascotcapsule.micro3d.v3): written from the game's calls.
package com.mascotcapsule.micro3d.v3;

/**
 * A 3x4 integer matrix, 4096 = 1.0 in the rotation part (m00..m22); m03, m13, m23 are the
 * translation. transform(v) gives M * (v, 1).
 */
public class AffineTrans {
    public int m00, m01, m02, m03;
    public int m10, m11, m12, m13;
    public int m20, m21, m22, m23;

    public AffineTrans() {
        setIdentity();
    }

    public AffineTrans(AffineTrans a) {
        set(a);
    }

    public void set(int[] m) {
        m00 = m[0]; m01 = m[1]; m02 = m[2]; m03 = m[3];
        m10 = m[4]; m11 = m[5]; m12 = m[6]; m13 = m[7];
        m20 = m[8]; m21 = m[9]; m22 = m[10]; m23 = m[11];
    }

    public void get(int[] m) {
        m[0] = m00; m[1] = m01; m[2] = m02; m[3] = m03;
        m[4] = m10; m[5] = m11; m[6] = m12; m[7] = m13;
        m[8] = m20; m[9] = m21; m[10] = m22; m[11] = m23;
    }

    public void set(AffineTrans a) {
        int[] m = new int[12];
        a.get(m);
        set(m);
    }

    public void setIdentity() {
        set(new int[] {4096, 0, 0, 0, 0, 4096, 0, 0, 0, 0, 4096, 0});
    }

    public Vector3D transform(Vector3D v) {
        return new Vector3D(
                (int) (((long) m00 * v.x + (long) m01 * v.y + (long) m02 * v.z) >> 12) + m03,
                (int) (((long) m10 * v.x + (long) m11 * v.y + (long) m12 * v.z) >> 12) + m13,
                (int) (((long) m20 * v.x + (long) m21 * v.y + (long) m22 * v.z) >> 12) + m23);
    }

    /** this = this * b */
    public void mul(AffineTrans b) {
        mul(this, b);
    }

    /** this = a * b (b applies first); this may be a or b. */
    public void mul(AffineTrans a, AffineTrans b) {
        int[] x = new int[12];
        int[] y = new int[12];
        int[] r = new int[12];
        a.get(x);
        b.get(y);
        for (int i = 0; i < 12; i += 4) {
            for (int j = 0; j < 4; j++) {
                long s = (long) x[i] * y[j] + (long) x[i + 1] * y[4 + j] + (long) x[i + 2] * y[8 + j];
                r[i + j] = (int) (s >> 12) + (j == 3 ? x[i + 3] : 0);
            }
        }
        set(r);
    }

    /** Rotations about one axis by an angle in 4096ths of a turn (replace the matrix). */
    public void rotationX(int a) {
        int s = Util3D.sin(a);
        int c = Util3D.cos(a);
        set(new int[] {4096, 0, 0, 0, 0, c, -s, 0, 0, s, c, 0});
    }

    /** Turns +z toward +x: rotationY(a) maps (0, 0, 1) to (sin a, 0, cos a). */
    public void rotationY(int a) {
        int s = Util3D.sin(a);
        int c = Util3D.cos(a);
        set(new int[] {c, 0, s, 0, 0, 4096, 0, 0, -s, 0, c, 0});
    }

    public void rotationZ(int a) {
        int s = Util3D.sin(a);
        int c = Util3D.cos(a);
        set(new int[] {c, -s, 0, 0, s, c, 0, 0, 0, 0, 4096, 0});
    }

    /**
     * View transform of an eye at position looking along the direction look, with up the world's
     * up: the eye goes to the origin, look to +z, the right of the view to +x and up to -y
     * (screen rows grow downward). Right is up x look, so looking along +z with +y up, +x is right.
     */
    public void lookAt(Vector3D position, Vector3D look, Vector3D up) {
        Vector3D f = new Vector3D(look);
        f.unit();
        Vector3D u = new Vector3D(up);
        u.unit();
        Vector3D r = Vector3D.outerProduct(u, f);
        r.unit();
        Vector3D d = Vector3D.outerProduct(r, f);
        d.unit();
        set(new int[] {r.x, r.y, r.z, 0, d.x, d.y, d.z, 0, f.x, f.y, f.z, 0});
        Vector3D t = transform(position);
        m03 = -t.x;
        m13 = -t.y;
        m23 = -t.z;
    }
}
