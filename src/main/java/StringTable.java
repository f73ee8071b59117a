/**
 * The game's texts in the chosen language. /Res/str_all holds two entries a language: an index
 * (2-byte little-endian count n, then n + 1 2-byte little-endian offsets into the text) and the
 * text itself, plain UTF-8, string i spanning offsets i up to i + 1 less its '\n' separator.
 */
public class StringTable {

    private static String[] strings;

    public StringTable() {
    }

    /** Table 0 is the only table; index and text are the language's two archive entries. */
    public static void loadTable(int table, byte[] index, byte[] text) {
        int count = readShort(index, 0);
        String[] loaded = new String[count];

        for (int i = 0; i < count; i++) {
            int start = readShort(index, 2 + 2 * i);
            int end = readShort(index, 4 + 2 * i) - 1;

            try {
                loaded[i] = new String(text, start, end - start, "UTF-8");
            }
            catch (java.io.UnsupportedEncodingException e) {
                loaded[i] = new String(text, start, end - start);
            }
        }

        strings = loaded;
    }

    /** An id the table lacks gives an empty string. */
    public static String getString(int table, int id) {
        return strings != null && id >= 0 && id < strings.length ? strings[id] : "";
    }

    /** Drops the loaded language before another is loaded. */
    public static void selectLocale(int table) {
        strings = null;
    }

    private static int readShort(byte[] data, int at) {
        return (data[at] & 255) | (data[at + 1] & 255) << 8;
    }
}
