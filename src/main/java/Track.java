import java.io.InputStream;

/**
 * One of the three race tracks, read from /Res/trackN.txt: a closed loop of segments, each
 * Road.SEGMENT_LENGTH long, with its turn and height change.
 *
 * File: numbers separated by blanks or line breaks, '#' starts a comment to the line end.
 * First the start heading (4096ths of a turn) and the four checkpoint segment ids, then runs of
 * "count turn rise": count segments that each turn by turn (4096ths; + = heading rises, a right
 * turn) and climb by rise (world units, + = up).
 */
public class Track {
    /** Segment ids of the four time-trial checkpoints, in lap order. */
    public short[] checkpoints = new short[4];
    /** Heading of the road at the start of segment 0 (4096ths of a turn). */
    public int startHeading;
    /** Segments in a lap. */
    public int segmentCount;
    /** Per segment: turn over the segment (4096ths) and height change over it (world units). */
    public int[] turns;
    public int[] rises;

    public Track(int number) {
        int[] v = read("/Res/track" + number + ".txt");
        int n = 0;
        for (int i = 5; i + 2 < v.length; i += 3) {
            n += v[i];
        }
        startHeading = v[0];
        for (int i = 0; i < 4; i++) {
            checkpoints[i] = (short) v[1 + i];
        }
        segmentCount = n;
        turns = new int[n];
        rises = new int[n];
        int s = 0;
        for (int i = 5; i + 2 < v.length; i += 3) {
            for (int k = 0; k < v[i]; k++, s++) {
                turns[s] = v[i + 1];
                rises[s] = v[i + 2];
            }
        }
    }

    /** Reads every integer of a text resource. */
    private int[] read(String name) {
        int[] out = new int[64];
        int count = 0;
        try {
            InputStream in = getClass().getResourceAsStream(name);
            int c = in.read();
            while (c >= 0) {
                if (c == '#') {
                    while (c >= 0 && c != '\n') {
                        c = in.read();
                    }
                } else if (c == '-' || c >= '0' && c <= '9') {
                    boolean negative = c == '-';
                    int value = negative ? 0 : c - '0';
                    while ((c = in.read()) >= '0' && c <= '9') {
                        value = value * 10 + c - '0';
                    }
                    if (count == out.length) {
                        int[] grown = new int[count * 2];
                        System.arraycopy(out, 0, grown, 0, count);
                        out = grown;
                    }
                    out[count++] = negative ? -value : value;
                    continue;
                }
                c = in.read();
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        int[] v = new int[count];
        System.arraycopy(out, 0, v, 0, count);
        return v;
    }
}
