package z.playw.j2me.util;

import java.util.Vector;

/**
 * Queue of key events. The event thread adds presses and releases, the game thread takes them.
 * Key codes become characters: FIRE 0, right soft key 1, left soft key 2, LEFT 3, RIGHT 4, UP 5,
 * DOWN 6, and a number key, '*' or '#' the last character of its group in the key map.
 */
public final class KeyInput {
    public boolean enabled = true;
    public volatile boolean hasEvents = false;
    /**
     * Type of the event last taken: 0 press, 1 release.
     */
    public int eventType = -1;
    /**
     * Characters of keys 0 to 9, '*' and '#'.
     */
    private char[] keyChars = new char[12];
    private Vector events = new Vector();

    /**
     * keyMap holds one group per key, split by '^': the key's letters and then its own character.
     */
    public KeyInput(String keyMap) {
        int start = 0;

        for(int i = 0; i < keyChars.length; ++i) {
            int end = keyMap.indexOf('^', start);
            if(end == -1) {
                end = keyMap.length();
            }

            keyChars[i] = keyMap.charAt(end - 1);
            start = end + 1;
        }

    }

    public void keyPressed(int keyCode) {
        addEvent(0, keyCode);
    }

    public void keyReleased(int keyCode) {
        addEvent(1, keyCode);
    }

    private synchronized void addEvent(int type, int keyCode) {
        if(!enabled) {
            return;
        }
        int key;
        switch(keyCode) {
            case -5:
                key = 0;
                break;
            case -7:
                key = 1;
                break;
            case -6:
                key = 2;
                break;
            case -3:
                key = 3;
                break;
            case -4:
                key = 4;
                break;
            case -1:
                key = 5;
                break;
            case -2:
                key = 6;
                break;
            case 42:
                key = keyChars[10];
                break;
            case 35:
                key = keyChars[11];
                break;
            default:
                if(keyCode < 48 || keyCode > 57) {
                    return;
                }
                key = keyChars[keyCode - 48];
                break;
        }

        events.addElement(new int[]{type, key});
        hasEvents = true;
    }

    // Takes the oldest event; hasEvents must be true.
    public synchronized char nextKey() {
        int[] event = (int[])events.elementAt(0);
        events.removeElementAt(0);
        hasEvents = !events.isEmpty();
        eventType = event[0];
        return (char)event[1];
    }

    public synchronized void reset() {
        events.removeAllElements();
        hasEvents = false;
    }
}
