import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text drawn from the glyph image of /Res/fonts (entry 0, shared by all fonts). A sheet (entries 1
 * to 4) gives the font's cell height, its ascent, a 2-byte little-endian glyph count and per glyph
 * 7 bytes: character, x, y (2 bytes each, little-endian) and width. Each palette is the glyph
 * image tinted with one colour, built once. "\n" or "\r\n" break lines; blocks wrap to the screen.
 */
public class BitmapFont {

    public static byte[] fontImage;

    /** Height of the block measured by the last setText. */
    public static int blockHeight;

    /** Widest line of a wrapped block, so a block centred at x 88 stays inside the screen. */
    static final int WRAP_WIDTH = 164;

    private static final int[] DEFAULT_COLORS = { 0xFFFFFF, 0xF7EC78, 0xB7B7B7 };

    private static byte[] decodedImage;
    private static int[] pixels;
    private static int imageWidth;

    private final int[] colors;
    private final Image[] frames;
    private final int baseSpacing;
    private int spacing;
    private int palette;
    private int style;

    private int cellHeight;
    private int ascent;
    private int bandTop;
    private int bandBottom;
    private final short[] glyphX = new short[256];
    private final short[] glyphY = new short[256];
    private final byte[] glyphW = new byte[256];

    private String lastText;
    private boolean lastWrap;
    private String[] lastLines;

    public BitmapFont(boolean cached) {
        this(cached, 32, 0, 8, DEFAULT_COLORS.length, DEFAULT_COLORS);
    }

    /** firstChar and bits describe the glyph image, which the sheet does here; spacing is the gap between lines. */
    public BitmapFont(boolean cached, int firstChar, int spacing, int bits, int count, int[] colors) {
        this.colors = new int[count];
        System.arraycopy(colors, 0, this.colors, 0, count);
        frames = new Image[count];
        baseSpacing = spacing;
        this.spacing = spacing;
    }

    public void setSheet(byte[] sheet, int offset) {
        cellHeight = sheet[offset] & 255;
        ascent = sheet[offset + 1] & 255;
        int count = (sheet[offset + 2] & 255) | (sheet[offset + 3] & 255) << 8;
        bandTop = Integer.MAX_VALUE;
        bandBottom = 0;

        for (int i = 0, at = offset + 4; i < count; i++, at += 7) {
            int c = (sheet[at] & 255) | (sheet[at + 1] & 255) << 8;
            int y = (sheet[at + 4] & 255) | (sheet[at + 5] & 255) << 8;

            if (c < 256) {
                glyphX[c] = (short) ((sheet[at + 2] & 255) | (sheet[at + 3] & 255) << 8);
                glyphY[c] = (short) y;
                glyphW[c] = sheet[at + 6];
            }
            bandTop = Math.min(bandTop, y);
            bandBottom = Math.max(bandBottom, y + cellHeight);
        }
    }

    /** Builds the image of palette i: the font's part of the glyph image in colour i. */
    public void setFrame(int i, int frame, int width, int height) {
        if (frames[i] != null) {
            return;
        }
        if (decodedImage != fontImage) {
            Image image = Image.createImage(fontImage, 0, fontImage.length);
            imageWidth = image.getWidth();
            pixels = new int[imageWidth * image.getHeight()];
            image.getRGB(pixels, 0, imageWidth, 0, 0, imageWidth, image.getHeight());
            decodedImage = fontImage;
        }

        int[] band = new int[imageWidth * (bandBottom - bandTop)];
        int c = colors[i];

        for (int p = 0; p < band.length; p++) {
            int v = pixels[bandTop * imageWidth + p];
            band[p] = v & 0xFF000000
                    | ((v >> 16 & 255) * (c >> 16 & 255) / 255) << 16
                    | ((v >> 8 & 255) * (c >> 8 & 255) / 255) << 8
                    | (v & 255) * (c & 255) / 255;
        }
        frames[i] = Image.createRGBImage(band, imageWidth, bandBottom - bandTop, true);
    }

    /** Palette 0 normal; the header font's 1 is selected and 2 disabled. */
    public void setPalette(int i) {
        palette = i;
    }

    /** Style 1 draws in the highlight colour (palette 1); the other styles in the chosen palette. */
    public void setStyle(int s) {
        style = s;
    }

    public void reset() {
        style = 0;
        spacing = baseSpacing;
    }

    /** Extra pixels between lines. */
    public void setSpacing(int n) {
        spacing = n;
    }

    public void resetSpacing() {
        spacing = baseSpacing;
    }

