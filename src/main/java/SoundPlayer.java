import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;

/**
 * Sounds by id, each on a channel (0 music, 1 effects) whose volume applies to all its sounds. A
 * sound that cannot play stays silent and never stops the game.
 */
public class SoundPlayer {

    private static String[] contentTypes = {"audio/midi"};

    private static javax.microedition.media.Player[] players = new javax.microedition.media.Player[5];
    private static byte[][] sounds = new byte[5][];
    private static String[] types = new String[5];
    private static int[] channels = new int[5];
    private static int[] volumes = new int[2];

    public static void load(int id, int channel, int type, byte[] data) {
        if (players[id] != null) {
            players[id].close();
        }
        sounds[id] = data;
        types[id] = contentTypes[type];
        channels[id] = channel;
        open(id);
    }

    public static void setVolume(int channel, int level) {
        volumes[channel] = level;
        for (int id = 0; id < players.length; id++) {
            if (players[id] != null && channels[id] == channel) {
                applyVolume(id);
            }
        }
    }

    /**
     * loopCount -1 loops for ever; restart plays a sound that is already playing from the start.
     */
    public static void playMusic(int id, int loopCount, boolean restart) {
        if (restart) {
            stop(id);
        }
        play(id, loopCount);
    }

    public static void playEffect(int id) {
        stop(id);
        play(id, 1);
    }

    /**
     * Stops the sound and winds it back to its start.
     */
    public static void stop(int id) {
        try {
            if (players[id] != null) {
                players[id].stop();
                players[id].setMediaTime(0);
            }
        } catch (Exception exceptionMessage) {
        }
    }

    public static void stopAll() {
        for (int id = 0; id < players.length; id++) {
            stop(id);
        }
    }

    private static void play(int id, int loopCount) {
        try {
            // A player that has played to its end, or that the host closed, is made anew.
            if (players[id] == null || players[id].getState() == javax.microedition.media.Player.CLOSED) {
                open(id);
            }
            if (players[id] != null && players[id].getState() != javax.microedition.media.Player.STARTED) {
                players[id].setLoopCount(loopCount);
                players[id].start();
            }
        } catch (Exception exceptionMessage) {
        }
    }

    private static void open(int id) {
        try {
            players[id] = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), types[id]);
            players[id].realize();
            applyVolume(id);
        } catch (Exception exceptionMessage) {
            players[id] = null;
        }
    }

    private static void applyVolume(int id) {
        VolumeControl control = (VolumeControl) players[id].getControl("VolumeControl");
        if (control != null) {
            control.setLevel(volumes[channels[id]]);
        }
    }
}
