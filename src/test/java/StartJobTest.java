import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;

/** Job 1: start, first-run prompts, main menu; a later start goes straight to the main menu. */
public class StartJobTest {
    private Phone phone;

    @After
    public void stop() {
        if (phone != null) {
            phone.stop();
        }
    }

    @Test
    public void firstRunAsksForSoundThenLaterStartsKeepTheSettings() {
        Locale.setDefault(Locale.FRENCH);
        phone = Phone.start();
        phone.waitScreen(69, 20000);
        assertEquals(1, phone.getStatic("GameMain", "languageIndex"));
        phone.key(Phone.SOFT2);
        phone.waitScreen(1, 5000);
        assertEquals((byte) 0, phone.getStatic("GameMain", "soundEnabled"));

        phone.restart();
        phone.waitScreen(1, 20000);
        assertEquals(1, phone.getStatic("GameMain", "languageIndex"));
        assertEquals((byte) 0, phone.getStatic("GameMain", "soundEnabled"));
    }

    @Test
    public void unknownLocaleAsksForTheLanguageFirst() {
        Locale.setDefault(new Locale("pt"));
        phone = Phone.start();
        phone.waitScreen(40, 20000);
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitScreen(69, 5000);
        assertEquals(2, phone.getStatic("GameMain", "languageIndex"));
        phone.key(Phone.FIRE);
        phone.waitScreen(1, 5000);
    }
}
