import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * The race's eye: chase (behind and above the car), cockpit and bumper views of the player's
 * car. update places it from the car, apply builds viewTrans. RaceScene stores previousMode and
 * leaves cockpit for chase when the car starts reversing; Player.updateCamera gives the view back.
 */
public class Camera {
    public static final int MODE_CHASE = 0;
    public static final int MODE_COCKPIT = 1;
    public static final int MODE_BUMPER = 2;
    /* Asks update for the next view */
    public static final int MODE_CYCLE = 3;

    /* Per view: eye behind the car, eye height, look point ahead, look point height, fov degrees */
    private static final int[][] VIEWS = {
        {480, Player.CAMERA_HEIGHT, 400, 60, 60},
        {-20, Player.CAMERA_HEIGHT * 11 / 20, 1000, 90, 70},
        {-220, 50, 1000, 40, 75}
    };
    private static final Vector3D UP = new Vector3D(0, Geometry.ONE, 0);

    public Vector3D position = new Vector3D();
    /* x: heading (4096 a turn), y: pitch (2048 a turn, + looks up) */
    public Vector3D angle = new Vector3D();
    public int fov;
    public AffineTrans viewTrans = new AffineTrans();
    public int mode = MODE_CHASE;
    public int previousMode = MODE_CHASE;

    private final Player player;
    private final Vector3D target = new Vector3D();
    private int heading;
    private int placedMode = -1;

    public Camera(Road road, Player player) {
        this.player = player;
        update(MODE_CHASE);
        apply(0);
    }

    /** MODE_CYCLE moves to the next view (and makes it the one to come back to); else keeps it. */
    public void update(int request) {
        if (request == MODE_CYCLE) {
            mode = (mode + 1) % 3;
            previousMode = mode;
        }
        int[] v = VIEWS[mode];
        // The chase view swings after the car; a new view starts square behind it.
        if (mode == MODE_CHASE && placedMode == mode) {
            heading = heading + (((player.yaw - heading + 2048) & 4095) - 2048 >> 2) & 4095;
        } else {
            heading = player.yaw;
        }
        placedMode = mode;
        int s = Geometry.sin(heading);
        int c = Geometry.cos(heading);
        Vector3D at = player.location;
        position.set(at.x - v[0] * s / Geometry.ONE, at.y + v[1], at.z - v[0] * c / Geometry.ONE);
        target.set(at.x + v[2] * s / Geometry.ONE, at.y + v[3], at.z + v[2] * c / Geometry.ONE);
        fov = v[4];
    }

    /** Builds viewTrans; heightCompensation is minus the lift given to position since update. */
    public void apply(int heightCompensation) {
        Vector3D look = Geometry.delta(position, target);
        look.y -= heightCompensation;
        viewTrans.lookAt(position, look, UP);
        angle.x = Geometry.atan2(look.x, look.z);
        int pitch = Geometry.atan2(look.y, Geometry.sqrt((long) look.x * look.x + (long) look.z * look.z));
        angle.y = (pitch > 2048 ? pitch - Geometry.FULL_ANGLE : pitch) / 2;
    }
}
