import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

/**
 * Hands the race's drawing to the 3D API: layout holds the camera's view transform and the
 * perspective, effect the shading; every call ends in g3d.
 */
public class Renderer {
    public FigureLayout layout = new FigureLayout();
    public Graphics3D g3d = new Graphics3D();
    public Effect3D effect = new Effect3D();

    /* The point sprite being built by setTexture .. renderSprite */
    private Texture spriteTexture;
    private int spriteCommand;
    private final int[] spritePosition = new int[3];
    private final int[] spriteParams = new int[8];
    private int spriteX;
    private int spriteY;

    public void flush() {
        g3d.flush();
    }

    /** Primitives in world coordinates, drawn through layout's view transform. */
    public void draw(Texture t, int command, int count, int[] vertices, int[] normals, int[] texCoords, int[] colors) {
        g3d.renderPrimitives(t, 0, 0, layout, effect, command, count, vertices, normals, texCoords, colors);
    }

    /** A model placed in the world by placement, seen through the view transform. */
    public void drawModel(Figure f, AffineTrans placement) {
        AffineTrans view = layout.getAffineTrans();
        AffineTrans t = new AffineTrans();
        t.mul(view, placement);
        layout.setAffineTrans(t);
        try {
            g3d.renderFigure(f, 0, 0, layout, effect);
        } finally {
            layout.setAffineTrans(view);
        }
    }

    public void setTexture(Texture t) {
        spriteTexture = t;
    }

    /** command: the primitive kind (Graphics3D.PRIMITIVE_*); attributes: its low bits. */
    public void setAttributes(int command, int attributes) {
        spriteCommand = command | attributes;
    }

    /** World point the sprite is drawn at. */
    public void setPosition(int x, int y, int z) {
        spritePosition[0] = x;
        spritePosition[1] = y;
        spritePosition[2] = z;
    }

    /** Sprite size, angle and texture area (u0, v0)..(u1, v1), flags. */
    public void drawSprite(int width, int height, int angle, int u0, int v0, int u1, int v1, int flags) {
        spriteParams[0] = width;
        spriteParams[1] = height;
        spriteParams[2] = angle;
        spriteParams[3] = u0;
        spriteParams[4] = v0;
        spriteParams[5] = u1;
        spriteParams[6] = v1;
        spriteParams[7] = flags;
    }

    /** Moves the next sprite on the screen by (dx, dy) pixels. */
    public void offsetSprite(int dx, int dy) {
        spriteX += dx;
        spriteY += dy;
    }

    public void renderSprite() {
        int x = spriteX;
        int y = spriteY;
        spriteX = 0;
        spriteY = 0;
        g3d.renderPrimitives(spriteTexture, x, y, layout, effect, spriteCommand, 1, spritePosition, null, spriteParams, null);
    }
}
