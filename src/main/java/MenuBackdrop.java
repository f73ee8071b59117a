import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The picture on the right side of the menus (Menu2.png), held as a sprite once init() has run.
 */
public class MenuBackdrop {
    private Image image;
    private Sprite sprite;

    public MenuBackdrop(Image image) {
        this.image = image;
    }

    public void init() {
        sprite = new Sprite(image);
        image = null;
    }

    /**
     * Draws the backdrop with a MIDP anchor, e.g. (176, 67, TOP | RIGHT) puts its top right
     * corner there. Does nothing without a backdrop.
     */
    public static void draw(Graphics g, MenuBackdrop backdrop, int x, int y, int anchor) {
        if (backdrop == null || backdrop.sprite == null) {
            return;
        }

        Sprite s = backdrop.sprite;

        if ((anchor & Graphics.RIGHT) != 0) {
            x -= s.getWidth();
        }
        else if ((anchor & Graphics.HCENTER) != 0) {
            x -= s.getWidth() / 2;
        }

        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= s.getHeight();
        }
        else if ((anchor & Graphics.VCENTER) != 0) {
            y -= s.getHeight() / 2;
        }

        s.setPosition(x, y);
        s.paint(g);
    }
}
