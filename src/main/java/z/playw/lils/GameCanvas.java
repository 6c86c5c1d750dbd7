/*
 * Runs the whole game screen: a fixed-step loop, a state machine, and the painting for each state.
 * runGameLoop turns wall-clock time into 80 ms ticks. Each tick drains keyInput through pollKeys
 * into the menu, play or scoreboard handlers, then advances the current state (0 logo intro, 1
 * menu, 2 play, 3 transition, 4 paused menu, 5 scoreboard); paintFrame draws the same state
 * afterwards. Menu navigation goes through setScreen and a small stack of saved screens, while
 * setState loads and releases image, sprite and MIDI resources, showing a progress bar during
 * loads. Most state is static and shared with PlayScreen, Dialog and Mid, and the save record "sg"
 * is written and read here in a fixed field order.
 */
package z.playw.lils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.j2me.graphics.BitmapFont;
import z.playw.j2me.graphics.SpriteSheet;
import z.playw.j2me.util.KeyInput;
import z.playw.j2me.util.ResourceLoader;
import z.playw.j2me.util.SoundPlayer;

/**
 * A single instance is expected: Mid.canvas is used to reach it from static code and from inside
 * its own methods.
 */
public final class GameCanvas extends Canvas {
    /**
     * While non-null, paintFrame draws only this dialog, except during the transition state 3.
     */
    public Dialog dialog = null;
    /**
     * While non-null, paintFrame paints only this screen, ahead of loading, dialog and state
     * drawing.
     */
    public TitleScreen introScreen = null;
    public static Image dictImage;
    public static Image lastImage;
    public static Image[] menuImages = new Image[6];
    /**
     * 0 intro, 1 menu, 2 play, 3 transition, 4 paused menu, 5 scoreboard; tick, paintFrame and the
     * key handlers all switch on it.
     */
    public static byte state = 0;
    /**
     * -1 is the splash with the blinking prompt; other values index menuLayouts and the title
     * strings, 3 takes its rows from Mid.extraMenuRows, and 10 is the high-score page.
     */
    public static byte screenId = 0;
    public static byte subState = 0;
    /**
     * Current diameters of the outer rings; index 0 and 1 are the two ring pulses drawn 150 ms
     * apart.
     */
    private int[] ringOuter = new int[2];
    /**
     * Inner ring diameters; paintRings draws an inner ring only once its value is above 0.
     */
    private int[] ringInner = new int[2];
    public static int accentColor = -16711936;
    /**
     * Two 70x70 ARGB glow images, one per ring, filled by buildRingFrame.
     */
    static int[][] ringPixels = new int[2][];
    /**
     * Overlay of ringSize by zedHeight pixels drawn over the logo to fade it in and out.
     */
    static int[] screenBuffer;
    static Image zedImage;
    public static int zedX;
    public static int zedY;
    public static int zedHeight;
    public static long animStartTime;
    /**
     * With this start value the first intro tick takes the menu-loading step of updateIntro at
     * once; phases 0 to 6 run only if animPhase is set lower.
     */
    public static int animPhase = 7;
    public static int clearColor = -16777216;
    public static int ringColor = -6951677;
    /**
     * Ring centre in pixels relative to the logo's top-left corner (zedX, zedY).
     */
    public static int ringCenterX = 65;
    public static int ringCenterY = 34;
    /**
     * Width of the fade overlay and of each row in screenBuffer; loadZedImage also centres the
     * logo area with it.
     */
    public static int ringSize = 126;
    static Image splashImage;
    public static String[] strings;
    /**
     * Shared key decoder; keyPressed and keyReleased feed it and pollKeys drains its events once
     * per tick.
     */
    public static KeyInput keyInput = new KeyInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
    public static BitmapFont font;
    public static Image menuBackground;
    public static int menuBgY = 0;
    public static int menuTopY = 0;
    public static SpriteSheet iconSheet;
    /**
     * -1 means the menu track is not loaded yet; turnSoundOn loads it on demand.
     */
    public static int menuMidiId = -1;
    /**
     * Must stay in ascending order: the milestone check in tick stops at the first entry larger
     * than the level.
     */
    private static final int[] milestoneLevels = {5, 15, 23, 25, 26};
    public static int chiringuitoMidiId = -1;
    public static int pendingMidiId = -1;
    /**
     * Steps done and steps expected for the loading bar; repaintFrame advances progress after each
     * forced repaint.
     */
    public static int progress = 0;
    public static int progressMax = 0;
    public static boolean loading = false;
    /**
     * Bit 1 shows the left soft key, bits 2, 4 and 8 choose the right soft key label, and bit 4
     * also makes setScreen save the screen being left.
     */
    public static byte menuFlags = 0;
    /**
     * Indexed by screenId; each value is both a command id for handleCommand and an index into
     * strings for the row label.
     */
    public static short[][] menuLayouts = {
        {8, 18, 11, 24, 12, 13},
        {16, 15},
        {18, 19},
        Mid.extraMenuRows,
        {20, 21},
        {26, 27},
        {22, 23, 24},
        {32, 18, 12, 33}
    };
    /**
     * Row ids of the current screen; the list's selectedIndex indexes this array.
     */
    public short[] rowIds;
    /**
     * Screen stack of 10 entries of 10 bytes each; stackTop is the index of the top entry, -1 when
     * empty.
     */
    public byte[] savedStates = new byte[100];
    public int stackTop = -1;
    /**
     * Evaluated once at class load, while menuBgY is still 0, so listAreaTop stays 0 and
     * listAreaHeight 302 after menuBgY changes.
     */
    public static final int listAreaTop = 0 + menuBgY;
    /**
     * 320 - 0 - 18 = 302, the height left above an 18-pixel soft-key band.
     */
    public static final int listAreaHeight = 320 - listAreaTop - 18;
    /**
     * List rectangle as x, y, width, height, passed to initList.
     */
    public int[] screenBounds = new int[4];
    /**
     * -1 means no usable save; otherwise it holds the first byte of the record.
     */
    public static int saveVersion = -1;
    public boolean menuLoaded = false;
    public boolean bigheadsLoaded = false;
    /**
     * Filled by loadSaveData and copied into PlayScreen by startGame when a save exists.
     */
    private static int savedLevel;
    private static int savedScore;
    private static int savedNextLevel;
    private static int savedHp;
    private static int savedMaxHp;
    private static int savedAttack;
    private static int savedDefense;
    private static int savedSpeed;
    private static int savedLuck;
    public static boolean hidden = false;
    /**
     * Cleared while paintZedAnimation draws and set after it; updateIntro advances only when it is
     * true, so each intro step waits for a painted frame.
     */
    boolean frameReady = false;
    /**
     * -1 is the normal menu; 0 is set before the exit question and 1 once the player goes on to
     * exit. paintSoftKeys picks different soft-key images for each.
     */
    public static int menuSubMode = -1;
    /**
     * initList insets the list by cellSize at the top and bottom; innerCellSize is 8 - 2*2 = 4,
     * the size of the scroll arrows.
     */
    private int cellSize = 8;
    private int cellPad = 2;
    private int innerCellSize = cellSize - (cellPad << 1);
    private int iconRowHeight = 12;
    /**
     * Row drawing style; paintListItem draws text only for 0.
     */
    private int styleKind;
    public int listX;
    public int listY;
    int listWidth;
    public int listHeight;
    private int[] itemHeights;
    private int totalHeight;
    private int itemGap;
    private short[] itemIcons;
    /**
     * 0 moves the selection one row per step with a 400 ms key repeat; 1 scrolls the content 2
     * pixels per tick without moving the selection.
     */
    private static int scrollMode;
    /**
     * Held scroll direction: -1 none, 0 down, 1 up; updateScroll repeats it each tick until a key
     * release clears it.
     */
    private int pendingDir = -1;
    private long lastScrollTime;
    private boolean showSelection;
    private int selectedIndex;
    /**
     * First and last visible item indices, both inclusive, recomputed from scrollOffset by
     * updateVisibleRange.
     */
    private int firstVisible;
    private int lastVisible;
    /**
     * Screen y of the top of item 0; it can be above listY when the list is scrolled. -1 passed
     * into initList means start at the list top.
     */
    private int scrollOffset = -1;
    /**
     * Set by paintListBackground and read by paintList when it draws the up arrow.
     */
    static int upArrowY = 0;
    /**
     * Number of icons in the loading bar, computed from the width of icon frame 8 in
     * loadMenuAssets.
     */
    private static int loadingBarSlots;
    private static int gridCols;
    private static int gridRows;
    /**
     * While false, tick polls keys itself at the start of every step.
     */
    public static boolean inputEnabled = false;
    /**
     * Game clock that advances 80 ms per tick rather than following wall-clock time; intro and
     * menu timers compare against it.
     */
    public static long gameTime = 0L;
    private long blinkPhase = 0L;
    private boolean blinkOn = false;
    /**
     * gameTime when setScreen last ran; it times the splash timeout and blink.
     */
    private static long stateStartTime;
    PlayScreen activeScreen = null;
    /**
     * Number of characters matched so far of each debug code.
     */
    public int redCodeStep = 0;
    public int greenCodeStep = 0;
    public static boolean redBarOn = false;
    public static boolean greenBarOn = false;
    public char[] redBarCode = {'0', '1', '9', '8', '0'};
    public char[] greenBarCode = {'0', '1', '9', '0', '8'};
    /**
     * Cleared to end runGameLoop; while false, paintFrame only fills the screen.
     */
    public static boolean running = false;
    public static boolean frameDue = false;
    /**
     * Wall-clock time of the last track start; 0 makes playMusic restart the track on its next
     * call.
     */
    public static long musicTimer = 0L;
    public static long totalTime = 0L;
    public static long lastFrameTime;
    /**
     * Milliseconds carried over between loop passes that are not yet spent on a tick.
     */
    public static int accumulatedTime;
    /**
     * Start at 3 and are recomputed by loadMenuAssets to spread grid tiles evenly.
     */
    private static int gridGapX = 3;
    private static int gridGapY = 3;
    private static int gridStartX = gridGapX;
    /**
     * Height of the score list block, set by recordScore and used to centre the scoreboard text.
     */
    public static int scoreboardHeight;
    public static int scoreboardBottom = 0;

    public GameCanvas() {
        // Full-screen mode makes the whole 240x320 area that the drawing code assumes available to
        // the canvas.
        applyFullScreen(true);
        subState = 0;
        state = 0;
        screenId = 0;
        saveVersion = -1;
    }

    private void applyFullScreen(boolean fullScreen) {
        super.setFullScreenMode(fullScreen);
    }

    /**
     * Forces a synchronous paint only while loading, so paintLoading shows the bar at once;
     * progress is raised after the paint, so the bar drawn lags one step.
     */
    public final void repaintFrame() {
        if(loading) {
            repaint();
            serviceRepaints();
            progress++;
        }
    }

    /**
     * Loads the logo and places it: zedX = 120 - (126 >> 1) = 57 centres the ringSize-wide area on
     * the 240-pixel width, and zedY centres the image on the 320 height. In state 0 paintFrame
     * ignores loading, so these repaints draw the intro frame rather than the bar.
     */
    private void loadZedImage() {
        loading = true;
        progressMax = 3;
        progress = 0;
        repaintFrame();
        zedImage = ResourceLoader.loadImage("zed.png");
        zedHeight = zedImage.getHeight();
        zedX = 120 - (ringSize >> 1);
        zedY = 160 - (zedHeight >> 1);
        repaintFrame();
        loading = false;
        repaintFrame();
    }

