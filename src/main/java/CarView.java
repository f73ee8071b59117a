import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * Draws a car at position with its heading, steering and body roll: the car's model, or a box
 * car when the model cannot be read, and its lights. The first CarView built after Player.init
 * is the player's: it comes back to the player's place after every other car it draws.
 */
final class CarView {
    public final Vector3D position = new Vector3D();
    /* 2 braking, 1 lights on */
    int lights;
    String name, title;
    private Figure figure;
    private final int colour;
    private Player owner;

    /* Box car, local units (x right, y up, z forward): body, cabin, as x0 x1 y0 y1 z0 z1 */
    private static final int[][] BOXES = {{-80, 80, 15, 70, -200, 200}, {-65, 65, 70, 120, -110, 60}};

    CarView(String name, String title, String modelName, boolean detailed, int colour) {
        this.name = name;
        this.title = title;
        this.colour = colour;
        try {
            figure = new Figure(modelName);
            if (GameMain.carTexture != null) {
                figure.setTexture(GameMain.carTexture);
            }
        } catch (Exception e) {
            figure = null;
        }
        Player p = Player.current;
        if (p != null && p.view == null) {
            p.view = this;
            owner = p;
            position.set(p.location);
            Player.current = null;
        }
    }

    void render(Renderer renderer, int yaw, int steerAngle, int bodyRoll) {
        AffineTrans place = new AffineTrans();
        place.rotationY(yaw);
        AffineTrans roll = new AffineTrans();
        roll.rotationZ(bodyRoll);
        place.mul(roll);
        place.m03 = position.x;
        place.m13 = position.y;
        place.m23 = position.z;
        try {
            if (figure != null) {
                renderer.drawModel(figure, place);
            } else {
                drawBox(renderer, place, steerAngle);
            }
            // Rear lights: red while braking, white with the lights on.
            if (lights != 0) {
                int[] q = new int[24];
                int n = 0;
                for (int side = -1; side <= 1; side += 2) {
                    n = quad(place, q, n, side * 70, side * 40, 45, 60, -202, -202);
                }
                renderer.draw(null, Graphics3D.PRIMITIVE_QUADS, 2, q, null, null,
                        (lights & 2) != 0 ? new int[] {0xFF2020, 0xFF2020} : new int[] {0xFFFFF0, 0xFFFFF0});
            }
        } finally {
            if (owner != null) {
                position.set(owner.location);
            }
        }
    }

    private void drawBox(Renderer renderer, AffineTrans place, int steerAngle) {
        int[] q = new int[14 * 12];
        int[] c = new int[14];
        int n = 0;
        int dark = (colour >> 2 & 0x3F3F3F) * 3;
        for (int b = 0; b < 2; b++) {
            int[] k = BOXES[b];
            n = quad(place, q, n, k[0], k[1], k[3], k[3], k[5], k[4]);
            n = quad(place, q, n, k[0], k[0], k[2], k[3], k[4], k[5]);
            n = quad(place, q, n, k[1], k[1], k[2], k[3], k[5], k[4]);
            n = quad(place, q, n, k[0], k[1], k[2], k[3], k[5], k[5]);
            n = quad(place, q, n, k[1], k[0], k[2], k[3], k[4], k[4]);
            for (int i = 0; i < 5; i++) {
                c[b * 5 + i] = i == 0 ? colour : dark;
            }
        }
        // Wheels: one quad a wheel, the front ones turned with the steering.
        int s = Geometry.sin(steerAngle) * 35 / Geometry.ONE, co = Geometry.cos(steerAngle) * 35 / Geometry.ONE;
        for (int w = 0; w < 4; w++) {
            int x = (w & 1) == 0 ? -84 : 84, z = w < 2 ? 130 : -130;
            int dx = w < 2 ? s : 0, dz = w < 2 ? co : 35;
            n = quad(place, q, n, x - dx, x + dx, 0, 50, z - dz, z + dz);
            c[10 + w] = 0x181818;
        }
        renderer.draw(null, Graphics3D.PRIMITIVE_QUADS, 14, q, null, null, c);
    }

    /** One quad from (x0, y0, z0) over y and then x/z to (x1, y1, z1), placed in the world. */
    private static int quad(AffineTrans place, int[] out, int n, int x0, int x1, int y0, int y1, int z0, int z1) {
        int[] p = {x0, y0, z0, x0, y1, z0, x1, y1, z1, x1, y0, z1};
        if (y0 == y1) {
            p[5] = z1;
            p[11] = z0;
        }
        Vector3D v = new Vector3D();
        for (int i = 0; i < 12; i += 3) {
            v.set(p[i], p[i + 1], p[i + 2]);
            Vector3D w = place.transform(v);
            out[n++] = w.x;
            out[n++] = w.y;
            out[n++] = w.z;
        }
        return n;
    }
}
