import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Quick race in race mode and in cop chase, on the phone. */
public class RaceJobsTest extends PhoneJob {
    private void go(int key, int screen) {
        p.press(key);
        p.waitScreen(screen, 30000);
    }

    /** First run to the main menu, then quick race, the mode (1 race, 3 cop chase), the first car and track. */
    private Object startRace(int mode, boolean unlock) {
        p = Phone.toMainMenu(false);
        // Cop chase is locked until career stage 3: the key sequence unlocks everything.
        for (int i = 0; unlock && i < 3 && !(Boolean) Phone.get(p.game(), "allUnlocked"); i++) {
            Phone.pause(500);
            p.keys('2', '3', '1', '9');
        }
        p.cursorTo(0);
        go(Phone.FIRE, 20);
        p.cursorTo(mode);
        go(Phone.FIRE, 2);
        go(Phone.FIRE, 4);
        go(Phone.FIRE, 7);
        Object race = p.race();
        p.waitUntil(() -> Phone.num(race, "startCountdown") == 0, 20000);
        return race;
    }

    /** Results menu: the second item leaves the race for the menus. */
    private void leave(Object race) {
        p.key(Phone.DOWN);
        p.waitUntil(() -> Phone.num(race, "menuCursor") == 1, 3000);
        p.key(Phone.FIRE);
        p.waitUntil(() -> p.race() == null && p.screen() != 7, 10000);
    }

    /** The results table's rows whose pixels change with the car's name, the game loop held still. */
    private int[] rowsNaming(Object race, Object car) {
        Object game = p.game();
        Object loop = Phone.get(game, "loopState");
        Phone.set(game, "loopState", (byte) 1);
        Phone.pause(300);
        Object driver = Phone.get(car, "driver");
        String name = (String) Phone.get(driver, "name");
        int[][] shots = new int[2][176 * 220];
        for (int i = 0; i < 2; i++) {
            Phone.set(driver, "name", i == 0 ? name : "");
            Image image = Image.createImage(176, 220);
            Phone.call(race, "drawResults", image.getGraphics());
            image.getRGB(shots[i], 0, 176, 0, 0, 176, 220);
        }
        Phone.set(driver, "name", name);
        Phone.set(game, "loopState", loop);
        int first = -1, last = -1;
        for (int k = 0; k < shots[0].length; k++) {
            if (shots[0][k] != shots[1][k]) {
                first = first < 0 ? k / 176 : first;
                last = k / 176;
            }
        }
        return new int[] { first, last };
    }

    @Test
    public void raceModeRunsThreeLapsAgainstSevenRivals() {
        Object race = startRace(1, false);
        Object rivals = Phone.get(race, "opponents");
        Object[] cars = (Object[]) Phone.get(rivals, "cars");
        assertEquals(7, cars.length);
        assertEquals(3, ((Object[]) Phone.get(rivals, "traffic")).length);
        Object player = Phone.get(race, "player");
        assertEquals(8, Phone.num(race, "position"));
        // The rivals drive off: the one at the back of the grid gets past the start segment.
        Object back = cars[6];
        p.waitUntil(() -> Phone.num(back, "progress") >= 1, 20000);
        int n = Phone.num(Phone.get(race, "road"), "segmentCount");
        // The leader is put on the last segment of its race so it finishes by itself.
        Phone.call(cars[0], "respawn", 0, 3 * n - 1, 200, 80, 400, 22);
        p.waitUntil(() -> Phone.num(cars[0], "finishTime") > 0, 10000);
        // The player's laps, counted by the race scene.
        for (int lap = 1; lap <= 3; lap++) {
            int l = lap;
            Phone.set(player, "lap", l);
            p.waitUntil(() -> Phone.num(race, "lapNumber") == l + 1, 10000);
        }
        p.waitUntil(() -> Phone.num(race, "finishCountdown") >= 60, 20000);
        assertEquals(2, Phone.num(race, "position"));
        int raceTime = ((Number) p.getStatic("RaceScene", "raceTime")).intValue();
        Object[] order = (Object[]) Phone.get(Phone.get(race, "opponents"), "cars");
        assertSame(cars[0], order[0]);
        assertTrue(Phone.num(order[0], "finishTime") < raceTime);
        // Rivals still racing get estimated times after the player's, in race order.
        for (int i = 1; i < order.length; i++) {
            assertTrue(Phone.num(order[i], "finishTime") >= Phone.num(order[i - 1], "finishTime"));
            assertTrue(Phone.num(order[i], "finishTime") > raceTime);
            assertTrue(((String) Phone.get(Phone.get(order[i], "driver"), "name")).length() > 0);
        }
        assertEquals(raceTime, ((int[]) Phone.get(p.game(), "bestTimes"))[0]);
        // Second place: the third row (from y 48, 15 high) names the rival ranked third.
        int[] rows = rowsNaming(race, order[1]);
        assertTrue(rows[0] >= 48 && rows[1] < 63);
        leave(race);
    }

    @Test
    public void copChaseCatchesSevenCars() {
        Object race = startRace(3, true);
        assertEquals(27, Phone.num(race, "raceMode"));
        Object car = ((Object[]) Phone.get(Phone.get(race, "opponents"), "cars"))[0];
        int length = ((Number) p.getStatic("Road", "SEGMENT_LENGTH")).intValue();
        Object player = Phone.get(race, "player");
        int n = Phone.num(Phone.get(race, "road"), "segmentCount");
        // The player drives (the accelerator is on by default). The target runs, so the test keeps it
        // just ahead until the aim has held it long enough; the next one then appears further on.
        for (int caught = 0; caught < 7; caught++) {
            int c = caught;
            p.waitUntil(() -> Phone.num(race, "catchTimer") == 40, 10000);
            long end = System.currentTimeMillis() + 20000;
            while (Phone.num(race, "catches") == c && System.currentTimeMillis() < end) {
                int at = ((Number) p.getStatic("TrackCache", "playerAt")).intValue() + 900;
                Object side = p.getStatic("TrackCache", "playerSide");
                Phone.call(car, "respawn", side, at / length, at % length * 256 / length, 80, Phone.num(player, "speed"), 22);
                Phone.pause(40);
            }
            assertEquals(c + 1, Phone.num(race, "catches"));
            p.waitUntil(() -> Phone.num(car, "progress") >= Phone.num(player, "progressSegment") + Phone.num(player, "lap") * n + 6 || c == 6, 5000);
        }
        p.waitUntil(() -> Phone.num(race, "finishCountdown") >= 60, 20000);
        assertTrue((Boolean) Phone.call(race, "hasWon"));
        assertEquals(7, Phone.num(race, "catches"));
        leave(race);
    }
}
