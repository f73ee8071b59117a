/*
 * Sets options, unlocks and progress through the menus, then calls p.restart() and reads the
 * stored values back to check that they persist. Rows are reached with cursorTo and confirmed with
 * FIRE, and select waits for the screen that row opens.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Options, exit, saving and the unlock keys, from the MIDlet's own start. */
public class OptionsJobTest extends PhoneJob {
    private int num(String field) {
        return Phone.num(p.game(), field);
    }

    private Object setting(String name) {
        return p.getStatic("GameMain", name);
    }

    private boolean[] flags(String field) {
        return (boolean[]) Phone.get(p.game(), field);
    }

    private void mainMenu() {
        p.waitScreen(1, 20000);
        Phone.pause(500);
    }

    /** Moves the menu's cursor to the row, then selects it. */
    private void select(int row, int screen) {
        p.cursorTo(row);
        p.key(Phone.FIRE);
        p.waitScreen(screen, 3000);
    }

    @Test
    public void optionsUnlockKeysAndSettingsKeptAcrossRestart() {
        p = Phone.toMainMenu(false);
        // The digit keys typed on the main menu turn every flag in the four ownership arrays to
        // true; the check is that no array prints a "false" element.
        p.keys('2', '3', '1', '9');
        for (String f : new String[] { "unlockOwned", "trackOwned", "modeOwned", "stageDone" }) {
            assertFalse(f, Arrays.toString(flags(f)).contains("false"));
        }
        select(2, 22);
        p.key(Phone.FIRE);                          // sound on
        assertEquals((byte) 1, setting("soundEnabled"));
        p.waitScreen(22, 5000);
        select(2, 40);
        // This key path picks the language that the restart later reads back as languageIndex 2.
        p.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE); // German
        p.waitScreen(22, 3000);
        select(1, 29);                              // controls: select moves, back takes it
        p.key(Phone.FIRE);
        p.key(Phone.SOFT2);
        p.waitScreen(22, 3000);
        assertEquals((byte) 1, setting("controlScheme"));

        p.restart();
        mainMenu();
        assertFalse(Arrays.toString(flags("unlockOwned")).contains("false"));
        assertEquals(2, setting("languageIndex"));
        assertEquals((byte) 1, setting("soundEnabled"));
        assertEquals((byte) 1, setting("controlScheme"));

        select(2, 22);
        // SOFT2 declines the reset prompt, so every car stays unlocked.
        select(3, 30);                              // reset progress asks: no
        p.key(Phone.SOFT2);
        p.waitScreen(22, 3000);
        assertFalse(Arrays.toString(flags("unlockOwned")).contains("false"));
        // Accepting the reset returns the save to its fresh values: only car 1 owned, only stage 0
        // done, the three listed best times, and stageIndex 255.
        select(3, 30);                              // yes
        p.key(Phone.FIRE);
        p.waitScreen(22, 3000);
        assertArrayEquals(new boolean[] { false, true, false, false, false }, flags("unlockOwned"));
        assertArrayEquals(new boolean[] { true, false, false, false, false }, flags("stageDone"));
        assertArrayEquals(new int[] { 201000, 222000, 400000 }, (int[]) Phone.get(p.game(), "bestTimes"));
        assertEquals(255, num("stageIndex"));

        select(4, 55);                              // credits scroll, then go back by themselves
        int y = num("scrollY");
        p.waitUntil(() -> num("scrollY") > y + 10, 3000);
        // Moving scrollY to just before creditsEnd lets the credits finish within the three-second
        // wait, after which they return to screen 22 without a key press.
        Phone.set(p.game(), "scrollY", num("creditsEnd") - 10);
        p.waitScreen(22, 3000);
    }

    @Test
    public void exitAsksThenTheMidletEnds() {
        p = Phone.toMainMenu(false);
        select(3, 23);
        p.key(Phone.SOFT2);                         // no
        p.waitScreen(1, 3000);
        assertFalse(p.destroyed());
        select(3, 23);
        p.key(Phone.FIRE);                          // yes
        // After the exit prompt is accepted, the test polls until the MIDlet reports that it is
        // destroyed.
        p.waitUntil(p::destroyed, 10000);
    }
}
