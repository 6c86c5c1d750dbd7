/*
 * Plays the game through the emulator from one boot shared by every test in the class. Helpers
 * start a new game, pause, save and quit, beat a level or lose the last try, and the tests that
 * play through menus return to the main menu so the next one can start there. Other tests build a
 * PlayScreen of their own and call update and the key handlers directly, checking hp, stars,
 * upgrades and game over without menus. PlayScreen's fields are static, so a value one test sets
 * is still there for the next unless the game resets it.
 */
package z.playw.lils;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import z.playw.j2me.util.SoundPlayer;

import static org.junit.Assert.*;
import static z.playw.lils.Phone.*;

public class GameTest {
    @BeforeClass
    public static void start() {
        boot();
        toMainMenu();
    }

    /** Play from the main menu with no save: the level 1 intro, then the field. */
    private static void newGame() {
        // Writes the save with false, so choosing row 0 goes to the level 1 intro rather than to
        // screen 1, 1, which a saved game leads to in saveAndQuitThenContinue.
        GameCanvas.writeSaveData(false);
        choose(0);
        answer(1, FIRE);
        waitForPlay();
    }

    /**
     * A slow answer to the intro lets the transition reach play under the dialog, before the level
     * starts: so a tick must also have run since play was first seen, which it does only once the
     * game thread is back in its loop.
     */
    private static void waitForPlay() {
        // Holds the game time at which play was first seen during an unbroken run of passing
        // checks; any failing check sets it back to -1, so a dialog or a load in between starts
        // the wait over.
        long[] seen = {-1};
        waitFor("play", () -> {
            if(GameCanvas.state != 2 || GameCanvas.subState != 0 || GameCanvas.loading || Mid.canvas.dialog != null) {
                seen[0] = -1;
                return false;
            }
            if(seen[0] == -1) {
                seen[0] = GameCanvas.gameTime;
            }
            // Only a later game time proves a tick ran after play began: if play is first seen at
            // 5000, the wait ends at the first check that reads more than 5000.
            return GameCanvas.gameTime > seen[0];
        });
    }

    private static void pause() {
        // Right soft pauses only during play, so the wait for state 2 comes first; the pause menu
        // is screen 7 of state 4.
        waitFor("play", () -> GameCanvas.state == 2);
        press(RIGHT_SOFT);
        waitForScreen(4, 7);
    }

    private static void saveAndQuit() {
        pause();
        // Row 3 of the pause menu asks a type 3 question, and left soft there saves and goes back
        // to the main menu.
        choose(3);
        answer(3, LEFT_SOFT);
        waitForScreen(1, 0);
    }

