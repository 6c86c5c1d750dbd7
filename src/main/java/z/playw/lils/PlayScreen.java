/*
 * Runs one level at a time on shared static state: startLevel places the hero at the bottom and a
 * crowd at the top, and each update moves them, applies contact damage and collects pickups. A
 * loss replays the level or ends the game; a win opens the upgrade popup, whose keys buy with
 * coins or move on through startNextLevel. Items, upgrades and ranks are static, so resetStatics
 * must run before play, and init before startLevel, which needs pickups. bigheadSprites must be
 * loaded first, since every position and hit test reads frame sizes.
 */
package z.playw.lils;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import z.playw.j2me.graphics.SpriteSheet;

/**
 * The game: a crowd of bigheads walks at the hero on the beach, and the hero beats them all. The
 * field spans y 20 to 300, with the HUD above and the soft keys below. inputMode: 0 play, 1 game
 * over, 2 upgrades, 3 all levels finished.
 */
public class PlayScreen {
    public static int level;
    public static int score;
    /**
     * The level the next intro announces.
     */
    public static int nextLevel;
    public static int hp;
    public static int maxHp;
    public static int attack;
    public static int defense;
    public static int speed;
    public static int luck;
    public static int remainingTries;
    public static int selectedSlot;
    public static boolean finished;
    public static int inputMode;
    public static byte nextState;
    public static byte nextSubState;
    public static SpriteSheet bigheadSprites;
    /**
     * int[2] {kind, count}; kind 0 coin, 1 drink.
     */
    public static Vector items;
    /**
     * int[2] {row, times bought}.
     */
    public static Vector upgrades;
    /**
     * Ranks of the current run, one RankEntry per beaten level; starCount sums them.
     */
    public static Vector ranks;
    public static Vector savedItems;
    public static Vector savedUpgrades;
    /**
     * The saved lists resetStatics restores; savedRanks holds int[2] {level, stars} pairs rebuilt
     * as RankEntry objects.
     */
    public static Vector savedRanks;
    private static long transitionStart;
    private static boolean transitionClosing;
    private static Random random = new Random();
    public boolean leftHeld = false;
    public boolean rightHeld = false;
    public boolean upHeld = false;
    public boolean downHeld = false;
    private GameCanvas canvas;
    private int heroX;
    private int heroY;
    /**
     * int[4] {x, y, hp, frame} per crowd member.
     */
    private int[][] crowd;
    /**
     * int[3] {x, y, kind} per pickup on the field.
     */
    private Vector pickups;
    private long lastContact;
    private boolean started;

    public PlayScreen(Mid midlet, GameCanvas canvas) {
        this.canvas = canvas;
    }

    public void init() {
        crowd = new int[0][];
        pickups = new Vector();
        started = false;
    }

    public static void resetStatics() {
        remainingTries = 3;
        inputMode = 0;
        selectedSlot = -1;
        // With save data, items and upgrades take the saved Vector objects themselves, so later
        // changes reach the saved lists too.
        if(GameCanvas.saveVersion != -1) {
            items = savedItems;
            upgrades = savedUpgrades;
            ranks = new Vector();

            for(int i = 0; i < savedRanks.size(); ++i) {
                int[] pair = (int[])savedRanks.elementAt(i);
                ranks.addElement(new RankEntry(pair[0], pair[1]));
            }
        } else {
            items = new Vector();
            upgrades = new Vector();
            ranks = new Vector();
        }

    }

    // Ends the 13-step bar that loadBigheads(false) left open.
    public void loadResources() {
        // Sets progress to its maximum so the bar is drawn full once before loading is cleared.
        GameCanvas.progress = GameCanvas.progressMax;
        canvas.repaintFrame();
        GameCanvas.loading = false;
    }

    /**
     * -1 for newAttack or newDefense keeps the current value; refill restores hp to maxHp.
     */
    public void startLevel(int newLevel, int newAttack, int newDefense, boolean refill) {
        level = newLevel;
        if(newAttack != -1) {
            attack = newAttack;
        }

        if(newDefense != -1) {
            defense = newDefense;
        }

        if(refill) {
            hp = maxHp;
        }

        heroX = 120 - (bigheadSprites.frameWidth(0) >> 1);
        heroY = 300 - bigheadSprites.frameHeight(0);
        // Crowd size grows every three levels: level 7 gives 3 + 2 = 5 members.
        crowd = new int[3 + level / 3][];

        for(int i = 0; i < crowd.length; ++i) {
            // Members spread evenly across the top: with 5 members, i = 0 gives 240 / 6 - 12 = 28.
            // Each starts with 4 + 2 * level hp and uses frame 1, 2 or 3 in turn.
            crowd[i] = new int[]{(i + 1) * 240 / (crowd.length + 1) - 12, 20, 4 + 2 * level, 1 + i % 3};
        }

        pickups.removeAllElements();
        inputMode = 0;
        // Starting the contact clock now means no damage lands during the first 800 ms.
        lastContact = GameCanvas.gameTime;
        started = true;
    }

