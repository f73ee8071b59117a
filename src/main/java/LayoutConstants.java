/** Screen positions shared by the menus. */
public class LayoutConstants {
    /** Top of the controls text on screen 29, below the 20-pixel title image drawn at y 5. */
    public static int promptY = 32;
}
