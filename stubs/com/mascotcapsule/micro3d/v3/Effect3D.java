// Stand-in for the phone's 3D API (com.mascotcapsule.micro3d.v3): written from the game's calls.
package com.mascotcapsule.micro3d.v3;

/** Drawing effects; the stand-in keeps what is set. */
public class Effect3D {
    public static final int SHADING_FLAT = 0;
    public static final int SHADING_LIT = 1;

    private int shading = SHADING_FLAT;
    private boolean transparency = true;

    public void setShading(int s) {
        if (s != SHADING_FLAT && s != SHADING_LIT) {
            throw new IllegalArgumentException();
        }
        shading = s;
    }

    public int getShading() {
        return shading;
    }

    public void setTransparency(boolean on) {
        transparency = on;
    }

    public boolean isTransparency() {
        return transparency;
    }
}