    /** Walks up into the crowd, striking, until the upgrade popup opens; no drops to pick up. */
    private static void beatLevel() {
        // Negative luck leaves nothing to pick up on the way. UP stays held through the whole loop
        // because only keyPressed is sent, until the keyReleased after it.
        PlayScreen.luck = -20;
        Mid.canvas.keyPressed(UP);
        waitFor("the level to be beaten", () -> {
            // Fire is pressed once per check, and the 60 ms sleep spaces the strikes apart instead
            // of one every 2 ms poll, until the upgrade popup (input mode 2) opens.
            press(FIRE);
            try {
                Thread.sleep(60);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return PlayScreen.inputMode == 2;
        });
        Mid.canvas.keyReleased(UP);
    }

    /** Coins (kind 0) or drinks (kind 1) held. */
    private static int count(int kind) {
        // Items are [kind, amount] pairs, and pairs of the same kind add up: {0, 1} and {0, 2}
        // give 3 coins.
        int count = 0;
        for(int i = 0; i < PlayScreen.items.size(); ++i) {
            int[] pair = (int[])PlayScreen.items.elementAt(i);
            count += pair[0] == kind ? pair[1] : 0;
        }
        return count;
    }

    /**
     * Builds a PlayScreen outside the menu flow: it loads the bighead sprites, sets saveVersion to
     * -1, resets the static game state and starts the given level with the given attack, defense
     * and max hp.
     */
    private static PlayScreen level(int level, int attack, int defense, int maxHp) {
        PlayScreen.bigheadSprites = GameCanvas.loadSprite("bigheads.aej");
        GameCanvas.saveVersion = -1;
        PlayScreen screen = new PlayScreen(Mid.instance, Mid.canvas);
        screen.init();
        PlayScreen.resetStatics();
        PlayScreen.maxHp = maxHp;
        screen.startLevel(level, attack, defense, true);
        return screen;
    }

    @Test
    public void newGameClosesShowsIntroLoadsAndPlays() {
        GameCanvas.writeSaveData(false);
        choose(0);
        // With no save, row 0 first shows the closing transition (state 3), then the intro dialog
        // of type 1.
        waitFor("the closing transition", () -> GameCanvas.state == 3);
        answer(1, FIRE);
        waitForPlay();
        // A new game starts at level index 0 with 21 hp and 3 tries.
        assertEquals(0, PlayScreen.level);
        assertEquals(21, PlayScreen.hp);
        assertEquals(3, PlayScreen.remainingTries);
        assertNotNull(Mid.canvas.activeScreen);
        saveAndQuit();
    }

    @Test
    public void strikesScoreDropsArePickedUpAndF1Drinks() throws Exception {
        newGame();
        // Gives one drink ({1, 1}) at 3 hp; left soft drinks it, raising hp by 5 to 8.
        PlayScreen.items.addElement(new int[]{1, 1});
        PlayScreen.hp = 3;
        press(LEFT_SOFT);
        waitFor("the drink", () -> PlayScreen.hp == 8);
        // High luck makes strikes drop items. '5' strikes while UP is held, and it repeats until
        // at least one coin or drink has been picked up.
        PlayScreen.luck = 80;
        Mid.canvas.keyPressed(UP);
        waitFor("up held", () -> Mid.canvas.activeScreen.upHeld);
        waitFor("a pickup", () -> {
            press('5');
            return count(0) + count(1) > 0;
        });
        Mid.canvas.keyReleased(UP);
        waitFor("up released", () -> !Mid.canvas.activeScreen.upHeld);
        assertTrue(PlayScreen.score > 0);
        Thread.sleep(200);
        endGame();
    }

    /** Game over from play or from the upgrade popup, then back to the main menu. */
    private static void endGame() {
        // From the upgrade popup, right soft and the next intro dialog bring the game back into
        // play before the last try is taken away.
        if(PlayScreen.inputMode == 2) {
            press(RIGHT_SOFT);
            answer(1, FIRE);
            waitForPlay();
        }
        // One try left and 0 hp make the game lose the last try and open the game-over popup
        // (input mode 1); fire then goes back to the main menu.
        PlayScreen.remainingTries = 1;
        PlayScreen.hp = 0;
        waitFor("game over", () -> PlayScreen.inputMode == 1);
        press(FIRE);
        waitForScreen(1, 0);
    }

    @Test
    public void beatenLevelGivesStarsSellsUpgradesAndGoesOn() {
        newGame();
        beatLevel();
        // Beating level 0 adds exactly one RankEntry, with id 0.
        assertEquals(1, PlayScreen.ranks.size());
        assertEquals(0, ((RankEntry)PlayScreen.ranks.elementAt(0)).id);
        // Gives one coin, then moves the slot down three times and buys with fire, which raises
        // max hp from 21 to 26 and spends the coin.
        PlayScreen.items.addElement(new int[]{0, 1});
        press(DOWN, DOWN, DOWN, FIRE);
        waitFor("max hp bought", () -> PlayScreen.maxHp == 26);
        assertEquals(0, count(0));
        press(RIGHT_SOFT);
        answer(1, FIRE);
        waitForPlay();
        // The next level starts at the new max hp.
        assertEquals(1, PlayScreen.level);
        assertEquals(26, PlayScreen.hp);
        saveAndQuit();
    }

    @Test
    public void losingCostsATryAndTheLastEndsTheGame() throws Exception {
        newGame();
        // Hp 0 in play costs a try: the intro dialog opens again and level 0 restarts at 21 hp
        // with 2 tries left.
        PlayScreen.hp = 0;
        answer(1, FIRE);
        waitForPlay();
        assertEquals(2, PlayScreen.remainingTries);
        assertEquals(0, PlayScreen.level);
        assertEquals(21, PlayScreen.hp);
        PlayScreen.score = 777;
        endGame();
        // Game over adds the score at the end of the high scores, and the first byte of the "sg"
        // record is -1.
        assertEquals(Integer.valueOf(777), Mid.highScores.lastElement());
        DataInputStream save = Mid.openRecord("sg");
        assertEquals(-1, save.readByte());
    }

    @Test
    public void pauseMenuResumesAndHidingPauses() {
        newGame();
        pause();
        // Row 0 of the pause menu resumes play, and so does right soft.
        choose(0);
        waitFor("play", () -> GameCanvas.state == 2);
        pause();
        press(RIGHT_SOFT);
        waitFor("play", () -> GameCanvas.state == 2);
        // hideNotify must pause at once, as state 4 is checked without waiting. After showNotify
        // the game stays paused, so right soft resumes it before saveAndQuit pauses again.
        Mid.canvas.hideNotify();
        assertEquals(4, GameCanvas.state);
        Mid.canvas.showNotify();
        press(RIGHT_SOFT);
        saveAndQuit();
    }

    @Test
    public void saveAndQuitThenContinueRestoresTheGame() {
        newGame();
        pause();
        choose(3);
        // Right soft cancels the save question and goes back to the pause menu, where the static
        // state is set to known values before the real save.
        answer(3, RIGHT_SOFT);
        waitForScreen(4, 7);
        PlayScreen.level = 3;
        PlayScreen.nextLevel = 3;
        PlayScreen.score = 1234;
        PlayScreen.attack = 9;
        PlayScreen.items.addElement(new int[]{0, 2});
        PlayScreen.upgrades.addElement(new int[]{4, 1});
        PlayScreen.ranks.addElement(new RankEntry(2, 3));
        choose(3);
        answer(3, LEFT_SOFT);
        waitForScreen(1, 0);
        // With a save, row 0 opens screen 1 of state 1: fire on its first row continues the saved
        // game.
        choose(0);
        waitForScreen(1, 1);
        press(FIRE);
        answer(1, FIRE);
        waitForPlay();
        assertEquals(3, PlayScreen.level);
        assertEquals(1234, PlayScreen.score);
        assertEquals(9, PlayScreen.attack);
        assertEquals(2, count(0));
        assertArrayEquals(new int[]{4, 1}, (int[])PlayScreen.upgrades.elementAt(0));
        assertEquals(3, ((RankEntry)PlayScreen.ranks.elementAt(0)).value);
        saveAndQuit();
        choose(0);
        waitForScreen(1, 1);
        // DOWN then fire picks the second row, which starts over, so level and score go back to 0.
        press(DOWN, FIRE);
        answer(1, FIRE);
        waitForPlay();
        assertEquals(0, PlayScreen.level);
        assertEquals(0, PlayScreen.score);
        saveAndQuit();
    }

    @Test
    public void chiringuitoPlaysOnListedLevelsOnly() {
        // The level tune needs sound on. While in play, level 5 switches to the chiringuito tune
        // and level 6 to silence.
        Mid.soundEnabled = true;
        newGame();
        PlayScreen.level = 5;
        waitFor("the chiringuito tune", () -> SoundPlayer.currentId() == GameCanvas.chiringuitoMidiId);
        PlayScreen.level = 6;
        waitFor("silence", () -> SoundPlayer.currentId() == -1);
        saveAndQuit();
    }

    @Test
    public void lastLevelBeatenShowsFinishedAndRecordsScore() {
        newGame();
        pause();
        // Sets the level to 27 while paused, then resumes, so the level beaten next is the last
        // one.
        PlayScreen.level = 27;
        press(RIGHT_SOFT);
        beatLevel();
        // Right soft on the upgrade popup opens the end popup (input mode 3) instead of a next
        // level.
        press(RIGHT_SOFT);
        waitFor("the end popup", () -> PlayScreen.inputMode == 3);
        assertTrue(PlayScreen.finished);
        int score = PlayScreen.score;
        press(FIRE);
        waitForScreen(1, 0);
        assertEquals(Integer.valueOf(score), Mid.highScores.lastElement());
    }

    @Test
    public void contactHurtsAtMostOncePer800ms() {
        // Level 9 with 0 attack, 7 defense and 50 max hp. With UP held, each contact costs 3 hp,
        // from 50 to 47 to 44, and comes at least 800 ms of game time after the start or after the
        // last hit.
        PlayScreen screen = level(9, 0, 7, 50);
        screen.upHeld = true;
        long start = GameCanvas.gameTime;
        long[] hit = new long[1];
        waitFor("contact", () -> {
            // hit keeps the game time of the last update before hp dropped, so the second gap is
            // measured from the first contact.
            hit[0] = GameCanvas.gameTime;
            screen.update();
            return PlayScreen.hp < 50;
        });
        assertTrue(GameCanvas.gameTime - start >= 800);
        assertEquals(47, PlayScreen.hp);
        waitFor("the next contact", () -> {
            screen.update();
            return PlayScreen.hp < 47;
        });
        assertTrue(GameCanvas.gameTime - hit[0] >= 800);
        assertEquals(44, PlayScreen.hp);
    }

    /**
     * 100 attack beats level 0 quickly. Hp is forced to the given value before every update, so
     * the stars are judged on that hp against maxHp.
     */
    private int starsWith(int hp, int maxHp) {
        PlayScreen screen = level(0, 100, 0, maxHp);
        screen.upHeld = true;
        waitFor("the level to be beaten", () -> {
            PlayScreen.hp = hp;
            screen.update();
            screen.handleKey('5');
            return PlayScreen.inputMode == 2;
        });
        return ((RankEntry)PlayScreen.ranks.lastElement()).value;
    }

    @Test
    public void starsFollowTheHpLeft() {
        // With max 30: 20 gives 3 stars, 19 and 10 give 2, and 9 gives 1, so 3 stars need two
        // thirds of max hp and 2 stars need one third.
        assertEquals(3, starsWith(20, 30));
        assertEquals(2, starsWith(19, 30));
        assertEquals(2, starsWith(10, 30));
        assertEquals(1, starsWith(9, 30));
    }

    @Test
    public void upgradesCostACoinAndNeedOne() {
        PlayScreen screen = level(0, 6, 0, 21);
        PlayScreen.inputMode = 2;
        PlayScreen.selectedSlot = 0;
        // With no coins, key 0 in slot 0 changes neither attack nor the upgrades.
        screen.handlePopupKey((char)0);
        assertEquals(6, PlayScreen.attack);
        assertEquals(0, PlayScreen.upgrades.size());
        PlayScreen.items.addElement(new int[]{0, 1});
        // After one coin is added, key code 6 and two '5' presses buy the defense upgrade, which
        // raises defense to 3, spends the coin and records {1, 1}.
        screen.handlePopupKey((char)6);
        screen.handlePopupKey('5');
        screen.handlePopupKey('5');
        assertEquals(3, PlayScreen.defense);
        assertEquals(0, count(0));
        assertArrayEquals(new int[]{1, 1}, (int[])PlayScreen.upgrades.elementAt(0));
    }

    @Test
    public void lastTryLostShowsGameOverWithoutRestart() {
        // Losing with one try left leaves 0 tries, opens the game-over popup and sets state 1 at
        // once, with no restart dialog.
        PlayScreen screen = level(0, 6, 0, 21);
        PlayScreen.remainingTries = 1;
        PlayScreen.hp = 0;
        screen.update();
        assertEquals(1, PlayScreen.inputMode);
        assertEquals(0, PlayScreen.remainingTries);
        assertEquals(1, GameCanvas.state);
    }
}
