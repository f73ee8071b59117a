/*
 * Builds a Camera on a Player at a fixed place and heading, then checks the camera's three views.
 * It also checks where RaceScene.projectPoint puts points relative to the eye. For each view the
 * test steps the mode with update and calls apply(0). It then copies the camera's fov into the
 * scene's lastPerspective before projecting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.HashSet;

import org.junit.Test;

import com.mascotcapsule.micro3d.v3.Vector3D;

/** The race's view: the camera's views and where RaceScene.projectPoint puts world points. */
public class ViewTest {
    private final Player player = new Player();

    private Camera camera() {
        // A fixed location and yaw give every test the same eye points to compare.
        player.location.set(5000, 300, -2000);
        player.yaw = 700;
        return new Camera(null, player);
    }

    @Test
    public void viewKeyCyclesThroughThreeViewsAndOtherFramesKeepTheView() {
        Camera c = camera();
        assertEquals(Camera.MODE_CHASE, c.mode);
        HashSet<Integer> modes = new HashSet<>();
        HashSet<String> eyes = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            int mode = c.mode;
            // update(MODE_CHASE) keeps the mode and update(MODE_CYCLE) steps it. Three steps visit
            // cockpit and bumper and come back to chase.
            c.update(Camera.MODE_CHASE);
            assertEquals("a frame without the view key keeps the view", mode, c.mode);
            modes.add(mode);
            eyes.add(c.position.x + "," + c.position.y + "," + c.position.z);
            c.update(Camera.MODE_CYCLE);
        }
        assertEquals(Camera.MODE_CHASE, c.mode);
        assertEquals(3, modes.size());
        assertTrue(modes.contains(Camera.MODE_COCKPIT) && modes.contains(Camera.MODE_BUMPER));
        assertEquals("each view has its own eye point", 3, eyes.size());
    }

    @Test
    public void projectPointPutsWhatLiesAheadAtTheCentreAndKeepsRightAndUp() throws Exception {
        Camera c = camera();
        Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Object unsafe = f.get(null);
        // The scene without its constructor (that needs the running game): projectPoint reads
        // only camera and lastPerspective.
        RaceScene scene = (RaceScene) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, RaceScene.class);
        set(scene, "camera", c);
        Vector3D s = new Vector3D();
        for (int view = 0; view < 3; view++) {
            c.update(Camera.MODE_CYCLE);
            c.apply(0);
            set(scene, "lastPerspective", c.fov);
            int h = c.angle.x;
            // Geometry's sin and cos carry a 4096 scale, hence >> 24 after two factors and / 4096
            // after one. The point lies 3000 along heading h and pitch angle.y * 2, so it must
            // project to the centre, 88 and 110.
            int cp = Geometry.cos(c.angle.y * 2);
            Vector3D ahead = new Vector3D(c.position.x + (int) (3000L * Geometry.sin(h) * cp >> 24),
                    c.position.y + 3000 * Geometry.sin(c.angle.y * 2) / 4096,
                    c.position.z + (int) (3000L * Geometry.cos(h) * cp >> 24));
            assertTrue(scene.projectPoint(ahead, s));
            assertEquals("view " + c.mode, 88, s.x);
            assertEquals("view " + c.mode, 110, s.y);
            // The right of heading h is (cos h, 0, -sin h); y is up.
            Vector3D right = new Vector3D(ahead.x + Geometry.cos(h) / 8, ahead.y, ahead.z - Geometry.sin(h) / 8);
            assertTrue(scene.projectPoint(right, s));
            // cos(h)/8 is 512 at full scale. A point that far to the right lands right of column
            // 100 on the centre row. The same distance up lands above row 95, and the mirrored
            // point behind the eye is not projected.
            assertTrue(s.x > 100 && Math.abs(s.y - 110) < 3);
            ahead.y += 512;
            assertTrue(scene.projectPoint(ahead, s));
            assertTrue(s.y < 95 && Math.abs(s.x - 88) < 3);
            Vector3D behind = new Vector3D(2 * c.position.x - ahead.x, c.position.y, 2 * c.position.z - ahead.z);
            assertFalse(scene.projectPoint(behind, s));
            // The chase view shows the car's roof below the centre; the others sit in the car.
            Vector3D roof = new Vector3D(player.location.x, player.location.y + 90, player.location.z);
            boolean seen = scene.projectPoint(roof, s);
            // In the chase view the roof must lie within 2 columns of the centre and between rows
            // 110 and 176.
            assertEquals(c.mode == Camera.MODE_CHASE, seen && Math.abs(s.x - 88) < 2 && s.y > 110 && s.y < 176);
        }
    }

    private static void set(Object o, String name, Object value) throws Exception {
        // getDeclaredField plus setAccessible reaches RaceScene's own fields whatever their
        // access.
        Field f = RaceScene.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }
}
