import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font cut from one strip of glyphs, laid side by side from first to last, each as wide as its
 * width. The numbers are read as: stripY, the top of the glyphs in the strip; height, the glyph
 * height; spacing, the pixels left between drawn glyphs; missingWidth, the advance of a char
 * outside first..last, which draws nothing.
 */
public class BitmapFont {

    private Image strip;
    private int stripY;
    private byte[] widths;
    private int[] offsets;
    private int height;
    private int spacing;
    private int missingWidth;
    private char first;
    private char last;

    public BitmapFont(Image strip, int stripY, byte[] widths, int height, int spacing, int missingWidth, char first, char last) {
        this.strip = strip;
        this.stripY = stripY;
        this.widths = widths;
        this.height = height;
        this.spacing = spacing;
        this.missingWidth = missingWidth;
        this.first = first;
        this.last = last;
        offsets = new int[widths.length];
        for (int index = 1; index < widths.length; index++) {
            offsets[index] = offsets[index - 1] + widths[index - 1];
        }
    }

    /**
     * The anchor's LEFT, HCENTER or RIGHT places the text; its top is always at y.
     */
    public void drawString(Graphics graphics, String text, int x, int y, int anchor) {
        int width = -spacing;
        for (int index = 0; index < text.length(); index++) {
            width += advance(text.charAt(index));
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        for (int index = 0; index < text.length(); index++) {
            char character = text.charAt(index);
            if (character >= first && character <= last) {
                BaseCanvas.drawRegion(graphics, strip, offsets[character - first], stripY, widths[character - first], height, 0, x, y, Graphics.TOP | Graphics.LEFT);
            }
            x += advance(character);
        }
    }

    private int advance(char character) {
        return (character >= first && character <= last ? widths[character - first] : missingWidth) + spacing;
    }
}
