// Stand-in for the phone's 3D API (com.mascotcapsule.micro3d.v3): written from the game's calls.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;
import java.io.InputStream;

/** A model read from the MIDlet jar; a missing resource throws as on the device. */
public class Figure {
    byte[] data;
    Texture texture;

    public Figure(String name) throws IOException {
        data = load(getClass(), name);
    }

    public void setTexture(Texture t) {
        if (t == null) {
            throw new NullPointerException();
        }
        texture = t;
    }

    public boolean isDisposed() {
        return data == null;
    }

    public void dispose() {
        data = null;
        texture = null;
    }

    /** Reads a whole jar resource; a missing or empty one is an IOException. */
    static byte[] load(Class c, String name) throws IOException {
        InputStream in = c.getResourceAsStream(name);
        if (in == null) {
            throw new IOException(name);
        }
        try {
            byte[] buf = new byte[4096];
            int n = 0;
            int r;
            while ((r = in.read(buf, n, buf.length - n)) > 0) {
                n += r;
                if (n == buf.length) {
                    byte[] b = new byte[n * 2];
                    System.arraycopy(buf, 0, b, 0, n);
                    buf = b;
                }
            }
            if (n == 0) {
                throw new IOException(name);
            }
            byte[] out = new byte[n];
            System.arraycopy(buf, 0, out, 0, n);
            return out;
        } finally {
            in.close();
        }
    }
}