    /**
     * Box overlap from the two frames' sizes; strict comparisons mean boxes that only share an
     * edge do not touch.
     */
    private static boolean touching(int x1, int y1, int frame1, int x2, int y2, int frame2) {
        return x1 < x2 + bigheadSprites.frameWidth(frame2) && x2 < x1 + bigheadSprites.frameWidth(frame1) && y1 < y2 + bigheadSprites.frameHeight(frame2) && y2 < y1 + bigheadSprites.frameHeight(frame1);
    }

    // Moves a coordinate toward target by at most step.
    private static int approach(int value, int target, int step) {
        // Never overshoots: value 10, target 12, step 3 gives 12.
        if(value < target) {
            return Math.min(value + step, target);
        }
        return Math.max(value - step, target);
    }

    // One 80 ms tick of play; nothing while a popup is open or before a level. The level is beaten
    // once the crowd is and the last pickup is taken.
    public void update() {
        if(!started || inputMode != 0) {
            return;
        }
        int step = 3 + speed;
        if(leftHeld) {
            heroX -= step;
        }

        if(rightHeld) {
            heroX += step;
        }

        if(upHeld) {
            heroY -= step;
        }

        if(downHeld) {
            heroY += step;
        }

        // Keeps the hero inside the field, between y 20 and 300 and x 0 and 240.
        heroX = Math.max(0, Math.min(heroX, 240 - bigheadSprites.frameWidth(0)));
        heroY = Math.max(20, Math.min(heroY, 300 - bigheadSprites.frameHeight(0)));
        boolean cleared = true;

        for(int i = 0; i < crowd.length; ++i) {
            int[] member = crowd[i];
            if(member[2] <= 0) {
                continue;
            }
            cleared = false;
            // Crowd speed is 1 for levels 0 to 9, 2 for 10 to 19 and 3 from 20 on.
            member[0] = approach(member[0], heroX, 1 + level / 10);
            member[1] = approach(member[1], heroY, 1 + level / 10);
            // One cooldown covers the whole crowd, so at most one hit lands per 800 ms. Damage is
            // at least 1: level 9 with defense 14 gives 1 + 3 - 2 = 2.
            if(touching(member[0], member[1], member[3], heroX, heroY, 0) && GameCanvas.gameTime - lastContact >= 800L) {
                hp -= Math.max(1, 1 + level / 3 - defense / 7);
                lastContact = GameCanvas.gameTime;
            }
        }

        // Walks backwards so removing an entry does not skip the one after it; the pickup's frame
        // is 4 + kind.
        for(int i = pickups.size() - 1; i >= 0; --i) {
            int[] pickup = (int[])pickups.elementAt(i);
            if(touching(pickup[0], pickup[1], 4 + pickup[2], heroX, heroY, 0)) {
                addItem(pickup[2], 1);
                pickups.removeElementAt(i);
            }
        }

        // Loss is checked first, so hp at 0 loses even when the crowd is gone.
        if(hp <= 0) {
            loseTry();
        } else if(cleared && pickups.isEmpty()) {
            levelBeaten();
        }

    }

    // Finds the items entry of kind; null when there is none.
    private static int[] findPair(Vector list, int kind) {
        for(int i = 0; i < list.size(); ++i) {
            int[] pair = (int[])list.elementAt(i);
            if(pair[0] == kind) {
                return pair;
            }
        }

        return null;
    }

    /**
     * A negative count spends items; an entry that reaches 0 stays in the list.
     */
    private static void addItem(int kind, int count) {
        int[] pair = findPair(items, kind);
        if(pair == null) {
            items.addElement(new int[]{kind, count});
        } else {
            pair[1] += count;
        }

    }

    private static int itemCount(int kind) {
        int[] pair = findPair(items, kind);
        return pair == null ? 0 : pair[1];
    }

