import javax.microedition.lcdui.Graphics;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * The car picker of screen 2: the five cars, which of them the save owns, and the selected car
 * turning as a 3D preview. Indices are the unlock indices of GameMain's stageTable and stageInfo.
 */
public class CarSelector {
    /** Unlock order: a fresh save owns starterCar, career stages 1..4 give the others. */
    static final int starterCar = 1;
    static final int secondCar  = 0;
    static final int thirdCar   = 2;
    static final int fourthCar  = 3;
    static final int fifthCar   = 4;

    static String[] carNames  = { "OSTRADA", "KELTOR", "NORVANE", "VASQUILL", "ZERRIN" };
    static String[] logoNames = { "ostrada", "keltor", "norvane", "vasquill", "zerrin" };
    /** Column of the car's flag in flag_car.png and of its name in carNames. */
    static int[] carIndexMap  = { 0, 1, 2, 3, 4 };
    /** Engine V a.b litres, power in hp, 0-100 km/h in hundredths of a second, top speed in km/h. */
    static int[][] carStats = {
            { 2, 8, 240, 615, 252 },
            { 2, 0, 180, 712, 238 },
            { 3, 6, 310, 548, 245 },
            { 4, 2, 390, 461, 234 },
            { 5, 5, 480, 398, 232 }
    };
    static int[] colors = { 0xC8A030, 0x3070C0, 0x30A050, 0xC03030, 0xE0E0E0 };

    public int selected;
    private boolean[] unlocks;

    /* The preview: built on the first paint after construction, onResume or dispose. */
    private Renderer renderer;
    private CarView view;
    private int viewCar = -1;
    private int yaw;

    public CarSelector(boolean[] unlockOwned) {
        unlocks = unlockOwned;
        reset();
    }

    static String modelFor(String carName) {
        return "/Cars/" + carName.toLowerCase() + ".mbac";
    }

    public int getCount() {
        return carNames.length;
    }

    public boolean isUnlocked(int car) {
        return unlocks[car];
    }

    public void setUnlocks(boolean[] unlockOwned) {
        unlocks = unlockOwned;
    }

    /** Back to the starter car (always owned), seen from the front. */
    public void reset() {
        selected = starterCar;
        yaw = 0;
    }

    /** Next or previous car, wrapping; locked cars can be looked at. */
    public void move(boolean next) {
        selected = (selected + (next ? 1 : getCount() - 1)) % getCount();
        yaw = 0;
    }

    /** String id of the selected car's title. */
    public int getCarValue() {
        return 10 + selected;
    }

    /** The canvas is shown again: the next paint sets the 3D view up afresh. */
    public void onResume() {
        renderer = null;
    }

    /** Leaving the picker: drops the preview's renderer and model. */
    public void dispose() {
        renderer = null;
        view = null;
        viewCar = -1;
    }

    /** Draws the selected car turning in the middle of the screen (y 49..140), as the race draws it. */
    public void paint(Graphics g) {
        if (renderer == null) {
            renderer = new Renderer();
            renderer.layout.setPerspective(32, 30000, 512);
            renderer.layout.setCenter(88, 98);
            AffineTrans eye = new AffineTrans();
            eye.lookAt(new Vector3D(0, 300, -900), new Vector3D(0, -300, 900), new Vector3D(0, Geometry.ONE, 0));
            renderer.layout.setAffineTrans(eye);
        }

        // As in the race, a failed 3D pass is skipped so the rest of the screen still draws.
        try {
            if (viewCar != selected) {
                view = new CarView(carNames[selected], StringTable.getString(0, getCarValue()),
                        modelFor(carNames[selected]), true, colors[selected]);
                viewCar = selected;
            }

            renderer.g3d.bind(g);

            try {
                view.render(renderer, yaw, 0, 0);
                renderer.flush();
            }
            finally {
                renderer.g3d.release(g);
            }
        }
        catch (Exception e) {
        }

        yaw = (yaw + 32) & 4095;
    }
}
