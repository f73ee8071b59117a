import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Options > Language changes the menus' language, and a restart keeps it. */
public class LanguageJobTest extends PhoneJob {
    private static final String[] OPTIONS = { "OPTIONS", "OPTIONS", "OPTIONEN", "OPZIONI", "OPCIONES" };
    private static final String[] LANGUAGE = { "LANGUAGE", "LANGUE", "SPRACHE", "LINGUA", "IDIOMA" };

    private int num(String field) {
        return Phone.num(p.game(), field);
    }

    /** Moves the cursor down to row i of the menu shown and picks it. */
    private void pick(int i) {
        p.cursorTo(i);
        assertEquals(i, num("menuCursor"));
        p.key(Phone.FIRE);
    }

    private String label(int id) {
        return (String) Phone.call(p.game(), "getMenuLabel", id);
    }

    @Test
    public void eachLanguageRelabelsTheMenusAndARestartKeepsIt() {
        p = Phone.toMainMenu(true);
        pick(2);                                    // options
        p.waitScreen(22, 3000);

        for (int lang : new int[] { 1, 0, 3, 4, 2 }) {
            pick(2);                                // language
            p.waitScreen(40, 3000);
            pick(lang);
            p.waitScreen(22, 3000);
            assertEquals(lang, ((Number) p.getStatic("GameMain", "languageIndex")).intValue());
            assertEquals(OPTIONS[lang], label(22));
            assertEquals(LANGUAGE[lang], label(40));
        }

        p.restart();
        p.waitScreen(1, 30000);                     // no language list nor sound prompt again
        assertEquals("OPTIONEN", label(22));
        assertEquals("SPRACHE", label(40));
    }
}