    /**
     * Movement keys only set held flags, which update reads each tick and keyReleased clears. The
     * left soft key drinks one drink for 5 hp, capped at maxHp.
     */
    public void handleKey(char key) {
        switch(key) {
            case 0:
            case '5':
                strike();
                return;
            case 1:
                Mid.canvas.setState((byte)4);
                return;
            case 2:
                if(itemCount(1) > 0) {
                    addItem(1, -1);
                    hp = Math.min(maxHp, hp + 5);
                }
                return;
            case 3:
            case '4':
                leftHeld = true;
                return;
            case 4:
            case '6':
                rightHeld = true;
                return;
            case 5:
            case '2':
                upHeld = true;
                return;
            case 6:
            case '8':
                downHeld = true;
                return;
            default:
                return;
        }
    }

    public void keyReleased(char key) {
        switch(key) {
            case 3:
            case '4':
                leftHeld = false;
                return;
            case 4:
            case '6':
                rightHeld = false;
                return;
            case 5:
            case '2':
                upHeld = false;
                return;
            case 6:
            case '8':
                downHeld = false;
                return;
            default:
                return;
        }
    }

    // Hits every crowd member within 32 px; a beaten one scores and may leave a coin or a drink.
    private void strike() {
        for(int i = 0; i < crowd.length; ++i) {
            int[] member = crowd[i];
            // Distance is measured between frame origins, not centres.
            if(member[2] > 0 && Math.abs(member[0] - heroX) <= 32 && Math.abs(member[1] - heroY) <= 32) {
                member[2] -= attack;
                if(member[2] <= 0) {
                    // A beaten member scores 10 * (level + 1), 50 on level 4; the drop chance is
                    // 20 + luck percent, and the kind is a coin or a drink at random.
                    score += 10 * (level + 1);
                    if(random.nextInt(100) < 20 + luck) {
                        pickups.addElement(new int[]{member[0], member[1], random.nextInt(2)});
                    }
                }
            }
        }

    }

    private void levelBeaten() {
        // Cross-multiplying avoids integer division: maxHp 30 with hp 20 gives 60 >= 60, 3 stars;
        // hp 10 gives 2; less than 10 gives 1.
        int stars = hp * 3 >= maxHp * 2 ? 3 : (hp * 3 >= maxHp ? 2 : 1);
        ranks.addElement(new RankEntry(level, stars));
        score += 50 * stars;
        inputMode = 2;
        selectedSlot = 0;
    }

    /**
     * Tries left replay the same level; the last one opens the game-over popup.
     */
    private void loseTry() {
        --remainingTries;
        if(remainingTries > 0) {
            nextLevel = level;
            startNextLevel();
            return;
        }
        inputMode = 1;
    }

    /**
     * Starts the closing bars and switches to state 3, leaving state 2 and sub-state 7 in
     * nextState and nextSubState for GameCanvas.
     */
    private static void startNextLevel() {
        nextState = 2;
        nextSubState = 7;
        startTransition(true);
        Mid.canvas.setState((byte)3);
    }

    /**
     * Restarts the contact clock so a member already touching waits a full 800 ms after resuming.
     */
    public void resume() {
        lastContact = GameCanvas.gameTime;
    }

    // Upgrade rows: attack +2, defense +3, speed +1, max hp +5, luck +5, one coin each.
    private static void buyUpgrade(int row) {
        // Each purchase costs one coin; row 4 and any other row add luck. The times bought are
        // counted per row.
        if(itemCount(0) < 1) {
            return;
        }
        addItem(0, -1);
        switch(row) {
            case 0:
                attack += 2;
                break;
            case 1:
                defense += 3;
                break;
            case 2:
                ++speed;
                break;
            case 3:
                maxHp += 5;
                break;
            default:
                luck += 5;
                break;
        }

        int[] pair = findPair(upgrades, row);
        if(pair == null) {
            upgrades.addElement(new int[]{row, 1});
        } else {
            ++pair[1];
        }

    }

    /**
     * In the upgrade popup, FIRE buys the selected row, either soft key moves on and up and down
     * keep selectedSlot within 0 to 4. In the other popups those four keys record the score, save
     * and leave play.
     */
    public void handlePopupKey(char key) {
        if(inputMode == 2) {
            switch(key) {
                case 0:
                case '5':
                    buyUpgrade(selectedSlot);
                    return;
                case 1:
                case 2:
                    selectedSlot = -1;
                    nextLevel = level + 1;
                    // Levels count from 0 and the HUD shows level + 1, so 27 is the last level.
                    if(level == 27) {
                        finished = true;
                        inputMode = 3;
                        return;
                    }
                    startNextLevel();
                    return;
                case 5:
                case '2':
                    selectedSlot = Math.max(0, selectedSlot - 1);
                    return;
                case 6:
                case '8':
                    selectedSlot = Math.min(4, selectedSlot + 1);
                    return;
                default:
                    return;
            }
        }
        if(key == 0 || key == '5' || key == 1 || key == 2) {
            GameCanvas.recordScore();
            GameCanvas.writeSaveData(false);
            Mid.canvas.setState((byte)1);
            Mid.canvas.setScreen((byte)0, (byte)5);
        }
    }

