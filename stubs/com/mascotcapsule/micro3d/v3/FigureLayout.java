// Stand-in for the phone's 3D API (com.mascotcapsule.micro3d.v3): written from the game's calls.
package com.mascotcapsule.micro3d.v3;

/** Where and how drawn things land: view transform, screen centre, perspective. Keeps what is set. */
public class FigureLayout {
    private AffineTrans trans = new AffineTrans();
    private int centerX;
    private int centerY;
    private int near;
    private int far;
    private int width;

    /** near and far distances along the view's z; width is the field of view in 4096ths of a turn. */
    public void setPerspective(int near, int far, int width) {
        if (near <= 0 || far <= near || width <= 0) {
            throw new IllegalArgumentException();
        }
        this.near = near;
        this.far = far;
        this.width = width;
    }

    public void setCenter(int x, int y) {
        centerX = x;
        centerY = y;
    }

    public void setAffineTrans(AffineTrans t) {
        if (t == null) {
            throw new NullPointerException();
        }
        trans = t;
    }

    public AffineTrans getAffineTrans() {
        return trans;
    }
}
