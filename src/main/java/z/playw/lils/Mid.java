package z.playw.lils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import z.playw.j2me.util.SoundPlayer;

/**
 * The MIDlet: creates the GameCanvas, shows it and runs its loop on a thread of its own. Also holds
 * the state GameCanvas shares with it and the record store helpers.
 */
public class Mid extends MIDlet {
    public static Mid instance = null;
    public static GameCanvas canvas = null;
    public static Vector highScores = new Vector();
    public static boolean soundEnabled = true;
    /**
     * True only when the app property Debug-Mode is "true".
     */
    public static boolean debugMode = false;
    /**
     * Title, labels and rows of menu screen 3, which no menu row leads to.
     */
    public static String[] titles = {};
    public static int titleIndex = 0;
    public static String[] itemLabels = {};
    public static short[] extraMenuRows = {};

    // A later call, after pauseApp, only shows the canvas again.
    protected void startApp() {
        if(instance == null) {
            instance = this;
            debugMode = "true".equals(getAppProperty("Debug-Mode"));
            canvas = new GameCanvas();
            GameCanvas.animPhase = 0;
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(new Runnable() {
                public void run() {
                    canvas.runGameLoop();
                }
            }).start();
            return;
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        SoundPlayer.getInstance().stop();
        GameCanvas.running = false;
    }

    // Record 1 of the store as a stream; null when there is none.
    static DataInputStream openRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return new DataInputStream(new ByteArrayInputStream(data));
        } catch (Exception e) {
            return null;
        }
    }

    // Writes the bytes as record 1, creating the store when missing.
    static void saveRecord(String name, ByteArrayOutputStream bytes) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(name, true);
        byte[] data = bytes.toByteArray();
        if(store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(1, data, 0, data.length);
        }

        store.closeRecordStore();
    }
}