    private static void releaseZedImage() {
        zedImage = null;
        System.gc();
    }

    /**
     * iconSheet must be loaded before the grid and bar sizes are computed from its frame sizes.
     * For example, with 20x20 frames for icon 14, gridCols = 240 / 23 = 10, gridGapX becomes (240
     * - 200) / 11 = 3, and gridStartX = 3 + ((240 - 233) >> 1) = 6.
     */
    private void loadMenuAssets() {
        loading = true;
        progressMax = 5;
        progress = 0;
        repaintFrame();
        repaintFrame();
        iconSheet = loadSprite("menuicons.aej");
        repaintFrame();
        loadingBarSlots = 240 / (iconSheet.frameWidth(8) + 2);
        // Uses the starting gap of 3; gridGapX is only replaced two lines below, and gridStartX
        // then uses the new value.
        gridCols = 240 / (iconSheet.frameWidth(14) + gridGapX);
        gridRows = 302 / (iconSheet.frameHeight(14) + gridGapY);
        gridGapX = (240 - gridCols * iconSheet.frameWidth(14)) / (gridCols + 1);
        gridGapY = (302 - gridRows * iconSheet.frameHeight(14)) / (gridRows + 1);
        gridStartX = gridGapX + (240 - (gridCols * (iconSheet.frameWidth(14) + gridGapX) + gridGapX) >> 1);
        font = BitmapFont.fromBytes(ResourceLoader.getInstance().loadBytes("BitMap.bin"));
        repaintFrame();
        progress = progressMax;
        repaintFrame();
        loading = false;
    }

    public static void releaseFontsAndSplash() {
        font = null;
        splashImage = null;
    }

    private static void loadSplash() {
        splashImage = ResourceLoader.loadImage("splash.png");
    }

    private static void releaseSplash() {
        splashImage = null;
    }