    /** Measures text as drawStringAligned lays it out; the height goes to blockHeight. */
    public void setText(String text) {
        blockHeight = layout(text, true).length * (cellHeight + spacing) - spacing;
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        draw(g, text, x, y, anchor, false);
    }

    /** Draws a block, wrapping lines longer than WRAP_WIDTH. */
    public void drawStringAligned(Graphics g, String text, int x, int y, int anchor) {
        draw(g, text, x, y, anchor, true);
    }

    public void drawStringId(Graphics g, int id, int x, int y, int anchor) {
        draw(g, StringTable.getString(0, id), x, y, anchor, false);
    }

    /** Draws string id as a wrapped block (the career intro panel). */
    public void drawStringIdAligned(Graphics g, int id, int x, int y, int anchor) {
        draw(g, StringTable.getString(0, id), x, y, anchor, true);
    }

    /** Draws string id on a black box with a white frame. */
    public void drawStringIdBoxed(Graphics g, int id, int x, int y, int anchor) {
        String[] lines = layout(StringTable.getString(0, id), false);
        int w = 0;
        for (int i = 0; i < lines.length; i++) {
            w = Math.max(w, width(lines[i]));
        }
        int h = lines.length * (cellHeight + spacing) - spacing;
        int left = (anchor & Graphics.HCENTER) != 0 ? x - w / 2 : (anchor & Graphics.RIGHT) != 0 ? x - w : x;
        int top = top(y, h, anchor);
        int color = g.getColor();

        g.setColor(0);
        g.fillRect(left - 3, top - 2, w + 6, h + 4);
        g.setColor(0xFFFFFF);
        g.drawRect(left - 3, top - 2, w + 6, h + 4);
        g.setColor(color);
        draw(g, lines, x, top, anchor & ~(Graphics.VCENTER | Graphics.BOTTOM | Graphics.BASELINE) | Graphics.TOP);
    }

    int width(String line) {
        int w = 0;
        for (int i = 0; i < line.length(); i++) {
            w += glyphW[glyph(line.charAt(i))];
        }
        return w;
    }

    /** Splits text at line breaks and, with wrap, at spaces so that no line is wider than WRAP_WIDTH. */
    String[] layout(String text, boolean wrap) {
        if (text == lastText && wrap == lastWrap) {
            return lastLines;
        }

        Vector out = new Vector();
        for (int start = 0; start <= text.length(); ) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end > start && text.charAt(end - 1) == '\r' ? end - 1 : end);
            start = end + 1;

            while (wrap && width(line) > WRAP_WIDTH) {
                int cut = line.lastIndexOf(' ');
                while (cut > 0 && width(line.substring(0, cut)) > WRAP_WIDTH) {
                    cut = line.lastIndexOf(' ', cut - 1);
                }
                int next = cut + 1;
                if (cut <= 0) {
                    // One word wider than the screen: cut it where it stops fitting.
                    for (cut = line.length() - 1; cut > 1 && width(line.substring(0, cut)) > WRAP_WIDTH; cut--) {
                    }
                    next = cut;
                }
                out.addElement(line.substring(0, cut));
                line = line.substring(next);
            }
            out.addElement(line);
        }

        String[] lines = new String[out.size()];
        out.copyInto(lines);
        lastText = text;
        lastWrap = wrap;
        lastLines = lines;
        return lines;
    }

    private int glyph(char c) {
        return c < 256 && glyphW[c] != 0 ? c : '?';
    }

    private int top(int y, int h, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - h / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            return y - h;
        }
        return (anchor & Graphics.BASELINE) != 0 ? y - ascent : y;
    }

    private void draw(Graphics g, String text, int x, int y, int anchor, boolean wrap) {
        if (text != null) {
            String[] lines = layout(text, wrap);
            draw(g, lines, x, top(y, lines.length * (cellHeight + spacing) - spacing, anchor), anchor);
        }
    }

    private void draw(Graphics g, String[] lines, int x, int y, int anchor) {
        int p = Math.min(style == 1 ? 1 : palette, frames.length - 1);
        setFrame(p, 0, -1, -1);

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            int w = width(line);
            int left = (anchor & Graphics.HCENTER) != 0 ? x - w / 2 : (anchor & Graphics.RIGHT) != 0 ? x - w : x;

            for (int k = 0; k < line.length(); k++) {
                int c = glyph(line.charAt(k));
                g.drawRegion(frames[p], glyphX[c], glyphY[c] - bandTop, glyphW[c], cellHeight, 0, left, y, Graphics.TOP | Graphics.LEFT);
                left += glyphW[c];
            }
            y += cellHeight + spacing;
        }
    }
}
