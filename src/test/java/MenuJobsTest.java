/*
 * Both tests drive the running game with key presses from its main menu and then check its fields
 * through the Phone helpers. The first walks the car picker and the track picker of a quick race.
 * The second calls the three random pickers directly, then starts a random race and checks that
 * RaceScene uses the drawn car.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The car and track pickers and the random race, from the MIDlet's own start. */
public class MenuJobsTest extends PhoneJob {
    @Test
    public void carPickerWrapsAndRefusesLockedCarsTrackPickerSkipsUnownedTracks() {
        p = Phone.toMainMenu(false);
        Object game = p.game();
        Object cars = Phone.get(game, "carMenu");
        p.key(Phone.FIRE);                          // quick race
        p.waitScreen(20, 3000);
        p.keys(Phone.DOWN, Phone.FIRE);             // race
        p.waitScreen(2, 3000);
        assertEquals(1, Phone.num(cars, "selected"));     // the starter car, the only one a fresh save owns

        // LEFT from the starter car reaches car 0, which a fresh save does not own, so FIRE leaves
        // the picker on screen 2.
        p.key(Phone.LEFT);
        assertEquals(0, Phone.num(cars, "selected"));
        p.key(Phone.FIRE);                          // locked: stays
        Phone.pause(300);
        assertEquals(2, p.screen());
        for (int i = 0; i < 5; i++) {
            p.key(Phone.RIGHT);
        }
        assertEquals(0, Phone.num(cars, "selected"));     // all five, wrapping
        // One more RIGHT takes the cursor from car 0 back to car 1, the owned one, before it is
        // confirmed.
        p.key(Phone.RIGHT);

        boolean[] tracks = (boolean[]) Phone.get(game, "trackOwned");
        tracks[2] = true;                           // tracks 1 and 3 owned, 2 not
        Phone.call(game, "syncMenuFlags");
        p.key(Phone.FIRE);
        p.waitScreen(4, 3000);
        // The cursor starts on track index 0. RIGHT skips the unowned index 1 and lands on 2, a
        // second RIGHT wraps to 0, and LEFT goes back to 2, which FIRE confirms as trackIndex 2.
        p.key(Phone.RIGHT);
        assertEquals(2, Phone.num(game, "menuCursor"));
        p.key(Phone.RIGHT);
        assertEquals(0, Phone.num(game, "menuCursor"));
        p.keys(Phone.LEFT, Phone.FIRE);
        p.waitUntil(() -> p.screen() != 4, 3000);
        assertEquals(2, Phone.num(game, "trackIndex"));
        assertEquals(1, Phone.num(game, "carIndex"));
        assertEquals(25, Phone.num(game, "raceMode"));
    }

    @Test
    public void randomRaceDrawsOwnedCarTrackAndModeAndStarts() {
        p = Phone.toMainMenu(false);
        Object game = p.game();
        boolean[] cars = (boolean[]) Phone.get(game, "unlockOwned");
        boolean[] tracks = (boolean[]) Phone.get(game, "trackOwned");
        boolean[] modes = (boolean[]) Phone.get(game, "modeOwned");
        cars[3] = true;
        tracks[2] = true;
        modes[2] = false;
        modes[3] = true;
        // Each pick must index an owned entry. pickRandomMode returns a race mode, so the owned
        // flag is at mode minus 24; for example, mode 27 reads modes[3], which is set owned above.
        for (int i = 0; i < 12; i++) {
            assertTrue(cars[(Integer) Phone.call(game, "pickRandomCar")]);
            assertTrue(tracks[(Integer) Phone.call(game, "pickRandomTrack")]);
            assertTrue(modes[(Integer) Phone.call(game, "pickRandomMode") - 24]);
        }

        p.keys(Phone.FIRE, Phone.FIRE);             // quick race, random race
        p.waitUntil(() -> p.screen() != 20, 3000);
        int car = Phone.num(game, "carIndex");
        assertTrue(cars[car] && tracks[Phone.num(game, "trackIndex")] && modes[Phone.num(game, "raceMode") - 24]);
        p.waitUntil(() -> Phone.get(game, "race") != null && p.screen() == 7, 30000);
        // The car drawn by the menu must also be the car the race scene uses.
        assertEquals(car, ((Number) p.getStatic("RaceScene", "carIndex")).intValue());
    }
}
