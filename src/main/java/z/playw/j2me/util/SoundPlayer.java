package z.playw.j2me.util;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays MIDI tracks kept in memory, one at a time. Media errors, such as a phone without audio,
 * are caught so the game goes on silently.
 */
public final class SoundPlayer {
    private static SoundPlayer instance = null;
    private static int currentId = -1;
    private Vector tracks = new Vector();
    private Player player = null;

    public static SoundPlayer getInstance() {
        if(instance == null) {
            instance = new SoundPlayer();
        }

        return instance;
    }

    // The id of the track last played and not stopped, else -1.
    public static int currentId() {
        return currentId;
    }

    // Keeps the bytes of a MIDI resource; returns its id, or -1 when it cannot be read.
    public synchronized int load(String name) {
        byte[] data = ResourceLoader.getInstance().loadBytes(name);
        if(data == null) {
            return -1;
        }
        tracks.addElement(data);
        return tracks.size() - 1;
    }

    public synchronized void play(byte id) {
        stop();
        if(id < 0 || id >= tracks.size()) {
            return;
        }
        currentId = id;

        try {
            player = Manager.createPlayer(new ByteArrayInputStream((byte[])tracks.elementAt(id)), "audio/midi");
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    public synchronized void stop() {
        currentId = -1;
        if(player != null) {
            try {
                player.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }

            player.close();
            player = null;
        }

    }
}
