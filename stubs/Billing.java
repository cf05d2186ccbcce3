/**
 * Stand-in for the outside billing service that the purchase screen (state 700) calls. It charges
 * nothing and always answers unpaid; only a test's own call to setPaid makes it answer paid.
 */
public class Billing {

    private static boolean paid = false;

    static void setPaid(boolean value) {
        paid = value;
    }

    public static boolean charge(String gameCode, int checkLength) {
        return paid;
    }
}
