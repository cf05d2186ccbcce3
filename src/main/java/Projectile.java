import javax.microedition.lcdui.Image;

/**
 * An arrow (kind 0) or an item (kinds 1 to 9); MainCanvas moves, catches and draws it. Positions
 * and speeds are fixed point with 10 fractional bits.
 */
public class Projectile {

    public int posX;
    public int posY;
    public int velocityX;
    public int velocityY;
    public int kind;
    public Image image;
}
