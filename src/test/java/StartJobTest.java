/*
 * Starts the emulated phone under a chosen locale and follows the start through given screens
 * while reading GameMain statics. The locale is read when Phone.start runs, so each test sets it
 * before starting.
 */
import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;
import org.microemu.app.util.MIDletSystemProperties;

/** Start: logo, first-run prompts, main menu; a later start goes straight to the main menu. */
public class StartJobTest extends PhoneJob {
    @Test
    public void firstRunAsksForSoundThenLaterStartsKeepTheSettings() {
        // With the French default the start reaches screen 69 with languageIndex 1. SOFT2 there
        // leads to screen 1 with soundEnabled 0, and restart must keep both values.
        Locale.setDefault(Locale.FRENCH);
        p = Phone.start();
        p.waitScreen(69, 20000);
        assertEquals(1, p.getStatic("GameMain", "languageIndex"));
        p.key(Phone.SOFT2);
        p.waitScreen(1, 5000);
        assertEquals((byte) 0, p.getStatic("GameMain", "soundEnabled"));

        p.restart();
        p.waitScreen(1, 20000);
        assertEquals(1, p.getStatic("GameMain", "languageIndex"));
        assertEquals((byte) 0, p.getStatic("GameMain", "soundEnabled"));
    }

    @Test
    public void unknownLocaleAsksForTheLanguageFirst() {
        Locale.setDefault(new Locale("pt"));
        p = Phone.start();
        p.waitScreen(40, 20000);
        // From screen 40, two DOWNs and FIRE give languageIndex 2.
        p.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        p.waitScreen(69, 5000);
        assertEquals(2, p.getStatic("GameMain", "languageIndex"));
        p.key(Phone.FIRE);
        p.waitScreen(1, 5000);
    }

    @Test
    public void aKeyDuringTheLoadingScreenDoesNotEndTheGame() {
        Locale.setDefault(Locale.ENGLISH);
        p = Phone.start();
        // Screen 0 shows right after start, and a FIRE pressed there must still let the start
        // reach screen 69.
        assertEquals(0, p.screen());
        p.key(Phone.FIRE);
        p.waitScreen(69, 20000);
    }

    @Test
    public void aPhoneWithoutLocaleAsksForTheLanguageFirst() {
        MIDletSystemProperties.setProperty("microedition.locale", null);
        try {
            p = Phone.start();
        } finally {
            // Cleared in finally, whether or not the start succeeds, so the null property does not
            // carry into later tests.
            MIDletSystemProperties.clearProperty("microedition.locale");
        }
        p.waitScreen(40, 20000);
    }
}
