/*
 * Checks the text code against the shipped resource files. entry cuts one entry out of an archive
 * under src/main/resources/Res. StringTable is loaded with language tables from str_all, and
 * BitmapFont gets a sheet from fonts. Paths are relative, so the tests must run from the project
 * root.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** The rules the text rests on: one table per language from /Res/str_all, and line breaking. */
public class TextTest {

    /** Entry i of an archive as GameMain.openResourceArchive lays it out. */
    static byte[] entry(String name, int i) throws Exception {
        byte[] a = Files.readAllBytes(Paths.get("src/main/resources/Res/" + name));
        // Header: a 16-bit little-endian count, then 32-bit offsets. Entry i runs from offset i to
        // offset i+1, counted from the data after count offsets. With count 10 and i 3, from is
        // read at byte 14, to at byte 18, and data starts at byte 42.
        int count = (a[0] & 255) | (a[1] & 255) << 8;
        int from = readInt(a, 2 + 4 * i), to = readInt(a, 6 + 4 * i);
        byte[] e = new byte[to - from];
        System.arraycopy(a, 2 + 4 * count + from, e, 0, e.length);
        return e;
    }

    private static int readInt(byte[] a, int at) {
        // Little-endian. The & 255 stops a negative byte from sign-extending over the higher
        // bytes.
        return (a[at] & 255) | (a[at + 1] & 255) << 8 | (a[at + 2] & 255) << 16 | (a[at + 3] & 255) << 24;
    }

    @Test
    public void eachLanguageLoadsItsOwnCompleteTable() throws Exception {
        String[] options = { "Options", "Options", "Optionen", "Opzioni", "Opciones" };
        String[] yes = { "Yes", "Oui", "Ja", "Sì", "Sí" };
        for (int lang = 0; lang < 5; lang++) {
            StringTable.selectLocale(0);
            // Language lang uses entries 2*lang and 2*lang+1. Every id up to 135 must be non-empty
            // except the eight matched by unused.
            StringTable.loadTable(0, entry("str_all", 2 * lang), entry("str_all", 2 * lang + 1));
            assertEquals(options[lang], StringTable.getString(0, 87));
            assertEquals(yes[lang], StringTable.getString(0, 121));
            assertTrue(StringTable.getString(0, 135).contains("%v"));
            for (int id = 0; id <= 135; id++) {
                boolean unused = id == 53 || id == 90 || id == 109 || id == 111 || id >= 125 && id <= 129 && id != 128;
                assertEquals("language " + lang + " id " + id, unused, StringTable.getString(0, id).isEmpty());
            }
        }
        // A selectLocale(0) with no load after it leaves id 87 empty.
        StringTable.selectLocale(0);
        assertEquals("", StringTable.getString(0, 87));
    }

    @Test
    public void blocksBreakAtLineBreaksAndWrapToTheScreen() throws Exception {
        BitmapFont font = new BitmapFont(true);
        font.setSheet(entry("fonts", 3), 0);
        // The sheet's first byte is the line height. Both \r\n and \n break, giving 3 lines, and
        // spacing 4 adds 8 for the two gaps.
        int cell = entry("fonts", 3)[0];

        font.setText("One\r\nTwo\nThree");
        assertEquals(3 * cell, BitmapFont.blockHeight);
        font.setSpacing(4);
        font.setText("One\r\nTwo\nThree");
        assertEquals(3 * cell + 8, BitmapFont.blockHeight);
        font.resetSpacing();

        String text = "Five stages stand between you and the title. Win the races of a stage to clear it.";
        String[] lines = font.layout(text, true);
        assertTrue(lines.length > 1);
        StringBuilder joined = new StringBuilder();
        for (String line : lines) {
            assertTrue(line, font.width(line) <= BitmapFont.WRAP_WIDTH);
            // Rejoining with single spaces rebuilds the text, so wraps fall only at spaces and
            // drop them.
            joined.append(joined.length() > 0 ? " " : "").append(line);
        }
        assertEquals(text, joined.toString());
        assertEquals(1, font.layout(text, false).length);

        String word = "Schwierigkeitsgradeinstellungsmöglichkeitenübersicht";
        lines = font.layout(word, true);
        // A word wider than WRAP_WIDTH is split inside itself, and the pieces join with nothing
        // between them.
        assertEquals(word, String.join("", lines));
        assertTrue(font.width(lines[0]) <= BitmapFont.WRAP_WIDTH && font.width(lines[1]) > 0);
    }
}
