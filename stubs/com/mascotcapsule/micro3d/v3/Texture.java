// Stand-in for the phone's 3D API (com.mascotcapsule.micro3d.v3): written from the game's calls.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

/** A texture image read from the MIDlet jar; a missing resource throws as on the device. */
public class Texture {
    byte[] data;
    final boolean forModel;

    public Texture(String name, boolean forModel) throws IOException {
        data = Figure.load(getClass(), name);
        this.forModel = forModel;
    }

    public boolean isDisposed() {
        return data == null;
    }

    public void dispose() {
        data = null;
    }
}
