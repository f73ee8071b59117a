import static org.junit.Assert.*;

import org.junit.Test;

/** Driving, the pause menu and interruption, from the MIDlet's own start. */
public class PauseJobTest extends PhoneJob {
    private int track() {
        return ((Number) p.getStatic("GameMain", "currentTrack")).intValue();
    }

    /** Quick race, race mode, the starter car on the first track: up to the race screen. */
    private Object startRace() {
        p.press(Phone.FIRE);
        p.waitScreen(20, 3000);
        p.key(Phone.DOWN);
        p.press(Phone.FIRE);
        p.waitScreen(2, 3000);
        p.press(Phone.FIRE);
        p.waitScreen(4, 3000);
        p.press(Phone.FIRE);
        p.waitUntil(() -> p.screen() == 7 && p.race() != null, 30000);
        return p.race();
    }

    private void go(Object race) {
        p.waitUntil(() -> Phone.num(race, "startCountdown") == 0, 20000);
        Phone.pause(300);
    }

    /** Soft 1, then waits for the menu: a key read in the same frame would still go to the race. */
    private void openPauseMenu(Object race) {
        p.key(Phone.SOFT1);
        p.waitUntil(() -> (Boolean) Phone.get(race, "inMenu"), 3000);
    }

    @Test
    public void drivingKeysAndEveryPauseMenuItem() {
        p = Phone.toMainMenu(true);
        Object race = startRace();
        p.key(Phone.SOFT1);                             // no pause menu during the countdown
        assertFalse((Boolean) Phone.get(race, "inMenu"));
        go(race);
        Object player = Phone.get(race, "player");
        Object camera = Phone.get(race, "camera");
        p.waitUntil(() -> Phone.num(player, "speed") > 20, 5000);     // scheme 0 accelerates by itself
        p.hold(Phone.LEFT);
        assertEquals(1, p.getStatic("RaceScene", "steerValue"));
        p.release(Phone.LEFT);
        assertEquals(0, p.getStatic("RaceScene", "steerValue"));
        p.hold(Phone.FIRE);
        assertTrue((Boolean) p.getStatic("RaceScene", "handbrake"));
        p.release(Phone.FIRE);
        int nitro = (Integer) p.getStatic("Player", "FLAG_NITRO");
        p.key('1');                                     // GAME_A on the emulator's phone: nitro
        assertTrue((Phone.num(player, "flags") & nitro) != 0);
        int view = Phone.num(camera, "mode");
        p.key('0');
        assertNotEquals(view, Phone.num(camera, "mode"));
        p.hold(Phone.DOWN);                             // brake to a stop, then reverse
        int reverse = (Integer) p.getStatic("Player", "FLAG_REVERSE");
        p.waitUntil(() -> (Phone.num(player, "flags") & reverse) != 0, 15000);
        p.release(Phone.DOWN);

        openPauseMenu(race);                            // pause, resume
        p.key(Phone.FIRE);
        assertFalse((Boolean) Phone.get(race, "inMenu"));
        openPauseMenu(race);
        byte sound = (Byte) p.getStatic("GameMain", "soundEnabled");
        p.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);     // sound
        assertEquals((byte) (1 - sound), p.getStatic("GameMain", "soundEnabled"));
        p.keys(Phone.DOWN, Phone.FIRE);                 // controls: select switches the scheme
        assertTrue((Boolean) Phone.get(race, "controlsOpen"));
        p.key(Phone.FIRE);
        assertEquals((byte) 1, p.getStatic("GameMain", "controlScheme"));
        assertEquals(1, Phone.num(race, "inputMode"));
        p.key(Phone.SOFT2);
        assertFalse((Boolean) Phone.get(race, "controlsOpen"));
        p.keys(Phone.UP, Phone.UP, Phone.FIRE);         // restart asks first
        assertTrue((Boolean) Phone.get(race, "confirmOpen"));
        p.key(Phone.FIRE);
        p.waitUntil(() -> p.race() != null && p.race() != race && p.screen() == 7, 30000);
        Object again = p.race();
        go(again);
        openPauseMenu(again);
        p.keys(Phone.UP, Phone.FIRE);                   // quit to the main menu, which keeps still
        p.waitUntil(() -> p.race() == null && p.screen() == 1, 10000);
        Phone.pause(500);
        assertEquals(1, p.screen());
        p.restart();                                    // the scheme switched in the race is kept
        p.waitScreen(1, 20000);
        assertEquals((byte) 1, p.getStatic("GameMain", "controlScheme"));
    }

    @Test
    public void hidingStopsMusicAndPausesTheRace() {
        p = Phone.toMainMenu(true);
        Object game = p.game();
        assertEquals(9, track());
        Phone.call(game, "hideNotify");
        assertEquals(-1, track());
        Phone.call(game, "showNotify");
        p.waitUntil(() -> track() == 9, 3000);          // the menu's music again
        Phone.pause(500);

        Object race = startRace();
        go(race);
        Phone.call(p.midlet(), "pauseApp");               // the phone pauses the MIDlet
        assertTrue((Boolean) Phone.get(race, "inMenu"));
        assertEquals(-1, track());
        Phone.call(p.midlet(), "startApp");
        int time = (Integer) p.getStatic("RaceScene", "raceTime");
        Phone.pause(1000);
        assertTrue((Boolean) Phone.get(race, "inMenu"));
        assertEquals(time, p.getStatic("RaceScene", "raceTime"));
        p.key(Phone.FIRE);                              // resume
        p.waitUntil(() -> (Integer) p.getStatic("RaceScene", "raceTime") > time, 3000);
    }
}