    private static int starCount() {
        int stars = 0;

        for(int i = 0; i < ranks.size(); ++i) {
            stars += ((RankEntry)ranks.elementAt(i)).value;
        }

        return stars;
    }

    /**
     * Drawn back to front: pickups, crowd, then the hero, so the hero stays on top, with the popup
     * and any opening bars over the field.
     */
    public void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(-16777216);
        g.fillRect(0, 0, 240, 320);
        g.setColor(-1648);
        g.fillRect(0, 20, 240, 280);
        // Anchor 3 centres the HUD line in the 20 px band above the field.
        GameCanvas.font.drawString(g, GameCanvas.strings[41] + (level + 1) + " " + GameCanvas.strings[42] + score + " " + GameCanvas.strings[43] + hp + "/" + maxHp + " " + GameCanvas.strings[44] + remainingTries + " " + GameCanvas.strings[45] + itemCount(0), 120, 10, 3);

        for(int i = 0; i < pickups.size(); ++i) {
            int[] pickup = (int[])pickups.elementAt(i);
            bigheadSprites.drawFrame(g, 4 + pickup[2], pickup[0], pickup[1], (byte)0);
        }

        for(int i = 0; i < crowd.length; ++i) {
            if(crowd[i][2] > 0) {
                bigheadSprites.drawFrame(g, crowd[i][3], crowd[i][0], crowd[i][1], (byte)0);
            }
        }

        if(started) {
            bigheadSprites.drawFrame(g, 0, heroX, heroY, (byte)0);
        }

        GameCanvas.paintSoftKeys(g, 8);
        if(inputMode != 0) {
            paintPopup(g);
        }

        if(!transitionClosing && !transitionDone()) {
            paintTransition(g, false);
        }

    }

    // Popups 1 and 3 show their text, the score and the stars; popup 2 lists the upgrades.
    private void paintPopup(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(-1105797);
        g.fillRoundRect(18, 58, 204, 204, 10, 10);
        g.setColor(-1);
        g.fillRoundRect(20, 60, 200, 200, 10, 10);
        // The heading string follows inputMode: 46 for game over, 48 for upgrades, 47 when all
        // levels are finished.
        String heading = GameCanvas.strings[inputMode == 1 ? 46 : (inputMode == 2 ? 48 : 47)];
        GameCanvas.font.drawString(g, heading + "\n" + GameCanvas.strings[42] + score + "  " + GameCanvas.strings[54] + starCount(), 120, 70, 17);
        if(inputMode != 2) {
            return;
        }
        // The coin count goes under the two-line heading: y = 70 + 2 * height + 6.
        GameCanvas.font.drawString(g, GameCanvas.strings[45] + itemCount(0), 120, 70 + 2 * GameCanvas.font.height + 6, 17);

        for(int row = 0; row < 5; ++row) {
            int[] pair = findPair(upgrades, row);
            // Rows start at y 130 and are spaced font.height + 8 apart; the selected row gets a
            // highlight bar.
            int y = 130 + row * (GameCanvas.font.height + 8);
            if(row == selectedSlot) {
                g.setColor(-14882);
                g.fillRect(30, y - 2, 180, GameCanvas.font.height + 4);
            }

            GameCanvas.font.drawString(g, GameCanvas.strings[49 + row] + " (" + (pair == null ? 0 : pair[1]) + ")", 120, y, 17);
        }

    }

    public static void startTransition(boolean closing) {
        transitionStart = GameCanvas.gameTime;
        transitionClosing = closing;
    }

    public static boolean transitionDone() {
        // True once 400 ms have passed since startTransition, the length of the bar animation.
        return GameCanvas.gameTime - transitionStart >= 400L;
    }

    // Black bars from top and bottom that meet over 400 ms when closing, or part when opening.
    public static void paintTransition(Graphics g, boolean closing) {
        long elapsed = Math.min(GameCanvas.gameTime - transitionStart, 400L);
        // Bar height grows linearly from 0 to 160: after 200 ms each bar is 80 px high. Opening
        // draws 160 minus that, so the bars part.
        int height = (int)(160L * elapsed / 400L);
        if(!closing) {
            height = 160 - height;
        }

        g.setClip(0, 0, 240, 320);
        g.setColor(-16777216);
        g.fillRect(0, 0, 240, height);
        g.fillRect(0, 320 - height, 240, height);
    }
}
