import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The cupid, who flies along the top and shoots. Positions and speeds are fixed point with 10
 * fractional bits; posY is the bottom of its frame.
 */
public class Cupid {

    public static int frameWidth;
    public static int frameHeight;
    public static int speed = 48 << 10;
    public static int verticalSpeed = 16 << 10;
    /**
     * Inside the 16 to 48 px band in which it bobs.
     */
    public static int startY = 32 << 10;

    public Image image;
    public int posX;
    public int posY;
    public int velocityX;
    public int velocityY;
    public int horizontalDirection;
    public int verticalDirection;
    public int shotTimer;
    public int frame;

    /**
     * Turns at the canvas edges, and bobs between 16 and 48 px, turning at each bound.
     */
    public void update(int delta) {
        posX += velocityX * horizontalDirection * delta / 1000;
        int leftEdge = frameWidth / 2 << 10;
        int rightEdge = (BaseCanvas.canvasWidth << 10) - leftEdge;
        if (posX < leftEdge) {
            horizontalDirection = 1;
            posX = leftEdge;
        } else if (posX > rightEdge) {
            horizontalDirection = -1;
            posX = rightEdge;
        }
        posY += velocityY * verticalDirection * delta / 1000;
        if (posY < 16384) {
            verticalDirection = 1;
            posY = 16384;
        } else if (posY > 49152) {
            verticalDirection = -1;
            posY = 49152;
        }
    }

    public void draw(Graphics graphics) {
        BaseCanvas.drawRegion(graphics, image, frame * frameWidth, 0, frameWidth, frameHeight, horizontalDirection < 0 ? 2 : 0, posX >> 10, posY >> 10, 32 | 1);
    }
}
