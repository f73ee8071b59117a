import javax.microedition.lcdui.Graphics;

import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * What lies beyond the road: a 2D sky and ground for the camera's angles, and two rings of hills
 * around the car in 3D (far mountains behind the road, nearer hills in front of them).
 */
public class Horizon {
    private static final int SLICES = 16;
    private static final int SKY_TOP = 0x2858B8;
    private static final int SKY_LOW = 0xB8D8F0;
    private static final int GROUND = 0x4E6A34;
    private static final int[] CLOUDS = {20, 95, 160, 250, 310};

    /* Ring vertices relative to the car, colours per quad, the buffer handed to the renderer */
    private final int[][] rings = new int[2][];
    private final int[][] colors = new int[2][];
    private final int[] vertices = new int[SLICES * 12];

    /** Each track (told apart by its segment count) gets its own skyline. */
    public Horizon(int segmentCount) {
        int seed = segmentCount * 7919 + 13;
        for (int layer = 0; layer < 2; layer++) {
            int radius = layer == 0 ? 26000 : 14000;
            int low = layer == 0 ? 2500 : 300;
            int range = layer == 0 ? 4000 : 900;
            int[] peak = new int[SLICES + 1];
            for (int i = 0; i < SLICES; i++) {
                seed = seed * 1103515245 + 12345;
                peak[i] = low + ((seed >>> 8) % range);
            }
            peak[SLICES] = peak[0];
            int[] v = new int[SLICES * 12];
            int[] c = new int[SLICES];
            for (int i = 0; i < SLICES; i++) {
                int a0 = i * Geometry.FULL_ANGLE / SLICES;
                int a1 = (i + 1) * Geometry.FULL_ANGLE / SLICES;
                int k = i * 12;
                corner(v, k, a0, radius, 0);
                corner(v, k + 3, a0, radius, peak[i]);
                corner(v, k + 6, a1, radius, peak[i + 1]);
                corner(v, k + 9, a1, radius, 0);
                c[i] = layer == 0 ? ((i & 1) == 0 ? 0x6078A0 : 0x587098) : ((i & 1) == 0 ? 0x3C6E2C : 0x467A34);
            }
            rings[layer] = v;
            colors[layer] = c;
        }
    }

    /* Point at heading a, distance radius, height y above the ring's foot (800 below the car) */
    private static void corner(int[] v, int k, int a, int radius, int y) {
        v[k] = radius * Geometry.sin(a) / Geometry.ONE;
        v[k + 1] = y - 800;
        v[k + 2] = radius * Geometry.cos(a) / Geometry.ONE;
    }

    /** Sky gradient and ground for a view turned degreesH right and pitched degreesV up. */
    public void drawSky(Graphics g, int degreesH, int degreesV) {
        // About 2.7 pixels a degree of pitch around the view's centre row 88
        int horizonY = Geometry.clamp(88 + degreesV * 8 / 3, 0, 220);
        for (int i = 0; i < 8; i++) {
            int y0 = horizonY * i / 8;
            g.setColor(mix(SKY_TOP, SKY_LOW, i, 7));
            g.fillRect(0, y0, 176, horizonY * (i + 1) / 8 - y0);
        }
        g.setColor(GROUND);
        g.fillRect(0, horizonY, 176, 220 - horizonY);
        // Clouds keep their bearing, so they slide left as the view turns right
        g.setColor(0xF0F4FA);
        for (int i = 0; i < CLOUDS.length; i++) {
            int off = ((CLOUDS[i] - degreesH) % 360 + 540) % 360 - 180;
            if (off > -45 && off < 45) {
                g.fillRoundRect(88 + off * 3 - 22, horizonY - 34 - (i % 3) * 14, 44, 10, 10, 10);
            }
        }
    }

    private static int mix(int a, int b, int i, int n) {
        int r = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            int ca = a >> shift & 0xFF;
            int cb = b >> shift & 0xFF;
            r |= (ca + (cb - ca) * i / n) << shift;
        }
        return r;
    }

    /** layer -1: the far mountains, 1: the nearer hills; both ride along with the car. */
    public void render(Renderer renderer, Player player, int layer) {
        int[] ring = rings[layer < 0 ? 0 : 1];
        Vector3D at = player.location;
        for (int i = 0; i < ring.length; i += 3) {
            vertices[i] = at.x + ring[i];
            vertices[i + 1] = at.y + ring[i + 1];
            vertices[i + 2] = at.z + ring[i + 2];
        }
        renderer.draw(null, Graphics3D.PRIMITIVE_QUADS, SLICES, vertices, null, null, colors[layer < 0 ? 0 : 1]);
    }
}
