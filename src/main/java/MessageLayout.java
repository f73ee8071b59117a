/** Where RaceScene.drawMessageBox puts a prompt: the panel's top and the text's top. */
public class MessageLayout {
    public static int boxY = 78;
    public static int textY = boxY + 5;
}
