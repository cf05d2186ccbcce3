import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The player, who walks along the bottom line. Positions and speeds are fixed point with 10
 * fractional bits (px << 10, px/s << 10); times are ms.
 */
public class Player {

    public static int stopWidth;
    public static int stopHeight;
    public static int moveFrameWidth;
    public static int moveFrameHeight;
    public static int slideFrameWidth;
    public static int slideFrameHeight;
    public static int hitFrameWidth;
    public static int hitFrameHeight;
    /**
     * 96 px/s, well above the 12 px/s that the wine item caps it to.
     */
    public static int defaultMaxSpeed = 96 << 10;

    public Image stopImage;
    public Image moveImage;
    public Image slideImage;
    public Image hitImage;

    public int posX;
    public int posY;
    public int pixelX;
    public int pixelY;
    public int velocityX;
    public int velocityY;
    public int horizontalInput;
    public int verticalInput;
    public int maxSpeed = defaultMaxSpeed;
    /**
     * The grip in px/s² << 10: how fast velocityX may change toward the steered speed.
     */
    public int friction;
    public int hitHalfWidth;
    public int hitTop;
    public int mode;
    public int lives;
    public int activeItem;
    public int itemTimer;
    public int frameDuration = 100;

    /**
     * velocityX moves toward horizontalInput × maxSpeed by at most friction × delta / 1000, so on
     * slippery levels the player is slow to start and slides on before stopping.
     */
    public void update(int delta) {
        int target = horizontalInput * maxSpeed;
        int step = friction * delta / 1000;
        if (velocityX < target) {
            velocityX = Math.min(velocityX + step, target);
        } else if (velocityX > target) {
            velocityX = Math.max(velocityX - step, target);
        }
        posX += velocityX * delta / 1000;
        int edge = stopWidth / 2 << 10;
        int keptX = MathUtil.clamp(edge, posX, (BaseCanvas.canvasWidth << 10) - edge);
        if (keptX != posX) {
            posX = keptX;
            velocityX = 0;
        }
        pixelX = posX >> 10;
    }

    /**
     * The stop frame when still, the move frames while walking, the slide frames while sliding on;
     * mirrored when moving left.
     */
    public void draw(Graphics graphics) {
        int transform = velocityX < 0 ? 2 : 0;
        if (velocityX == 0) {
            drawFrames(graphics, stopImage, 1, stopWidth, stopHeight, 0);
        } else if (horizontalInput != 0) {
            drawFrames(graphics, moveImage, 6, moveFrameWidth, moveFrameHeight, transform);
        } else {
            drawFrames(graphics, slideImage, 3, slideFrameWidth, slideFrameHeight, transform);
        }
    }

    public void drawHit(Graphics graphics) {
        drawFrames(graphics, hitImage, 3, hitFrameWidth, hitFrameHeight, 0);
    }

    private void drawFrames(Graphics graphics, Image image, int frames, int width, int height, int transform) {
        int frame = BaseCanvas.elapsedTime() % (frameDuration * frames) / frameDuration;
        BaseCanvas.drawRegion(graphics, image, frame * width, 0, width, height, transform, pixelX, pixelY, 32 | 1);
    }
}
