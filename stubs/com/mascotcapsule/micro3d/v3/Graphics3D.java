// Stand-in for the phone's 3D API (com.mascotcapsule.micro3d.v3): written from the game's calls.
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

/**
 * Draws 3D into a bound Graphics. The stand-in checks every call as the device would and draws
 * nothing; primitives counts what the render calls accepted since bind.
 *
 * renderPrimitives: command bits 24..26 give the kind (PRIMITIVE_*), the low bits are attributes
 * kept as given. count primitives of n vertices each (1, 2, 3, 4, 1 for points, lines, triangles,
 * quads, sprites) read vertices[count * n * 3], normals (optional) [count * n * 3], texCoords
 * [count * n * 2] when textured (sprites: 8 values each: width, height, angle, u0, v0, u1, v1,
 * flags) and colors (one a primitive; needed when untextured).
 */
public class Graphics3D {
    public static final int PRIMITIVE_POINTS = 0x1000000;
    public static final int PRIMITIVE_LINES = 0x2000000;
    public static final int PRIMITIVE_TRIANGLES = 0x3000000;
    public static final int PRIMITIVE_QUADS = 0x4000000;
    public static final int PRIMITIVE_POINT_SPRITES = 0x5000000;
    private static final int[] VERTS = {0, 1, 2, 3, 4, 1};

    private Graphics target;
    public int primitives;

    public void bind(Graphics g) {
        if (g == null) {
            throw new NullPointerException();
        }
        if (target != null) {
            throw new IllegalStateException("bound");
        }
        target = g;
        primitives = 0;
    }

    public void release(Graphics g) {
        bound();
        if (g != target) {
            throw new IllegalArgumentException();
        }
        target = null;
    }

    public void flush() {
        bound();
    }

    public void renderPrimitives(Texture texture, int x, int y, FigureLayout layout, Effect3D effect,
            int command, int count, int[] vertices, int[] normals, int[] texCoords, int[] colors) {
        bound();
        int kind = (command >> 24) & 7;
        if (layout == null || effect == null || vertices == null) {
            throw new NullPointerException();
        }
        if (kind < 1 || kind > 5 || count < 0) {
            throw new IllegalArgumentException("command " + command + " count " + count);
        }
        int n = VERTS[kind] * count;
        if (texture != null && texture.isDisposed()) {
            throw new IllegalStateException("texture disposed");
        }
        if (kind == 5 && texture == null || texture == null && colors == null
                || texture != null && texCoords == null) {
            throw new NullPointerException();
        }
        if (vertices.length < n * 3 || normals != null && normals.length < n * 3
                || texture != null && texCoords.length < (kind == 5 ? count * 8 : n * 2)
                || colors != null && colors.length < count) {
            throw new ArrayIndexOutOfBoundsException("arrays short for " + count);
        }
        primitives += count;
    }

    public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
        bound();
        if (figure == null || layout == null || effect == null) {
            throw new NullPointerException();
        }
        if (figure.isDisposed()) {
            throw new IllegalStateException("figure disposed");
        }
        primitives++;
    }

    /** renderFigure, then flush. */
    public void drawFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
        renderFigure(figure, x, y, layout, effect);
        flush();
    }

    private void bound() {
        if (target == null) {
            throw new IllegalStateException("not bound");
        }
    }
}
