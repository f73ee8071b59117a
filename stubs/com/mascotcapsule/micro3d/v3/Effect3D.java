// Stand-in for the phone's 3D API (com.mascotcapsule.micro3d.v3): written from the game's calls.
package com.mascotcapsule.micro3d.v3;

/** Drawing effects (shading, transparency); the game draws with the defaults and sets none. */
public class Effect3D {
}