    // Runs the garbage collector until free memory stops growing, at most ten times.
    private static void waitForGc() {
        // Free memory is read once, before the loop.
        long freeMemory = Runtime.getRuntime().freeMemory();
        for(int i = 0; i < 10; ++i) {
            System.gc();

            try {
                Thread.sleep(200L);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Compared with the value read before the loop, not with the previous pass: it returns
            // as soon as a collection leaves no more free memory than at the start.
            if(Runtime.getRuntime().freeMemory() <= freeMemory) {
                return;
            }
        }

    }

    private static void gcPause() {
        System.gc();

        try {
            Thread.sleep(100L);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Tries up to 20 times, with a short collection pause before and after each load; an
     * OutOfMemoryError or any other exception triggers waitForGc and another try. Returns null if
     * all 20 attempts fail.
     */
    static final SpriteSheet loadSprite(String name) {
        SpriteSheet sheet = null;
        int attempt = 0;

        while(attempt < 20 && sheet == null) {
            try {
                gcPause();
                sheet = new SpriteSheet(ResourceLoader.getInstance().loadBytes(name), 0, false);
                gcPause();
                break;
            } catch (OutOfMemoryError e) {
                waitForGc();
            } catch (Exception e) {
                waitForGc();
            }

            ++attempt;
        }

        return sheet;
    }

    /**
     * Same retry scheme as loadSprite, for a single image.
     */
    static final Image loadImage(String name) {
        Image image = null;
        int attempt = 0;

        while(attempt < 20 && image == null) {
            try {
                gcPause();
                image = ResourceLoader.loadImage(name);
                gcPause();
                break;
            } catch (OutOfMemoryError e) {
                waitForGc();
            } catch (Exception e) {
                waitForGc();
            }

            ++attempt;
        }

        return image;
    }

    /**
     * Guarded by menuLoaded, so repeated calls do nothing until unloadMainMenu releases the
     * assets. Images 1.png to 6.png go into menuImages[0..5] and are drawn as soft-key art by
     * paintSoftKeys.
     */
    private void loadMainMenu() {
        if(menuLoaded) {
            return;
        }
        gcPause();
        loading = true;
        progressMax = 5;
        progress = 0;
        repaintFrame();
        repaintFrame();
        menuBackground = loadImage("m_bg.png");
        // Shift binds after subtraction, so this is (320 - height) / 2; a 280-pixel background
        // gives menuBgY 20, the height of the title band above it.
        menuBgY = 320 - menuBackground.getHeight() >> 1;
        menuTopY = menuBgY;
        repaintFrame();
        menuMidiId = SoundPlayer.getInstance().load("menu.mid");
        repaintFrame();
        // Loaded directly through ResourceLoader, without the retry loop of loadImage.
        dictImage = ResourceLoader.loadImage("PngDict.png");

        for(int i = 0; i < 6; ++i) {
            menuImages[i] = ResourceLoader.loadImage(i + 1 + ".png");
        }

        progress = progressMax;
        repaintFrame();
        menuLoaded = true;
        loading = false;
    }

    /**
     * Does nothing when release is false; with true it drops the menu images and clears menuLoaded
     * so loadMainMenu reloads them.
     */
    public final void unloadMainMenu(boolean release) {
        if(!release) {
            return;
        }
        gcPause();
        dictImage = null;

        for(int i = 0; i < 6; ++i) {
            menuImages[i] = null;
        }

        lastImage = null;
        menuBackground = null;
        splashImage = null;
        menuLoaded = false;
    }

    /**
     * With finish true the bar has 6 steps and ends full with loading cleared. With finish false
     * it has 13 steps and loading stays true, so the loading screen stays up after this returns.
     * The sprite and MIDI loads are skipped when already present.
     */
    private void loadBigheads(boolean finish) {
        if(bigheadsLoaded) {
            return;
        }
        loading = true;
        gcPause();
        progressMax = finish ? 6 : 13;
        progress = 0;
        repaintFrame();
        repaintFrame();
        if(PlayScreen.bigheadSprites == null) {
            PlayScreen.bigheadSprites = loadSprite("bigheads.aej");
        }

        repaintFrame();
        if(chiringuitoMidiId == -1) {
            chiringuitoMidiId = SoundPlayer.getInstance().load("chiringuito.mid");
        }

        repaintFrame();
        if(finish) {
            progress = progressMax;
        }

        repaintFrame();
        bigheadsLoaded = true;
        if(finish) {
            loading = false;
        }
    }

    /**
     * Like unloadMainMenu, it acts only when release is true.
     */
    public final void unloadBigheads(boolean release) {
        if(!release) {
            return;
        }
        PlayScreen.bigheadSprites = null;
        bigheadsLoaded = false;
    }

    private static void loadStrings() {
        strings = readLines("lang.dat");
    }

    // Splits a UTF-8 resource into lines; '^' inside a line stands for a line break.
    public static final String[] readLines(String name) {
        try {
            byte[] data = ResourceLoader.getInstance().loadBytes(name);
            Vector lines = new Vector();
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            ByteArrayOutputStream line = new ByteArrayOutputStream();

            int read;
            // Each byte, including the newline byte 10, is added to the current line; a line is
            // stored only once its byte 10 arrives.
            while((read = in.read()) != -1) {
                line.write(read);
                if(read == 10) {
                    // Bytes are collected first and decoded per line, so multi-byte UTF-8
                    // characters are never split.
                    lines.addElement(new String(line.toByteArray(), "UTF-8"));
                    line.reset();
                }
            }

            String[] result = new String[lines.size()];

            for(int i = 0; i < lines.size(); ++i) {
                result[i] = (String)lines.elementAt(i);
                // Lines ending in CR LF lose both characters.
                if(result[i].endsWith("\r\n")) {
                    result[i] = result[i].substring(0, result[i].length() - 2);
                }

                // For example, the stored line "A^B" becomes the two-line text "A\nB".
                result[i] = replaceAll(result[i], "^", "\n");
            }

            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The record holds a version byte, nine ints in the order written by writeSaveData, then three
     * lists, each a count byte followed by int pairs. Version 1 stops after the first byte and
     * leaves the saved fields unchanged.
     */
    private static void loadSaveData() {
        DataInputStream in = Mid.openRecord("sg");

        try {
            // A record written with keep false holds only the byte -1; reading it runs out of data
            // at the first readInt, and the catch leaves saveVersion at -1.
            saveVersion = in.readByte();
            if(saveVersion == 1) {
                return;
            }

            savedLevel = in.readInt();
            savedScore = in.readInt();
            savedNextLevel = in.readInt();
            savedHp = in.readInt();
            savedMaxHp = in.readInt();
            savedAttack = in.readInt();
            savedDefense = in.readInt();
            savedSpeed = in.readInt();
            savedLuck = in.readInt();
            byte count = in.readByte();
            PlayScreen.savedItems = new Vector();

            for(int i = 0; i < count; ++i) {
                int[] pair = new int[2];
                pair[0] = in.readInt();
                pair[1] = in.readInt();
                PlayScreen.savedItems.addElement(pair);
            }

            count = in.readByte();
            PlayScreen.savedUpgrades = new Vector();

            for(int i = 0; i < count; ++i) {
                int[] pair = new int[2];
                pair[0] = in.readInt();
                pair[1] = in.readInt();
                PlayScreen.savedUpgrades.addElement(pair);
            }

            count = in.readByte();
            PlayScreen.savedRanks = new Vector();

            for(int i = 0; i < count; ++i) {
                int[] pair = new int[2];
                pair[0] = in.readInt();
                pair[1] = in.readInt();
                PlayScreen.savedRanks.addElement(pair);
            }
        } catch (Exception e) {
            // Any read failure marks the save as unusable, so loadAndContinue starts a new game
            // instead.
            saveVersion = -1;
        }
    }

    /**
     * With keep false only the byte -1 is stored, which later reads as "no save". With keep true
     * the header byte 0 is followed by the fields in the exact order loadSaveData reads them; a
     * null list is stored as count 0.
     */
    public static void writeSaveData(boolean keep) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            if(!keep) {
                out.writeByte(-1);
            } else {
                out.writeByte(0);
                out.writeInt(PlayScreen.level);
                out.writeInt(PlayScreen.score);
                out.writeInt(PlayScreen.nextLevel);
                out.writeInt(PlayScreen.hp);
                out.writeInt(PlayScreen.maxHp);
                out.writeInt(PlayScreen.attack);
                out.writeInt(PlayScreen.defense);
                out.writeInt(PlayScreen.speed);
                out.writeInt(PlayScreen.luck);
                if(PlayScreen.items == null) {
                    out.writeByte(0);
                } else {
                    int size = PlayScreen.items.size();
                    out.writeByte(size);

                    for(int i = 0; i < size; ++i) {
                        int[] pair = (int[])PlayScreen.items.elementAt(i);
                        out.writeInt(pair[0]);
                        out.writeInt(pair[1]);
                    }
                }

                if(PlayScreen.upgrades == null) {
                    out.writeByte(0);
                } else {
                    int size = PlayScreen.upgrades.size();
                    out.writeByte(size);

                    for(int i = 0; i < size; ++i) {
                        int[] pair = (int[])PlayScreen.upgrades.elementAt(i);
                        out.writeInt(pair[0]);
                        out.writeInt(pair[1]);
                    }
                }

                if(PlayScreen.ranks == null) {
                    out.writeByte(0);
                } else {
                    int size = PlayScreen.ranks.size();
                    out.writeByte(size);

                    for(int i = 0; i < size; ++i) {
                        // Ranks are stored as id and value pairs, the same two-int shape that
                        // loadSaveData reads back into savedRanks.
                        RankEntry rank = (RankEntry)PlayScreen.ranks.elementAt(i);
                        out.writeInt(rank.id);
                        out.writeInt(rank.value);
                    }
                }
            }

            // Any exception while building or storing the record drops the save without notice.
            Mid.saveRecord("sg", bytes);
            out.close();
            bytes.close();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Resetting keyInput drops keys held across the interruption. In play, the game switches to
     * the paused menu with input disabled during setState, which also opens pause screen 7.
     */
    public final void showNotify() {
        hidden = false;
        musicTimer = 0L;
        keyInput.reset();
        if(state == 2) {
            keyInput.enabled = false;
            setState((byte)4);
            keyInput.enabled = true;
        }

    }

    public final void hideNotify() {
        hidden = true;
        keyInput.reset();
        if(state == 2) {
            keyInput.enabled = false;
            setState((byte)4);
            keyInput.enabled = true;
        }

        // Setting musicTimer to 0 afterwards makes playMusic restart the track once the game is
        // shown again.
        SoundPlayer.getInstance().stop();
        musicTimer = 0L;
    }

    public final void paint(Graphics g) {
        paintFrame(g);
    }

    /**
     * Checks in priority order: not running, intro screen, loading bar outside state 0, dialog
     * outside state 3, then the per-state drawing. The debug bars and score are drawn on top of
     * the state drawing.
     */
    private void paintFrame(Graphics g) {
        if(!running) {
            g.setColor(-16777216);
            g.fillRect(0, 0, 240, 320);
            return;
        }
        if(introScreen != null) {
            introScreen.paint(g);
            return;
        }
        // State 0 is excluded so the logo keeps animating while loadZedImage forces repaints.
        if(loading && state != 0) {
            paintLoading(g);
            return;
        }
        if(dialog != null && state != 3) {
            dialog.paint(g);
            return;
        }
        switch(state) {
            case 0:
                paintZedAnimation(g);
                break;
            case 1:
            case 4:
                paintMenuScreen(g);
                break;
            case 2:
                if(activeScreen != null) {
                    activeScreen.paint(g);
                }
                break;
            case 3:
                PlayScreen.paintTransition(g, true);
                break;
            case 5:
                paintScoreboard(g);
                break;
            default:
                break;
        }

        if(redBarOn) {
            g.setClip(0, 0, 240, 320);
            g.setColor(-65536);
            g.fillRect(0, 0, 240, 4);
        }

        if(greenBarOn) {
            g.setClip(0, 0, 240, 320);
            g.setColor(-16711936);
            g.fillRect(0, 4, 240, 4);
        }

        // The score is shown only while a debug bar is on and the font is loaded.
        if((redBarOn || greenBarOn) && font != null) {
            g.setClip(0, 0, 240, 320);
            g.setColor(-65536);
            font.drawString(g, String.valueOf(PlayScreen.score), 10, 30, 20);
        }
    }

    /**
     * Phases 1 and 5 draw the logo under the fade overlay, phases 2 and 4 draw it plain, and phase
     * 3 adds the rings; other phases draw nothing. frameReady goes true only once the phase is
     * drawn.
     */
    private void paintZedAnimation(Graphics g) {
        frameReady = false;
        switch(animPhase) {
            case 1:
            case 5:
                g.drawImage(zedImage, zedX, zedY, 20);
                // Offset 0 and scan length ringSize read screenBuffer row by row, covering
                // ringSize by zedHeight pixels at the logo position.
                g.drawRGB(screenBuffer, 0, ringSize, zedX, zedY, ringSize, zedHeight, true);
                break;
            case 2:
                g.drawImage(zedImage, zedX, zedY, 20);
                break;
            case 3:
                g.drawImage(zedImage, zedX, zedY, 20);
                paintRings(g, 0, gameTime, 0);
                // The glow image is shown only for the first 150 ms of phase 3, centred on the
                // ring: 70 / 2 = 35 pixels each side.
                if(gameTime - animStartTime < 150L) {
                    g.drawRGB(ringPixels[0], 0, 70, zedX + ringCenterX - 35, zedY + ringCenterY - 35, 70, 70, true);
                }

                if(gameTime - animStartTime > 150L) {
                    // The second pulse runs the same drawing 150 ms later, with 10 less darkening.
                    paintRings(g, 1, gameTime - 150L, -10);
                    if(gameTime - 150L - animStartTime < 100L) {
                        g.drawRGB(ringPixels[1], 0, 70, zedX + ringCenterX - 35, zedY + ringCenterY - 35, 70, 70, true);
                    }
                }
                break;
            case 4:
                g.drawImage(zedImage, zedX, zedY, 20);
                break;
            default:
                break;
        }

        frameReady = true;
    }

    private static void paintSplash(Graphics g) {
        if(splashImage == null) {
            g.setColor(-16777216);
            g.fillRect(0, 0, 240, 320);
            return;
        }
        g.drawImage(splashImage, 0, 0, 20);
    }

    /**
     * The darkening grows with time: 200 ms into phase 3 with offset 0, fade = 320*200/400 + 10 =
     * 170, so 170 is taken from each colour channel. The loop runs once and draws a circle 2
     * pixels wider than ringOuter, centred on the ring centre.
     */
    private void paintRings(Graphics g, int idx, long elapsed, int offset) {
        int fade = (int)(320L * (elapsed - animStartTime) / 400L) + 10 + offset;
        g.setColor(tintColor(ringColor, -fade));

        for(int i = 0; i < 1; ++i) {
            g.drawArc(zedX + ringCenterX - (ringOuter[idx] >> 1) - (1 - i), zedY + ringCenterY - (ringOuter[idx] >> 1) - (1 - i), ringOuter[idx] + (1 - i << 1), ringOuter[idx] + (1 - i << 1), 0, 360);
        }

        if(ringInner[idx] > 0) {
            // The inner ring darkens faster: 250 ms into the phase, 350*100/200 + 50 = 225.
            int innerFade = (int)(350L * (elapsed - animStartTime - 150L) / 200L) + 50 + offset;
            g.setColor(tintColor(ringColor, -innerFade));

            for(int i = 0; i < 1; ++i) {
                g.drawArc(zedX + ringCenterX - (ringInner[idx] >> 1) - (1 - i), zedY + ringCenterY - (ringInner[idx] >> 1) - (1 - i), ringInner[idx] + (1 - i << 1), ringInner[idx] + (1 - i << 1), 0, 360);
            }
        }

    }

    // Adds delta to each RGB channel, clamped to 0..255; alpha is kept.
    private static int tintColor(int color, int delta) {
        int blue = (color & 0xff) + delta;
        int green = ((color & 0xff00) >> 8) + delta;
        int red = ((color & 0xff0000) >> 16) + delta;
        // The shift is arithmetic, so alpha can be negative here; the & 0xff in the return
        // restores its 8 bits.
        int alpha = (color & ~0xffffff) >> 24;
        if(blue > 255) {
            blue = 255;
        }

        if(blue < 0) {
            blue = 0;
        }

        if(green > 255) {
            green = 255;
        }

        if(green < 0) {
            green = 0;
        }

        if(red > 255) {
            red = 255;
        }

        if(red < 0) {
            red = 0;
        }

        // For example, color 0xFF102030 with delta -0x20 gives red 0 after clamping, green 0 and
        // blue 0x10, so the result is 0xFF000010.
        return (alpha & 0xff) << 24 | (red & 0xff) << 16 | (green & 0xff) << 8 | blue & 0xff;
    }

    /**
     * On the splash, a box as wide as the prompt plus 8 pixels is centred at x 120 behind
     * strings[83] and drawn only while blinkOn is set. Other screens draw the background, a title
     * in the band above menuBgY, the list and the soft keys.
     */
    private void paintMenuScreen(Graphics g) {
        if(screenId == -1) {
            paintSplash(g);
            if(blinkOn) {
                g.setColor(-1);
                g.fillRect(120 - (font.charsWidth(strings[83].toCharArray()) + 8 >> 1), 296, font.charsWidth(strings[83].toCharArray()) + 8, 24);
                g.setColor(-1105541);
                g.drawRect(120 - (font.charsWidth(strings[83].toCharArray()) + 8 >> 1) - 1, 295, font.charsWidth(strings[83].toCharArray()) + 8 + 1, 24);
            }

            font.drawStringInBox(g, strings[83], 0, 298, 240, 24, 17);
            return;
        }
        paintMenuBackground(g);
        g.setClip(0, 0, 240, 320);
        if(screenId == 3) {
            font.drawStringInBox(g, Mid.titles[Mid.titleIndex], 0, 0, 240, menuBgY, 3);
        } else {
            font.drawStringInBox(g, strings[screenId], 0, 0, 240, menuBgY, 3);
        }

        paintList(g);
        paintSoftKeys(g, menuFlags);
    }

    /**
     * Reloads the background if it was released, so callers can paint it at any time.
     */
    public static void paintMenuBackground(Graphics g) {
        if(menuBackground == null) {
            menuBackground = ResourceLoader.loadImage("m_bg.png");
        }

        g.setClip(0, 0, 240, 320);
        g.setColor(-16777216);
        g.fillRect(0, 0, 240, 320);
        // Anchor 20 is TOP|LEFT, so the image top sits at menuBgY.
        g.drawImage(menuBackground, 0, menuBgY, 20);
    }

    /**
     * In state 1 three cases draw fixed image pairs and return: the plain main menu, exit mode 0
     * and exit mode 1. Otherwise the flag bits decide: bit 1 draws the left key, and the right key
     * follows bit 2, else 4, else 8. With flags 5 the right label is strings[14] on the main menu
     * and strings[36] elsewhere.
     */
    public static void paintSoftKeys(Graphics g, int flags) {
        if(state == 1) {
            if(screenId == 0 && menuSubMode == -1 && Mid.canvas.dialog == null) {
                g.drawImage(menuImages[0], 0, 320 - menuImages[0].getHeight(), 0);
                g.drawImage(menuImages[1], 240 - menuImages[1].getWidth(), 320 - menuImages[1].getHeight(), 0);
                return;
            }

            if(menuSubMode == 0) {
                g.drawImage(menuImages[2], 0, 320 - menuImages[2].getHeight(), 0);
                g.drawImage(menuImages[3], 240 - menuImages[3].getWidth(), 320 - menuImages[3].getHeight(), 0);
                return;
            }

            if(menuSubMode == 1) {
                g.drawImage(menuImages[5], 0, 320 - menuImages[5].getHeight(), 0);
                g.drawImage(menuImages[4], 240 - menuImages[4].getWidth(), 320 - menuImages[4].getHeight(), 0);
                return;
            }
        }

        if((flags & 1) == 1) {
            paintSoftKey(g, true);
            font.drawStringInBox(g, strings[34], 0, 304, 40, 15, 3);
        }

        if((flags & 2) == 2) {
            paintSoftKey(g, false);
            font.drawStringInBox(g, strings[35], 200, 304, 40, 15, 3);
        } else if((flags & 4) == 4) {
            paintSoftKey(g, false);
            if(screenId == 0) {
                font.drawStringInBox(g, strings[14], 200, 304, 40, 15, 3);
            } else {
                font.drawStringInBox(g, strings[36], 200, 304, 40, 15, 3);
            }
        } else if((flags & 8) == 8) {
            paintSoftKey(g, false);
            font.drawStringInBox(g, strings[37], 200, 304, 40, 15, 3);
        }

    }

    /**
     * Three layers, each smaller than the last, form a rounded key with a border; the square fills
     * keep the corners on the screen edge and the bottom square. The left key spans x 0 to 40 and
     * the right key x 200 to 240.
     */
    private static void paintSoftKey(Graphics g, boolean left) {
        g.setClip(0, 0, 240, 320);
        int x;
        if(left) {
            g.setColor(-1);
            g.fillRoundRect(0, 301, 44, 18, 10, 10);
            g.fillRect(0, 301, 22, 18);
            g.fillRect(0, 310, 44, 11);
            g.setColor(-1105797);
            g.fillRoundRect(0, 302, 42, 17, 10, 10);
            g.fillRect(0, 302, 22, 17);
            g.fillRect(0, 311, 42, 11);
            g.setColor(-14882);
            g.fillRoundRect(0, 304, 40, 15, 10, 10);
            g.fillRect(0, 304, 22, 15);
            x = 0;
        } else {
            g.setColor(-1);
            g.fillRoundRect(196, 301, 44, 18, 10, 10);
            g.fillRect(218, 301, 22, 18);
            g.fillRect(196, 310, 44, 11);
            g.setColor(-1105797);
            g.fillRoundRect(198, 302, 44, 17, 10, 10);
            g.fillRect(220, 302, 22, 17);
            g.fillRect(198, 311, 42, 11);
            g.setColor(-14882);
            g.fillRoundRect(200, 304, 44, 15, 10, 10);
            g.fillRect(222, 304, 22, 15);
            x = 200;
        }
        g.fillRect(x, 313, 40, 11);
    }

    /**
     * filled = progress * slots / progressMax: with progress 2, progressMax 5 and 20 slots, 8 full
     * icons (frame 8) are drawn, then 12 empty ones (frame 6). The row is centred by (240 - slots
     * * (width + 2)) >> 1.
     */
    private void paintLoading(Graphics g) {
        if(splashImage == null) {
            g.setColor(-16777216);
            g.fillRect(0, 0, 240, 320);
            if(font != null) {
                font.drawStringInBox(g, "\u8f7d\u5165\u4e2d...", 0, 0, 240, 320, 3);
            }
        } else {
            paintSplash(g);
        }

        int filled = progress * loadingBarSlots / progressMax;
        // The bar needs iconSheet; loading outside state 0 happens only after the intro's final
        // step has run loadMenuAssets.
        if(0 <= filled) {
            int drawn = 0;
            int x = 240 - loadingBarSlots * (iconSheet.frameWidth(8) + 2) >> 1;

            for(int i = 0; i < filled; ++i) {
                iconSheet.drawFrame(g, 8, x, 314 - iconSheet.frameHeight(8), (byte)0);
                drawn = i + 1;
                x += iconSheet.frameWidth(8) + 2;
            }

            for(int i = drawn; i < loadingBarSlots; ++i) {
                iconSheet.drawFrame(g, 6, x, 314 - iconSheet.frameHeight(8), (byte)0);
                x += iconSheet.frameWidth(8) + 2;
            }
        }
    }

    /**
     * Starts with the first row selected, and offset -1 lets initList place the list itself.
     */
    private void initUniformList(int kind, int[] bounds, int count, int height, int gap, boolean fit, int mode, short[] icons) {
        this.initListWithOffsets(kind, bounds, count, height, gap, fit, mode, 0, -1, icons);
    }

    /**
     * Gives every row the same height and keeps the caller's selection and scroll offset, as
     * popScreenState needs.
     */
    private void initListWithOffsets(int kind, int[] bounds, int count, int height, int gap, boolean fit, int mode, int selected, int offset, short[] icons) {
        int[] heights = new int[count];

        for(int i = 0; i < heights.length; ++i) {
            heights[i] = height;
        }

        this.initList(kind, bounds, heights, gap, fit, mode, selected, offset, icons);
    }

    /**
     * With bounds {0, 0, 240, 302}, listY becomes 8 and listHeight 286. Icons take a further 12
     * pixels at the top and at the bottom.
     */
    private void initList(int kind, int[] bounds, int[] heights, int gap, boolean fit, int mode, int selected, int offset, short[] icons) {
        this.styleKind = kind;
        this.listX = bounds[0];
        this.listY = bounds[1] + this.cellSize;
        this.listWidth = bounds[2];
        this.listHeight = bounds[3] - (this.cellSize << 1);
        this.itemIcons = icons;
        if(this.itemIcons != null) {
            this.listY += this.iconRowHeight;
            this.listHeight -= this.iconRowHeight << 1;
        }

        this.itemHeights = heights;
        this.itemGap = gap;
        scrollMode = mode;
        this.showSelection = true;
        if(scrollMode == 1) {
            this.showSelection = true;
        }

        this.selectedIndex = selected;
        this.firstVisible = 0;
        this.scrollOffset = offset;
        // Six rows of 14 with gap 9 total 6*14 + 5*9 = 129, since the last row has no gap after
        // it.
        this.totalHeight = this.totalLengthUpTo(this.itemHeights.length - 1, true);
        boolean uniform = true;
        int firstHeight = this.itemHeights[0];

        for(int i = 1; i < this.itemHeights.length && uniform; ++i) {
            if(firstHeight != this.itemHeights[i]) {
                uniform = false;
            }
        }

        if(this.totalHeight <= this.listHeight) {
            // A list that fits is placed so its end is at 320 - menuTopY; with menuTopY 20 and 129
            // pixels of rows, scrollOffset is 171.
            this.scrollOffset = 320 - menuTopY - this.totalHeight;
        } else {
            if(fit && uniform) {
                // Shrink the list area to a whole number of rows and center it.
                int rows = this.listHeight / (this.itemHeights[0] + gap);
                int rowsHeight = rows * (this.itemHeights[0] + gap);
                // Example: listHeight 286, rows 14, gap 9 give rows = 12 and rowsHeight 276; 276 +
                // 14 > 286, so fitted = 276 - 9 = 267, and listY moves down (286 - 267) / 2 = 9.
                int fitted = rowsHeight + this.itemHeights[0] <= this.listHeight ? rowsHeight + this.itemHeights[0] : rowsHeight - gap;
                this.listY += this.listHeight - fitted >> 1;
                this.listHeight = fitted;
            }

            if(this.scrollOffset == -1) {
                this.scrollOffset = this.listY;
            }
        }

        this.updateVisibleRange();
    }

    /**
     * Walks the items from scrollOffset: the first item whose bottom passes listY becomes
     * firstVisible, and the first whose top is at or below the list bottom ends the range. With
     * scrollOffset 17, listY 17, height 267 and 23-pixel rows, item 12 starts at 293 ≥ 284, so
     * items 0 to 11 are visible.
     */
    private void updateVisibleRange() {
        this.firstVisible = -1;
        this.lastVisible = this.itemHeights.length - 1;
        int y = this.scrollOffset;

        for(int i = 0; i < this.itemHeights.length; ++i) {
            if(this.firstVisible == -1 && y + this.itemHeights[i] > this.listY) {
                this.firstVisible = i;
            }

            if(y >= this.listY + this.listHeight) {
                this.lastVisible = i - 1;
                return;
            }

            y += this.itemHeights[i] + this.itemGap;
        }

    }

    /**
     * Sums heights of items 0..last plus the gap after each; the gap after item last is added only
     * when trailingGap is true, and the final item never gets one. With heights 14 and gap 9, last
     * 2 gives 60 without the trailing gap and 69 with it.
     */
    private int totalLengthUpTo(int last, boolean trailingGap) {
        int length = 0;

        for(int i = 0; i <= last && i < this.itemHeights.length; ++i) {
            length += this.itemHeights[i];
            if(i < this.itemHeights.length - 1 && (i < last || trailingGap)) {
                length += this.itemGap;
            }
        }

        return length;
    }

    /**
     * Called every menu tick to repeat a held direction: mode 0 repeats once 400 ms have passed
     * since the last step, mode 1 on every tick.
     */
    private void updateScroll() {
        if(this.pendingDir == -1) {
            return;
        }

        if(scrollMode == 0 && gameTime - this.lastScrollTime > 400L || scrollMode == 1) {
            scrollList(this.pendingDir);
        }

    }

    // Direction 0 moves down, 1 moves up.
    private void scrollList(int dir) {
        this.lastScrollTime = gameTime;
        this.pendingDir = dir;
        if(scrollMode == 0) {
            // Moving down selects the next row, stopping at the last. If the list overflows and
            // the selection reaches the last visible row, the range is extended by one and the
            // list is shifted so that row ends at the list bottom.
            if(this.pendingDir == 0) {
                if(this.selectedIndex < this.itemHeights.length - 1) {
                    ++this.selectedIndex;
                }

                if(this.totalHeight > this.listHeight && this.selectedIndex >= this.lastVisible) {
                    this.lastVisible = this.selectedIndex + 1;
                    if(this.lastVisible > this.itemHeights.length - 1) {
                        this.lastVisible = this.itemHeights.length - 1;
                    }
                } else if(this.selectedIndex < this.lastVisible + 1 || this.scrollOffset + this.totalLengthUpTo(this.lastVisible, false) <= this.listY + this.listHeight) {
                    return;
                }

                this.scrollOffset = this.listY + this.listHeight - this.totalLengthUpTo(this.lastVisible, false);
                // Keeps the selected row's top from ending up above listY after the shift.
                int above = this.totalLengthUpTo(this.selectedIndex - 1, true);
                if(this.scrollOffset + above < this.listY) {
                    this.scrollOffset = this.listY - above;
                }

                if(this.scrollOffset > this.listY + this.totalHeight) {
                    this.scrollOffset = 320 - menuTopY - this.totalHeight;
                }
            } else if(this.pendingDir == 1) {
                if(this.selectedIndex > 0) {
                    --this.selectedIndex;
                }

                if(this.totalHeight > this.listHeight && this.selectedIndex <= this.firstVisible) {
                    this.firstVisible = this.selectedIndex - 1;
                    if(this.firstVisible < 0) {
                        this.firstVisible = 0;
                    }
                } else if(this.selectedIndex != this.firstVisible + 1 || this.scrollOffset + this.totalLengthUpTo(this.firstVisible - 1, false) <= this.listY || this.lastVisible - this.firstVisible + 1 == this.itemHeights.length) {
                    return;
                }

                // Moving up mirrors moving down: the row above the selection is aligned with
                // listY, then the shift is limited so the selected row still ends inside the list.
                this.scrollOffset = this.listY - this.totalLengthUpTo(this.firstVisible - 1, true);
                int upToSelected = this.totalLengthUpTo(this.selectedIndex, false);
                if(this.scrollOffset + upToSelected > this.listY + this.listHeight) {
                    this.scrollOffset = this.listY + this.listHeight - upToSelected;
                }

                if(this.scrollOffset + this.totalHeight < this.listY + this.listHeight) {
                    this.scrollOffset = this.listY;
                }
            }
        } else if(scrollMode == 1) {
            if(this.pendingDir == 0) {
                // Pixel scrolling moves 2 pixels per step, clamped so the list end never rises
                // above the area bottom and its start never drops below listY.
                this.scrollOffset -= 2;
                if(this.scrollOffset + this.totalHeight < this.listY + this.listHeight) {
                    this.scrollOffset = this.listY + this.listHeight - this.totalHeight;
                }
            } else if(this.pendingDir == 1) {
                this.scrollOffset += 2;
                if(this.scrollOffset > this.listY) {
                    this.scrollOffset = this.listY;
                }
            }
        }

        // The range values set above only feed the offset calculation; the visible range is
        // recomputed here from scrollOffset.
        this.updateVisibleRange();
    }

    /**
     * When the list is scrolled, the background starts one row above the first visible row and
     * reaches the area bottom at 302, and the text is raised 5 pixels. Otherwise the background
     * covers exactly the list's height. Arrows and neighbour labels mark rows hidden above or
     * below.
     */
    private void paintList(Graphics g) {
        int y = this.scrollOffset;

        for(int i = 0; i < this.firstVisible; ++i) {
            y += this.itemHeights[i] + this.itemGap;
        }

        if(this.lastVisible - this.firstVisible + 1 < this.itemHeights.length && this.lastVisible != this.firstVisible) {
            // The height works out to 302 - (y - itemHeights[1]), so the box ends at y 302.
            // Reading index 1 is possible here because at least two rows are visible.
            paintListBackground(g, this.listX, y - this.itemHeights[1], this.listWidth, 302 - (y - this.itemHeights[1] - 8) - 8);
            y -= 5;
        } else {
            paintListBackground(g, this.listX, y, this.listWidth, this.totalHeight);
        }

        for(int i = this.firstVisible; i <= this.lastVisible; ++i) {
            g.setClip(this.listX, this.listY, this.listWidth, this.listHeight);
            paintListItem(g, i, y, this.showSelection ? i == this.selectedIndex : false);
            y += this.itemHeights[i] + this.itemGap;
        }

        g.setClip(0, 0, 240, 320);
        // paintListBackground sets upArrowY earlier in this call, so the up arrow must be drawn
        // after the background.
        if(this.firstVisible > 0) {
            // With listX 0 and width 240, the arrow centre is 4 + 118 - 2 = 120.
            paintArrow(g, this.listX + (4 + (this.listWidth - (this.listX + 4) >> 1)) - (this.innerCellSize >> 1), upArrowY, this.innerCellSize, true, -1105797);
            if(this.itemIcons != null && this.firstVisible > 0) {
                font.drawString(g, strings[this.itemIcons[this.firstVisible - 1]], this.listX + 4 + (this.listWidth >> 1), this.listY - this.cellSize - (this.iconRowHeight >> 1), 3);
            }
        }

        if(this.lastVisible < this.itemHeights.length - 1) {
            // The down arrow sits at 302 - 2*4 = 294, just above the soft-key band.
            paintArrow(g, this.listX + (4 + (this.listWidth - (this.listX + 4) >> 1)) - (this.innerCellSize >> 1), 302 - this.innerCellSize * 2, this.innerCellSize, false, -1105797);
            if(this.itemIcons != null && this.lastVisible < this.itemIcons.length - 1) {
                font.drawString(g, strings[this.itemIcons[this.lastVisible + 1]], this.listX + 4 + (this.listWidth >> 1), this.listY + this.listHeight + this.cellSize + (this.iconRowHeight >> 1), 3);
            }
        }

        g.setColor(-16777216);
    }

    private void paintListBackground(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y - 8, w, h + 8);
        h += 5;
        g.setColor(-1105797);
        // Also sets upArrowY, the y of the up arrow.
        upArrowY = y - 8 + this.innerCellSize;
        // Both shapes are inset by the width of icon frame 0 so the tiled strip drawn last covers
        // the left edge.
        g.fillRect(x + iconSheet.frameWidth(0), y - 8, w >> 1, h + 3);
        g.fillRoundRect(x + iconSheet.frameWidth(0), y - 8, w - iconSheet.frameWidth(0), h + 3, 10, 10);
        g.setColor(-1);
        g.fillRect(x + iconSheet.frameWidth(0) + 1, y - 5, (w >> 1) - 2, h - 3);
        g.fillRoundRect(x + iconSheet.frameWidth(0) + 1, y - 5, w - iconSheet.frameWidth(0) - 2, h - 3, 10, 10);
        g.setColor(-1105797);
        g.drawLine(x + 4, y - 5, x + 4, y + h);
        int lineY = this.itemHeights[0] + (this.itemGap >> 1);

        // Row heights are read from index 0 whatever the first visible row is, which matches
        // uniform rows. Lines stop 6 pixels before the end of the box.
        for(int row = 0; lineY < h - 6; ++row) {
            g.setColor(-14882);
            g.drawLine(x, y + lineY - (this.itemGap >> 1), x + w - 2, y + lineY - (this.itemGap >> 1));
            lineY += this.itemHeights[row] + this.itemGap;
        }

        h -= 5;
        paintTiledColumn(g, x, y, h, 8);
    }

    /**
     * Tiles icon frame 0 from rowH above y to rowH below y + totalH; the clip starts at the same
     * top.
     */
    public static void paintTiledColumn(Graphics g, int x, int y, int totalH, int rowH) {
        g.setClip(x, y - rowH, 240, totalH + rowH);
        int yy = -rowH;

        while(yy < totalH + rowH) {
            iconSheet.drawFrame(g, 0, x, y + yy, (byte)0);
            yy += iconSheet.frameHeight(0);
        }

    }

    private void paintListItem(Graphics g, int index, int y, boolean selected) {
        switch(this.styleKind) {
            case 0:
                this.paintItemText(g, index, y, selected);
                break;
            default:
                break;
        }

    }

    /**
     * Rows are centred at listX + 4 + (listWidth - (listX + 4)) / 2, which is x 122 for a
     * full-width list. The selection marker (frame 5) goes left of the centred label, vertically
     * in the middle of the row plus half a gap on each side.
     */
    private void paintItemText(Graphics g, int index, int y, boolean selected) {
        g.setClip(this.listX, this.listY - 5, this.listWidth, this.listHeight + 5);
        g.setClip(0, 0, 240, 320);
        y -= 5;
        if(screenId == 3) {
            if(selected) {
                int top = y - (this.itemGap >> 1);
                int half = this.itemHeights[index] + this.itemGap >> 1;
                iconSheet.drawFrameAnchored(g, 5, this.listX + 4 + (this.listWidth - (this.listX + 4) >> 1) - (font.charsWidth(Mid.itemLabels[this.rowIds[index]].toCharArray()) >> 1) - iconSheet.frameWidth(5) - 9, top + half, (byte)0, 6);
            }

            font.drawString(g, Mid.itemLabels[this.rowIds[index]], this.listX + 4 + (this.listWidth - (this.listX + 4) >> 1), y, 17);
            return;
        }
        if(selected) {
            int top = y - (this.itemGap >> 1);
            int half = this.itemHeights[index] + this.itemGap >> 1;
            iconSheet.drawFrameAnchored(g, 5, this.listX + 4 + (this.listWidth - (this.listX + 4) >> 1) - (font.charsWidth(strings[this.rowIds[index]].toCharArray()) >> 1) - iconSheet.frameWidth(5) - 3, top + half, (byte)0, 6);
        }

        if(screenId == 0) {
            // On the main menu, row id 11 shows dictImage instead of a text label.
            if(this.rowIds[index] == 11) {
                g.drawImage(dictImage, this.listX + 4 + (this.listWidth - (this.listX + 4) >> 1), y + 2, 17);
                return;
            }
            font.drawString(g, strings[this.rowIds[index]], this.listX + 4 + (this.listWidth - (this.listX + 4) >> 1), y, 17);
            return;
        }
        font.drawString(g, strings[this.rowIds[index]], this.listX + 4 + (this.listWidth - (this.listX + 4) >> 1), y, 17);
    }

    // Draws a filled triangle as horizontal lines; pointing up when up is true.
    public static void paintArrow(Graphics g, int x, int y, int size, boolean up, int color) {
        g.setColor(color);
        int start = 0;
        if(!up) {
            start = size - 1;
        }

        // With size 4 pointing up, the rows are 1, 3, 5 and 7 pixels wide, so the apex is at the
        // top; pointing down they run 7, 5, 3, 1.
        for(int i = 0; i < size; ++i) {
            g.drawLine(x - (start - i), y + i, x + (start - i), y + i);
        }

    }

    /**
     * One fixed step of 80 ms of gameTime. Key events are handled before the state update, so
     * input acts in the same step.
     */
    private void tick() {
        gameTime += 80L;
        if(!inputEnabled) {
            pollKeys();
        }

        switch(state) {
            case 0:
                this.updateIntro();
                return;
            case 1:
                if(screenId == -1) {
                    // The splash falls back to the main menu after 15 s of game time; blinkOn
                    // toggles each time the 400 ms phase bit changes.
                    if(gameTime - stateStartTime >= 15000L) {
                        this.setScreen((byte)0, (byte)5);
                    }

                    long phase;
                    if((phase = (gameTime - stateStartTime) / 400L & 1L) != this.blinkPhase) {
                        this.blinkPhase = phase;
                        this.blinkOn = !this.blinkOn;
                    }

                    return;
                }

                this.updateScrollState();
                // Menu music is skipped while a dialog of type 3 is open or the exit sequence has
                // begun.
                if(dialog != null && dialog.type == 3 || menuSubMode == 1) {
                    break;
                }
                playMusic(menuMidiId, 28000);
                return;
            case 2:
                switch(subState) {
                    case 0:
                        activeScreen.update();
                        break;
                    default:
                        break;
                }

                if(activeScreen != null) {
                    boolean milestone = false;

                    // Level 15 passes 5 and matches 15, so the track plays. Level 10 stops at 15
                    // with no match, and any playing track is stopped.
                    for(int i = 0; i < milestoneLevels.length; ++i) {
                        if(PlayScreen.level == milestoneLevels[i]) {
                            playMusic(chiringuitoMidiId, 9000);
                            milestone = true;
                        } else if(PlayScreen.level < milestoneLevels[i]) {
                            break;
                        }
                    }

                    if(!milestone) {
                        if(SoundPlayer.currentId() != -1) {
                            SoundPlayer.getInstance().stop();
                            musicTimer = 0L;
                        }
                    }
                }
                break;
            case 3:
                // When the transition ends, the state and substate it targeted take over, and the
                // reverse transition starts.
                if(PlayScreen.transitionDone()) {
                    subState = PlayScreen.nextSubState;
                    state = PlayScreen.nextState;
                    PlayScreen.startTransition(false);
                    // Entering play with subState 7 shows the level intro and calls startLevel
                    // with PlayScreen.nextLevel before subState returns to 0.
                    if(state == 2 && subState == 7) {
                        Mid.canvas.loadMainMenu();
                        Mid.canvas.unloadBigheads(false);
                        Dialog.show(0, 1, strings[55 + PlayScreen.nextLevel].toCharArray(), null, font, Mid.canvas, 1);
                        Mid.canvas.unloadMainMenu(false);
                        releaseSplash();
                        Mid.canvas.loadBigheads(false);
                        this.activeScreen.startLevel(PlayScreen.nextLevel, -1, -1, true);
                        subState = 0;
                        return;
                    }
                }
                break;
            case 4:
                // The paused state keeps stopping the music on every tick.
                SoundPlayer.getInstance().stop();
                return;
            default:
                break;
        }

    }

    /**
     * Restarts the phase clock so every intro phase measures time from its own start.
     */
    private static void advanceStep(int step) {
        animStartTime = gameTime;
        animPhase += step;
    }

    // Logo intro: fade in, ring pulses, fade out, then load the menu.
    private void updateIntro() {
        switch(animPhase) {
            case 0:
                // The buffers depend on zedHeight, so the image must load first.
                loadZedImage();
                allocScreenBuffer();
                allocRingBuffers();
                this.ringOuter[0] = 4;
                this.ringOuter[1] = 4;
                advanceStep(1);
                return;
            case 1:
                // 500 ms in, alpha = 127 and the overlay alpha is 255 - 127 = 128, so the logo
                // shows through as the overlay clears. Because deltas grow in 80 ms steps, the
                // phase moves on at 1040 ms.
                if(frameReady && gameTime - animStartTime < 1000L) {
                    int alpha;
                    if((alpha = (int)(255L * (gameTime - animStartTime) / 1000L)) > 255) {
                        alpha = 255;
                    }

                    fillScreenBuffer(255 - alpha << 24 | clearColor & 0xffffff);
                    return;
                }
                if(frameReady && gameTime - animStartTime > 1000L) {
                    advanceStep(1);
                    return;
                }
                break;
            case 2:
                if(frameReady && gameTime - animStartTime > 100L) {
                    advanceStep(1);
                    return;
                }
                break;
            case 3:
                if(frameReady && gameTime - animStartTime < 550L) {
                    if(frameReady && gameTime - animStartTime < 400L) {
                        // 200 ms in, the outer ring is 4 + 230*200/400 = 119 pixels across; the
                        // inner ring starts after 150 ms and reaches 4 + 240*125/250 = 124 at 275
                        // ms.
                        this.ringOuter[0] = 4 + (int)(230L * (gameTime - animStartTime) / 400L);
                        if(gameTime - animStartTime > 150L) {
                            this.ringInner[0] = 4 + (int)(240L * (gameTime - animStartTime - 150L) / 250L);
                        } else {
                            buildRingFrame(0, gameTime);
                        }
                    }

                    if(frameReady && gameTime - animStartTime > 150L) {
                        this.ringOuter[1] = 4 + (int)(230L * (gameTime - animStartTime - 150L) / 400L);
                        if(gameTime - 150L - animStartTime > 150L) {
                            this.ringInner[1] = 4 + (int)(240L * (gameTime - animStartTime - 150L - 150L) / 250L);
                            return;
                        }
                        buildRingFrame(1, gameTime - 150L);
                        return;
                    }
                    break;
                }
                // Reached with frameReady set only once 550 ms have passed, so the phase ends at
                // the first ready frame from that point on.
                if(frameReady && gameTime - animStartTime > 400L) {
                    advanceStep(1);
                    return;
                }
                break;
            case 4:
                if(frameReady && gameTime - animStartTime > 1000L) {
                    advanceStep(1);
                    return;
                }
                break;
            case 5:
                if(frameReady && gameTime - animStartTime < 100L) {
                    int alpha;
                    if((alpha = (int)(255L * (gameTime - animStartTime) / 100L)) > 255) {
                        alpha = 255;
                    }

                    // Unlike phase 1, the overlay alpha rises here, fading the logo out over 100
                    // ms.
                    fillScreenBuffer(alpha << 24 | clearColor & 0xffffff);
                    return;
                }
                if(frameReady && gameTime - animStartTime > 100L) {
                    advanceStep(1);
                    return;
                }
                break;
            case 6:
                if(frameReady && gameTime - animStartTime > 1000L) {
                    advanceStep(1);
                    return;
                }
                break;
            case 7:
                // The last intro step swaps the logo for the menu assets, splash, sound and texts,
                // then opens the splash screen. state is set directly, after setScreen, without
                // going through setState.
                TitleScreen.show(this);
                releaseZedImage();
                loadMenuAssets();
                loadSplash();
                loadMainMenu();
                loadStrings();
                this.setScreen((byte)-1, (byte)1);
                state = 1;
                break;
            default:
                break;
        }

    }

    // Renders a 70x70 radial glow whose radius and alpha follow the elapsed time.
    private static void buildRingFrame(int idx, long time) {
        int brightness = (int)(150L * (time - animStartTime) / 150L);
        int radius = (int)(35L * (time - animStartTime) / 150L);
        if(brightness > 255) {
            brightness = 255;
        }
        int ringRgb = tintColor(accentColor, brightness);
        int baseAlpha = 200 - brightness;

        for(int y = 0; y < 70; ++y) {
            for(int x = 0; x < 70; ++x) {
                int distance;
                if((distance = (x - 35) * (x - 35) + (y - 35) * (y - 35)) < radius * radius) {
                    int falloff = 255 - 255 * distance / (radius * radius);
                    int alpha;
                    if((alpha = (falloff + baseAlpha) / 2) > 255) {
                        alpha = 255;
                    }

                    // Pixels outside the radius keep their earlier values; the radius only grows
                    // within a pulse, so the disc just expands.
                    ringPixels[idx][y * 70 + x] = alpha << 24 | ringRgb & 0xffffff;
                }
            }
        }

    }

    /**
     * 70 * 70 = 4900 pixels each.
     */
    private static void allocRingBuffers() {
        ringPixels[0] = new int[4900];
        ringPixels[1] = new int[4900];
    }

    private void allocScreenBuffer() {
        screenBuffer = new int[zedHeight * ringSize];
        fillScreenBuffer(clearColor);
    }

    /**
     * Fills the first row, then copies it into every other row with arraycopy.
     */
    private static void fillScreenBuffer(int color) {
        for(int i = 0; i < ringSize; ++i) {
            screenBuffer[i] = color;
        }

        for(int row = 1; row < zedHeight; ++row) {
            System.arraycopy(screenBuffer, 0, screenBuffer, row * ringSize, ringSize);
        }

    }

    private void updateScrollState() {
        updateScroll();
    }

    /**
     * Side effects run while state still holds the old value, so each case can check where it came
     * from. Leaving play for the paused menu also clears the held directions and opens pause
     * screen 7.
     */
    public final void setState(byte newState) {
        switch(newState) {
            case 1:
                if(state == 2) {
                    unloadBigheads(false);
                    loadMenuAssets();
                    loadMainMenu();
                }

                // Music is left running when coming from the paused menu or the scoreboard.
                if(state != newState && state != 4 && state != 5) {
                    SoundPlayer.getInstance().stop();
                    musicTimer = 0L;
                }
                break;
            case 2:
                unloadMainMenu(false);
                releaseSplash();
                loadBigheads(true);
                break;
            case 4:
                if(state == 2) {
                    unloadBigheads(false);
                    loadMainMenu();
                    if(activeScreen != null) {
                        activeScreen.leftHeld = false;
                        activeScreen.rightHeld = false;
                        activeScreen.upHeld = false;
                        activeScreen.downHeld = false;
                    }

                    this.setScreen((byte)7, (byte)5);
                }
                break;
            default:
                break;
        }

        state = newState;
    }

    /**
     * The splash (-1) only records its id and flags and builds no list. Screen 0 clears the stack.
     * With flag bit 4, the screen being left is pushed so key 1 can return to it. Lists use rows
     * 14 pixels high with a 9-pixel gap.
     */
    public final void setScreen(byte screen, byte flags) {
        stateStartTime = gameTime;
        if(screen == -1) {
            screenId = screen;
            menuFlags = flags;
            // stateStartTime was just set, so this is 0, matching the phase tick computes next.
            this.blinkPhase = (gameTime - stateStartTime) / 400L & 1L;
            return;
        }
        if(screen == 0) {
            this.stackTop = -1;
        }

        if(screenId != screen && (flags & 4) == 4) {
            this.pushScreenState();
        }

        screenId = screen;
        menuFlags = flags;
        this.loadScreenLayout();
        this.initUniformList(0, this.screenBounds, this.rowIds.length, 14, 9, true, 0, null);
    }

    // Each saved entry takes 10 bytes: screen id, flags, selected index, scroll offset.
    private void popScreenState() {
        // Requires stackTop ≥ 0; popping lowers stackTop and rebuilds the list with the saved
        // selection and scroll.
        int pos = this.stackTop * 10;
        screenId = this.savedStates[pos];
        ++pos;
        menuFlags = this.savedStates[pos];
        ++pos;
        this.selectedIndex = readInt(this.savedStates, pos);
        this.scrollOffset = readInt(this.savedStates, pos + 4);
        --this.stackTop;
        this.loadScreenLayout();
        this.initListWithOffsets(0, this.screenBounds, this.rowIds.length, 14, 9, true, 0, this.selectedIndex, this.scrollOffset, null);
    }

    private void loadScreenLayout() {
        if(screenId == 3) {
            this.rowIds = Mid.extraMenuRows;
        } else {
            this.rowIds = menuLayouts[screenId];
        }
        this.screenBounds[0] = 0;
        this.screenBounds[1] = listAreaTop;
        this.screenBounds[2] = 240;
        this.screenBounds[3] = listAreaHeight;
    }

    /**
     * Only screens 8, 9 and 10 reset the bounds; other screens keep the previous values.
     */
    private void setBoundsForScreen() {
        switch(screenId) {
            case 8:
            case 9:
            case 10:
                this.screenBounds[0] = 0;
                this.screenBounds[1] = listAreaTop;
                this.screenBounds[2] = 240;
                this.screenBounds[3] = listAreaHeight;
                break;
            default:
                break;
        }

    }

    /**
     * Holds at most 10 entries in 100 bytes; once stackTop is 9, further pushes are ignored.
     */
    private void pushScreenState() {
        if(this.stackTop >= 9) {
            return;
        }
        ++this.stackTop;
        int pos = this.stackTop * 10;
        this.savedStates[pos] = screenId;
        ++pos;
        this.savedStates[pos] = menuFlags;
        ++pos;
        writeInt(this.savedStates, pos, this.selectedIndex);
        writeInt(this.savedStates, pos + 4, this.scrollOffset);
    }

    /**
     * Big-endian: 300 is stored as 0, 0, 1, 44.
     */
    private static void writeInt(byte[] data, int pos, int value) {
        data[pos] = (byte)((value & ~0xffffff) >> 24);
        data[pos + 1] = (byte)((value & 0xff0000) >> 16);
        data[pos + 2] = (byte)((value & 0xff00) >> 8);
        data[pos + 3] = (byte)(value & 0xff);
    }

    private static int readInt(byte[] data, int pos) {
        // Each byte is masked with 0xff before shifting, so negative bytes are not sign-extended;
        // four 0xFF bytes read back as -1.
        return (data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16 | (data[pos + 2] & 0xff) << 8 | data[pos + 3] & 0xff;
    }

    // Starts the track unless it is already playing within the given time window.
    public static void playMusic(int midiId, int window) {
        // Sound off or a hidden canvas skips playback. A musicTimer of 0 fails the window test, so
        // the track restarts right away.
        if(!hidden && Mid.soundEnabled) {
            if(System.currentTimeMillis() - musicTimer <= window) {
                if(SoundPlayer.currentId() == midiId) {
                    return;
                }
            }

            SoundPlayer.getInstance().stop();
            SoundPlayer.getInstance().play((byte)midiId);
            musicTimer = System.currentTimeMillis();
        }

    }

    /**
     * Order: resetStatics runs after the new screen's init, and the saved or default values are
     * applied after that. The transition targets state 2 with subState 0. Then the level intro is
     * shown and the resources load with the 13-step bar. setState(2) finally switches to play.
     */
    private void startGame() {
        PlayScreen.finished = false;
        SoundPlayer.getInstance().stop();
        musicTimer = 0L;
        PlayScreen.score = 0;
        this.activeScreen = new PlayScreen(Mid.instance, this);
        this.activeScreen.init();
        PlayScreen.resetStatics();
        // A save found by loadAndContinue supplies the stats here; otherwise a new game starts
        // with fixed values.
        if(saveVersion != -1) {
            PlayScreen.level = savedLevel;
            PlayScreen.score = savedScore;
            PlayScreen.nextLevel = savedNextLevel;
            PlayScreen.hp = savedHp;
            PlayScreen.maxHp = savedMaxHp;
            PlayScreen.attack = savedAttack;
            PlayScreen.defense = savedDefense;
            PlayScreen.speed = savedSpeed;
            PlayScreen.luck = savedLuck;
        } else {
            PlayScreen.level = 0;
            PlayScreen.score = 0;
            PlayScreen.nextLevel = 0;
            PlayScreen.hp = 6;
            PlayScreen.maxHp = 21;
            PlayScreen.attack = 6;
            PlayScreen.defense = 21;
            PlayScreen.speed = 0;
            PlayScreen.luck = 0;
            // Tries and the selected slot are reset only for a new game.
            PlayScreen.remainingTries = 3;
            PlayScreen.selectedSlot = -1;
        }

        // setState(3) only records the new state; the transition's targets are set just below.
        Mid.canvas.setState((byte)3);
        PlayScreen.startTransition(true);
        PlayScreen.nextState = 2;
        PlayScreen.nextSubState = 0;
        // The dialog text is strings[55 + nextLevel].
        Dialog.show(0, 1, strings[55 + PlayScreen.nextLevel].toCharArray(), null, font, Mid.canvas, 1);
        Mid.canvas.unloadMainMenu(false);
        releaseSplash();
        Mid.canvas.loadBigheads(false);
        this.activeScreen.loadResources();
        this.activeScreen.startLevel(PlayScreen.level, PlayScreen.attack, PlayScreen.defense, true);
        // The final collection runs before play starts; setState(2) then calls loadBigheads(true),
        // which returns at once because the assets are already loaded.
        waitForGc();
        this.setState((byte)2);
    }

    public final void keyPressed(int keyCode) {
        keyInput.keyPressed(keyCode);
    }

    public final void keyReleased(int keyCode) {
        keyInput.keyReleased(keyCode);
    }

    public final void pointerDragged(int x, int y) {
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    /**
     * Drains all queued events. A press first feeds the debug code check and then the current
     * handler; a release goes to onKeyRelease. Other event types are skipped without being marked,
     * and handled ones are set to -100.
     */
    private void pollKeys() {
        if(keyInput == null) {
            return;
        }
        while(keyInput.hasEvents) {
            char key = keyInput.nextKey();
            switch(keyInput.eventType) {
                case 0:
                    this.checkCheatCodes(key);
                    this.handleKeyPress(key);
                    break;
                case 1:
                    this.onKeyRelease(key);
                    break;
                default:
                    continue;
            }
            keyInput.eventType = -100;
        }
    }

    /**
     * In menus a key release ends scroll repeat; in play it is passed to the play screen.
     */
    private void onKeyRelease(char key) {
        switch(state) {
            case 1:
            case 4:
                this.clearScrollRequest();
                return;
            case 2:
                this.sendKeyToScreen(key);
                break;
            default:
                break;
        }
    }

    private void clearScrollRequest() {
        this.pendingDir = -1;
    }

    private void sendKeyToScreen(char key) {
        if(this.activeScreen != null) {
            this.activeScreen.keyReleased(key);
        }

    }

    /**
     * The intro ignores keys; menus drop any held scroll before acting on the new key.
     */
    private void handleKeyPress(char key) {
        switch(state) {
            case 0:
                return;
            case 1:
            case 4:
                this.pendingDir = -1;
                this.handleMenuKey(key);
                return;
            case 2:
                this.handlePlayKey(key);
                return;
            case 5:
                this.handleScoreboardKey(key);
                break;
            default:
                break;
        }

    }

    /**
     * Keys in state 5. Key 1 returns to the screen saved by openHighScores, and 2 and 8 scroll.
     */
    private void handleScoreboardKey(char key) {
        // '4' and '6', and the codes 3 and 4, do nothing on the scoreboard.
        switch(key) {
            case 1:
                this.popScreenState();
                this.setState((byte)1);
                break;
            case 3:
            case '4':
                return;
            case 4:
            case '6':
                return;
            case 5:
            case '2':
                this.scrollList(1);
                return;
            case 6:
            case '8':
                this.scrollList(0);
                return;
            default:
                break;
        }

    }

    /**
     * Key 1 acts as back. On the main menu it opens the exit question; on screen 7 in state 4 it
     * calls resumeGame; elsewhere it pops a saved screen if one exists. Keys 0, 2 and '5'
     * select, and on the splash screen they open the main menu.
     */
    private void handleMenuKey(char key) {
        switch(key) {
            case 0:
            case 2:
            case '5':
                if(screenId == -1) {
                    this.setScreen((byte)0, (byte)5);
                    return;
                }
                this.handleCommand(this.rowIds[this.selectedIndex]);
                break;
            case 1:
                switch(state) {
                    case 1:
                        if(screenId == 0) {
                            menuSubMode = 0;
                            this.confirmExit();
                            return;
                        }
                        if(this.stackTop >= 0) {
                            // Leaves the inner switch and falls through to popScreenState below.
                            break;
                        }
                        return;
                    case 4:
                        if(screenId == 7) {
                            keyInput.reset();
                            this.resumeGame();
                            keyInput.enabled = true;
                            return;
                        }
                        if(this.stackTop >= 0) {
                            break;
                        }
                        return;
                    default:
                        return;
                }
                this.popScreenState();
                return;
            case 3:
            case '4':
                return;
            case 4:
            case '6':
                return;
            case 5:
            case '2':
                if(screenId != -1) {
                    this.scrollList(1);
                    return;
                }
                break;
            case 6:
            case '8':
                if(screenId != -1) {
                    this.scrollList(0);
                    return;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Command ids come from rowIds; rows of screen 3 trigger nothing. Navigation commands open
     * their screen with flags 5, which pushes the current screen.
     */
    private void handleCommand(int command) {
        if(screenId == 3) {
            return;
        }
        switch(command) {
            case 8:
                this.loadAndContinue();
                return;
            case 9:
                this.setScreen((byte)2, (byte)5);
                return;
            case 10:
                this.setScreen((byte)6, (byte)5);
                return;
            case 11:
                try {
                    openGameUrl();
                    this.setScreen((byte)0, (byte)5);
                    return;
                } catch (Exception e) {
                    this.setScreen((byte)0, (byte)5);
                    return;
                }
            case 12:
                this.setScreen((byte)5, (byte)5);
                return;
            case 13:
                this.showAboutDialog();
                return;
            case 14:
                this.confirmExit();
                break;
            case 15:
                this.resetSaveAndStart();
                return;
            case 16:
                this.startGame();
                return;
            case 18:
                this.setScreen((byte)4, (byte)5);
                return;
            case 19:
                this.setScreen((byte)3, (byte)5);
                return;
            case 20:
                this.turnSoundOn();
                return;
            case 21:
                this.turnSoundOff();
                return;
            case 22:
                return;
            case 23:
                return;
            case 24:
                this.openHighScores();
                return;
            case 26:
                this.showRulesDialog();
                return;
            case 27:
                this.showControlsDialog();
                return;
            case 32:
                this.resumeGame();
                return;
            case 33:
                // Saving happens only when the dialog returns 1.
                if(Dialog.show(1, 1, strings[33].toCharArray(), null, font, this, 3) == 1) {
                    this.saveAndQuit();
                    return;
                }
                break;
            default:
                break;
        }

    }

    /**
     * The current screen is pushed first so key 1 on the scoreboard can pop back to it. rowIds are
     * not reloaded, so the list is sized from the previous screen's rows.
     */
    private void openHighScores() {
        this.pushScreenState();
        this.setState((byte)5);
        this.setScreenNoPush((byte)10, (byte)4);
    }

    private void confirmExit() {
        // Answer 1 returns to the main menu; any other answer moves on to the exit sequence.
        if(Dialog.show(1, 0, strings[40].toCharArray(), strings[14].toCharArray(), font, this, 3) == 1) {
            menuSubMode = -1;
            this.setScreen((byte)0, (byte)5);
            return;
        }
        menuSubMode = 1;
        exitGame();
    }

    /**
     * last.png is loaded before the final dialog. Both answers end the app; answer 1 also calls
     * openGameUrl first. An exception, such as a URL the phone cannot open, still ends the app.
     */
    private void exitGame() {
        try {
            if(Mid.soundEnabled) {
                SoundPlayer.getInstance().stop();
            }

            lastImage = ResourceLoader.loadImage("last.png");
            if(Dialog.show(1, 0, "".toCharArray(), null, font, this, 5) == 1) {
                openGameUrl();
                running = false;
                Mid.instance.destroyApp(true);
                Mid.instance.notifyDestroyed();
                return;
            }
            running = false;
            Mid.instance.destroyApp(true);
            Mid.instance.notifyDestroyed();
        } catch (Exception e) {
            running = false;
            Mid.instance.notifyDestroyed();
        }
    }

    /**
     * Sets state directly instead of calling setState, so only the steps written here run.
     * Resetting musicTimer lets the menu track start on the next tick.
     */
    private void saveAndQuit() {
        writeSaveData(true);
        unloadBigheads(false);
        loadMainMenu();
        state = 1;
        musicTimer = 0L;
        this.setScreen((byte)0, (byte)5);
    }

    private void resetSaveAndStart() {
        saveVersion = -1;
        this.startGame();
    }

    /**
     * A readable save opens screen 1, whose rows are 16 (startGame with the saved stats) and 15
     * (resetSaveAndStart).
     */
    private void loadAndContinue() {
        loadSaveData();
        if(saveVersion == -1) {
            this.startGame();
            return;
        }
        this.setScreen((byte)1, (byte)5);
    }

    private void showAboutDialog() {
        Dialog.show(0, 1, (strings[30] + strings[31]).toCharArray(), strings[13].toCharArray(), font, this, 4);
    }

    private void showControlsDialog() {
        Dialog.show(0, 1, strings[29].toCharArray(), strings[27].toCharArray(), font, this, 4);
    }

    private void showRulesDialog() {
        Dialog.show(0, 1, strings[28].toCharArray(), strings[26].toCharArray(), font, this, 4);
    }

    /**
     * Returns to the previous screen when one is saved, otherwise to the splash.
     */
    private void turnSoundOff() {
        Mid.soundEnabled = false;
        SoundPlayer.getInstance().stop();
        musicTimer = 0L;
        if(this.stackTop >= 0) {
            this.popScreenState();
            return;
        }
        this.setScreen((byte)-1, (byte)1);
    }

    /**
     * Picks the menu track outside play and the play track in it, loading it if needed. Resetting
     * musicTimer makes playMusic start the track at once.
     */
    private void turnSoundOn() {
        Mid.soundEnabled = true;
        int midiId;
        int window;
        if(state != 2) {
            musicTimer = 0L;
            if(menuMidiId == -1) {
                menuMidiId = SoundPlayer.getInstance().load("menu.mid");
            }
            midiId = menuMidiId;
            window = 28000;
        } else {
            musicTimer = 0L;
            if(chiringuitoMidiId == -1) {
                chiringuitoMidiId = SoundPlayer.getInstance().load("chiringuito.mid");
            }
            midiId = chiringuitoMidiId;
            window = 9000;
        }

        playMusic(midiId, window);
        if(this.stackTop >= 0) {
            this.popScreenState();
            return;
        }
        this.setScreen((byte)-1, (byte)1);
    }

    /**
     * The play screen resumes before the bigheads load; the later loadBigheads(true) in
     * setState(2) is skipped by its guard.
     */
    private void resumeGame() {
        unloadMainMenu(false);
        releaseSplash();
        this.activeScreen.resume();
        this.loadBigheads(true);
        this.setState((byte)2);
    }

    private void handlePlayKey(char key) {
        if(this.activeScreen != null) {
            // inputMode 0 is normal play and 1 to 6 are popups; keys in any other mode are
            // dropped.
            if(PlayScreen.inputMode == 0) {
                this.activeScreen.handleKey(key);
                return;
            }
            if(PlayScreen.inputMode == 1 || PlayScreen.inputMode == 2 || PlayScreen.inputMode == 3 || PlayScreen.inputMode == 4 || PlayScreen.inputMode == 5 || PlayScreen.inputMode == 6) {
                this.activeScreen.handlePopupKey(key);
            }
        }
    }

    /**
     * Each code advances one step per matching key and starts over on any other key, and the
     * mismatched key is not retried as a first character. Typing "00198" therefore fails: the
     * second '0' resets the red code.
     */
    private void checkCheatCodes(char key) {
        if(!Mid.debugMode) {
            return;
        }
        if(key == this.redBarCode[this.redCodeStep]) {
            ++this.redCodeStep;
            if(this.redCodeStep == this.redBarCode.length) {
                redBarOn = !redBarOn;
                this.redCodeStep = 0;
            }
        } else {
            this.redCodeStep = 0;
        }

        // A finished green code falls through to the reset line below after toggling the bar.
        if(key == this.greenBarCode[this.greenCodeStep]) {
            ++this.greenCodeStep;
            if(this.greenCodeStep != this.greenBarCode.length) {
                return;
            }
            greenBarOn = !greenBarOn;
        }
        this.greenCodeStep = 0;
    }

    // Fixed 80 ms update steps; repaints only after at least one step ran.
    public final void runGameLoop() {
        keyInput.reset();
        lastFrameTime = System.currentTimeMillis();
        accumulatedTime = 0;
        running = true;

        while(running) {
            frameDue = false;
            // The delta is capped at 160, so one pass runs at most two ticks: 30 ms carried over
            // plus 160 gives ticks at 190 and 110, leaving 30.
            int pending = (int)(accumulatedTime + computeFrameDelta());

            while(true) {
                accumulatedTime = pending;
                if(accumulatedTime < 80 || !running) {
                    break;
                }
                frameDue = true;
                this.tick();
                pending = accumulatedTime - 80;
            }

            // frameDue is set only when a tick ran, so passes without a tick skip the repaint.
            if(frameDue) {
                this.repaint();
                this.serviceRepaints();
            }

            try {
                // The short sleep keeps the loop from using the whole CPU between ticks.
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        keyInput.reset();
    }

    static long computeFrameDelta() {
        long now = System.currentTimeMillis();
        long delta = now - lastFrameTime;
        lastFrameTime = now;
        totalTime += delta;
        // A gap over 40 s while playing moves the game to the paused menu.
        if(delta > 40000L && state == 2) {
            Mid.canvas.setState((byte)4);
        }

        return delta < 160L ? delta : 160L;
    }

    /**
     * Replaces each occurrence in turn and keeps the rest of the text: "A^B^" with "\n" gives
     * "A\nB\n". Empty text or an empty target returns the text unchanged.
     */
    private static String replaceAll(String text, String target, String replacement) {
        if(text.length() == 0) {
            return text;
        }
        int targetLength;
        if((targetLength = target.length()) == 0) {
            return text;
        }
        StringBuffer buffer = new StringBuffer();

        int index;
        while((index = text.indexOf(target)) != -1) {
            if(index != 0) {
                buffer.append(text.substring(0, index - targetLength + target.length()) + replacement);
            } else {
                buffer.append(replacement);
            }

            text = text.substring(index + targetLength);
        }

        buffer.append(text);
        return buffer.toString();
    }

    // Empty parts come back as null.
    public static String[] splitString(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int index = text.indexOf(separator);

        while(index >= 0) {
            String part;
            // ("a,,b", ',') gives "a", null, "b", and an empty input gives a single null.
            if((part = text.substring(start, index)).equals("")) {
                part = null;
            }

            parts.addElement(part);
            start = index + 1;
            index = text.indexOf(separator, start);
        }

        String last;
        if((last = text.substring(start, text.length())).equals("")) {
            last = null;
        }

        parts.addElement(last);
        String[] result = new String[parts.size()];

        for(int i = 0; i < result.length; ++i) {
            result[i] = (String)parts.elementAt(i);
        }

        return result;
    }

    // Inserts the current score into the top list; the last element always holds the latest score.
    public static void recordScore() {
        if(Mid.highScores == null) {
            Mid.highScores = new Vector();
        }

        int score = PlayScreen.score;
        boolean inserted = false;
        int limit;
        // On an empty list the score goes in twice, and the removal below plus the append leave
        // [s, s]: one top entry and the latest. With [s, s] and a higher t, t is inserted first,
        // giving [t, s, t] after the last entry is replaced.
        if((limit = Math.min(3, Mid.highScores.size() - 1)) == -1) {
            Mid.highScores.addElement(new Integer(score));
            Mid.highScores.addElement(new Integer(score));
        } else {
            // Only the first three entries are compared, so a score that beats none of them goes
            // in just before the last element.
            for(int i = 0; i < limit && !inserted; ++i) {
                if(((Integer)Mid.highScores.elementAt(i)).intValue() < score) {
                    Mid.highScores.insertElementAt(new Integer(score), i);
                    inserted = true;
                }
            }

            if(!inserted) {
                Mid.highScores.insertElementAt(new Integer(score), Mid.highScores.size() - 1);
            }
        }

        Mid.highScores.removeElementAt(Mid.highScores.size() - 1);
        Mid.highScores.insertElementAt(new Integer(score), Mid.highScores.size());
        // Two entries give 2*11 + 0 = 22; three give 33 + 10 = 43; four or more give 44 plus 10
        // for each entry beyond two.
        scoreboardHeight = (Mid.highScores.size() >= 4 ? 44 : Mid.highScores.size() * 11) + (Mid.highScores.size() - 2) * 10;
    }

    /**
     * Draws a frame of icon 14 tiles: gridCols - 2 tiles along the top and bottom rows between the
     * corners, then gridRows tiles down both sides. scoreboardBottom is the top of the last row.
     */
    private static void paintScoreGrid(Graphics g) {
        g.setClip(0, 0, 240, 320);
        int y = gridGapY;
        int x = gridStartX + gridStartX / 2 + iconSheet.frameWidth(14);

        for(int i = 0; i < gridCols - 2; ++i) {
            iconSheet.drawFrame(g, 14, x, y, (byte)0);
            iconSheet.drawFrame(g, 14, x, gridGapY + (gridGapY + iconSheet.frameHeight(14)) * (gridRows - 1), (byte)0);
            x += gridGapX + iconSheet.frameWidth(14);
        }

        for(int i = 0; i < gridRows; ++i) {
            iconSheet.drawFrame(g, 14, gridStartX, y, (byte)0);
            iconSheet.drawFrame(g, 14, 240 - gridStartX - iconSheet.frameWidth(14), y, (byte)0);
            y += gridGapY + iconSheet.frameHeight(14);
        }

        scoreboardBottom = y - (gridGapY + iconSheet.frameHeight(14));
    }

    /**
     * Only screen 10 has content: up to three top scores, a dotted line, the label strings[84],
     * and a highlighted row with the latest score. The block is centred vertically inside the tile
     * frame using scoreboardHeight.
     */
    private void paintScoreboard(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(-13057);
        g.fillRect(0, 0, 240, 320);
        paintScoreGrid(g);
        int innerHeight = scoreboardBottom - (gridGapY + iconSheet.frameHeight(14));
        int y = (innerHeight - scoreboardHeight - 55 - 40 >> 1) + gridGapY + iconSheet.frameHeight(14);
        switch(screenId) {
            case 10: {
                font.drawString(g, strings[24], 120, y, 17);
                y += 21;
                g.setClip(0, 0, 240, 320);
                if(Mid.highScores.size() == 0) {
                    font.drawString(g, strings[25], 120, 160, 3);
                    break;
                }
                int left = gridStartX + iconSheet.frameWidth(14) + 30;
                int right = 240 - gridStartX - iconSheet.frameWidth(14) - 30;
                boolean showingLatest = false;
                // At most four rows; the last one is used for the latest score, so up to three top
                // scores are listed.
                int rows = Mid.highScores.size() > 3 ? 4 : Mid.highScores.size();

                for(int row = 0; row < rows; ++row) {
                    if(row == rows - 1) {
                        y += 21;
                        font.drawString(g, "......................................", 120, y, 17);
                        y += 21;
                        font.drawString(g, strings[84], 120, y - 5, 17);
                        y += 21;
                        g.setColor(-26113);
                        g.fillRect(left - 2, y - 5, right - left + 4, 21);
                        showingLatest = true;
                    }

                    if(showingLatest) {
                        // indexOf compares Integer values, so the rank shown is the first position
                        // holding an equal score, and it is shown only if that is within the top
                        // three.
                        if(Mid.highScores.indexOf(Mid.highScores.elementAt(Mid.highScores.size() - 1)) + 1 <= 3) {
                            String rank = String.valueOf(Mid.highScores.indexOf(Mid.highScores.elementAt(Mid.highScores.size() - 1)) + 1) + ".";
                            font.drawString(g, rank, left, y, 6);
                        }

                        font.drawString(g, String.valueOf(Mid.highScores.elementAt(Mid.highScores.size() - 1)), right - font.charsWidth(String.valueOf(Mid.highScores.elementAt(Mid.highScores.size() - 1)).toCharArray()), y, 6);
                    } else {
                        String rank = String.valueOf(row + 1) + ".";
                        font.drawString(g, rank, left, y, 6);
                        font.drawString(g, String.valueOf(Mid.highScores.elementAt(row)), right - font.charsWidth(String.valueOf(Mid.highScores.elementAt(row)).toCharArray()), y, 6);
                    }

                    y += 21;
                }
                break;
            }
            default:
                break;
        }
        paintSoftKeys(g, menuFlags);
    }

    /**
     * Screen 6 clears the stack. The bounds change only through setBoundsForScreen.
     */
    private void setScreenNoPush(byte screen, byte flags) {
        if(screen == 6) {
            this.stackTop = -1;
        }

        if(screen != screen && (flags & 4) == 4) {
            this.pushScreenState();
        }

        screenId = screen;
        menuFlags = flags;
        this.setBoundsForScreen();
        this.initUniformList(0, this.screenBounds, this.rowIds.length, 14, 9, true, 0, null);
    }

    /**
     * Asks the platform to open a fixed web address; any failure is thrown to the caller.
     */
    private static void openGameUrl() throws Exception {
        Mid.instance.platformRequest("http://portal.example/gamecms/go/jpgd");
    }
}
