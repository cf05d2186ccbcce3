import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet once in MicroEmulator's headless mode, and joins further canvases to it the
 * way GameMIDlet does, without their loop, so that the tests drive update with fixed steps.
 */
class Harness {

    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = 21;
    static final int SOFT_RIGHT = 22;

    private static GameMIDlet midlet;

    /**
     * Off, the cupid shoots nothing at random: each test places its own projectiles.
     */
    static boolean shots;

    static synchronized GameMIDlet midlet() {
        if (midlet == null) {
            Headless.main(new String[]{"--appclassloader", "system", "--device", "org/microemu/device/default/softkeys.xml", "GameMIDlet"});
            midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    /**
     * A new game with no saved record and the purchase unpaid, at the main menu.
     */
    static MainCanvas newGame() throws Exception {
        midlet();
        try {
            RecordStore.deleteRecordStore("data");
        } catch (Exception none) {
        }
        Billing.setPaid(false);
        shots = false;
        return restart();
    }

    /**
     * The game started again, with the record that the last one saved.
     */
    static MainCanvas restart() throws Exception {
        MainCanvas canvas = new MainCanvas(midlet());
        canvas.loadZinkia();
        while (BaseCanvas.elapsedTime() <= 3000) {
            Thread.sleep(50);
        }
        canvas.update(50);
        return canvas;
    }

    /**
     * Paid, then through the mode menu into play (state 2) in survival (item 0) or story (item 1).
     */
    static MainCanvas play(int modeItem) throws Exception {
        MainCanvas canvas = newGame();
        Billing.setPaid(true);
        keys(canvas, new int[]{FIRE, SOFT_RIGHT});
        for (int index = 0; index < modeItem; index++) {
            key(canvas, DOWN);
        }
        key(canvas, FIRE);
        step(canvas, 3000);
        return canvas;
    }

    static void key(MainCanvas canvas, int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    static void keys(MainCanvas canvas, int[] keyCodes) {
        for (int index = 0; index < keyCodes.length; index++) {
            key(canvas, keyCodes[index]);
        }
    }

    static void step(MainCanvas canvas, int ms) throws Exception {
        for (; ms > 0; ms -= 50) {
            if (!shots && cupid(canvas) != null) {
                cupid(canvas).shotTimer = Integer.MAX_VALUE;
            }
            canvas.update(50);
        }
    }

    static Projectile drop(MainCanvas canvas, int kind, int posX, int posY) throws Exception {
        Projectile projectile = new Projectile();
        projectile.kind = kind;
        projectile.posX = posX;
        projectile.posY = posY;
        projectile.image = canvas.arrowImage;
        ((Vector) get(canvas, "projectiles")).addElement(projectile);
        return projectile;
    }

    /**
     * Drops a projectile of the kind just above the player's hit box and plays until it lands.
     */
    static void catchItem(MainCanvas canvas, int kind) throws Exception {
        Player player = player(canvas);
        Projectile projectile = drop(canvas, kind, player.posX, player.posY + player.hitTop - 1024);
        Vector projectiles = (Vector) get(canvas, "projectiles");
        for (int frame = 0; frame < 100 && projectiles.contains(projectile); frame++) {
            step(canvas, 50);
        }
    }

    static Player player(MainCanvas canvas) throws Exception {
        return (Player) get(canvas, "player");
    }

    static Cupid cupid(MainCanvas canvas) throws Exception {
        return (Cupid) get(canvas, "cupid");
    }

    static int state(MainCanvas canvas) throws Exception {
        return integer(canvas, "state");
    }

    static int integer(Object target, String name) throws Exception {
        return ((Integer) get(target, name)).intValue();
    }

    static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target instanceof Class ? null : target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    static Object call(Object target, String name, Object... arguments) throws Exception {
        Method[] methods = target.getClass().getDeclaredMethods();
        for (int index = 0; ; index++) {
            if (methods[index].getName().equals(name)) {
                methods[index].setAccessible(true);
                return methods[index].invoke(target, arguments);
            }
        }
    }

    private static Field field(Object target, String name) throws Exception {
        for (Class type = target instanceof Class ? (Class) target : target.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException notHere) {
                if (type.getSuperclass() == null) {
                    throw notHere;
                }
            }
        }
    }
}
