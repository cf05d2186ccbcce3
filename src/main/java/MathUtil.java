public class MathUtil {

    /**
     * value held within min..max.
     */
    public static int clamp(int min, int value, int max) {
        return value < min ? min : value > max ? max : value;
    }
}
