/*
 * Checks the boot sequence and the main menu from one boot per class. Before each test the main
 * menu is opened if the splash screen is showing, and the tests that navigate return to it. The
 * logo phases and loading bar values were recorded during boot, so those tests only read them.
 */
package z.playw.lils;

import java.util.Collections;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import z.playw.j2me.util.SoundPlayer;

import static org.junit.Assert.*;
import static z.playw.lils.Phone.*;

public class MenuTest {
    @BeforeClass
    public static void start() {
        boot();
    }

    @Before
    public void mainMenu() {
        // screenId -1 is the splash screen, where boot leaves the game.
        if(GameCanvas.screenId == -1) {
            toMainMenu();
        }
    }

    @Test
    public void logoFadesInPulsesAndFadesOut() {
        // Phases are recorded without repeats, so each of 0 to 7 must appear, in order, and none
        // may be skipped.
        assertEquals("[0, 1, 2, 3, 4, 5, 6, 7]", phases.toString());
    }

    @Test
    public void loadingBarGrowsThenGivesWayToSplash() {
        // The bar must have shown at least two different values; the failure message lists them.
        assertTrue(titleBar.toString(), Collections.max(titleBar) > Collections.min(titleBar));
        waitFor("the title screen to go", () -> Mid.canvas.introScreen == null);
    }

    @Test
    public void splashOpensMainMenuOnSelectKeyOrAfter15Seconds() {
        // On the splash screen left soft opens the menu. Later, with 14 s of game time added, '1'
        // must not open it, and one more second, 15 s in all, opens it with no key.
        Mid.canvas.setScreen((byte)-1, (byte)1);
        press(LEFT_SOFT);
        waitForScreen(1, 0);
        Mid.canvas.setScreen((byte)-1, (byte)1);
        GameCanvas.gameTime += 14000;
        press('1');
        assertEquals(-1, GameCanvas.screenId);
        GameCanvas.gameTime += 1000;
        waitForScreen(1, 0);
    }

    @Test
    public void arrowsMoveTheMarker() {
        // '8' and '2' move the marker as well. The sequence must end on row 1, since fire then
        // opens screen 4, the screen that row 1 opens.
        press(UP, UP, DOWN, '8', '2', DOWN, UP);
        press(FIRE);
        waitForScreen(1, 4);
        press(RIGHT_SOFT);
        waitForScreen(1, 0);
    }

    @Test
    public void soundOnStartsMenuTuneAndSoundOffStopsIt() {
        // Row 1 opens the sound screen: its second row turns sound off and stops the tune, and its
        // first row turns sound on and starts the menu tune.
        choose(1);
        waitForScreen(1, 4);
        press(DOWN, FIRE);
        waitForScreen(1, 0);
        assertFalse(Mid.soundEnabled);
        assertEquals(-1, SoundPlayer.currentId());
        choose(1);
        waitForScreen(1, 4);
        press(FIRE);
        waitForScreen(1, 0);
        assertTrue(Mid.soundEnabled);
        assertEquals(GameCanvas.menuMidiId, SoundPlayer.currentId());
    }

    @Test
    public void moreGamesReportsUrlAndStaysOnMainMenu() {
        // Cleared first so only this test's URL counts; the menu stays on state 1, screen 0.
        messages.clear();
        choose(2);
        waitFor("the URL", () -> messages.toString().contains("http://"));
        assertEquals(0, GameCanvas.screenId);
        assertEquals(1, GameCanvas.state);
    }

    @Test
    public void highScoresWithNoGameSaysNoScoresYet() {
        choose(3);
        waitForScreen(5, 10);
        // No game has ended in this JVM, so the list is empty.
        assertEquals(0, Mid.highScores.size());
        press(RIGHT_SOFT);
        waitForScreen(1, 0);
    }

    @Test
    public void aboutShowsTextBoxUntilAKey() {
        // Row 5 shows a type 4 dialog that any key closes; row 4, help, opens screen 5.
        choose(5);
        answer(4, FIRE);
        waitForScreen(1, 0);
    }

    @Test
    public void helpOpensHowToPlayAndControls() {
        choose(4);
        waitForScreen(1, 5);
        press(FIRE);
        answer(4, RIGHT_SOFT);
        waitForScreen(1, 5);
        press(DOWN, FIRE);
        answer(4, '5');
        waitForScreen(1, 5);
        press(RIGHT_SOFT);
        waitForScreen(1, 0);
    }

    @Test
    public void dialogTextIsWrappedInsideTheBox() {
        choose(4);
        waitForScreen(1, 5);
        press(FIRE);
        waitFor("the rules", () -> Mid.canvas.dialog != null);
        // Paints the rules dialog into an off-screen image and checks that in rows 20 to 299 the
        // columns 0 to 11 and 229 to 239 keep the background colour, so no text reaches those
        // margins.
        Image image = Image.createImage(240, 320);
        Mid.canvas.dialog.paint(image.getGraphics());
        int[] row = new int[240];
        int background = 0xf6d98e;
        for(int y = 20; y < 300; ++y) {
            image.getRGB(row, 0, 240, 0, y, 240, 1);
            // x runs from 0 to 11, then jumps from 11 to 229 and goes on to 239.
            for(int x = 0; x < 240; x = x == 11 ? 229 : x + 1) {
                // The mask drops the alpha byte that getRGB returns.
                assertEquals("pixel " + x + "," + y, background, row[x] & 0xffffff);
            }
        }
        answer(4, FIRE);
        press(RIGHT_SOFT);
        waitForScreen(1, 0);
    }

    @Test
    public void exitQuestionCancelReturnsToMainMenu() {
        // Right soft on the main menu asks the type 3 question, and right soft there cancels it
        // and leaves the game loop running.
        press(RIGHT_SOFT);
        answer(3, RIGHT_SOFT);
        waitForScreen(1, 0);
        assertTrue(GameCanvas.running);
    }

    @Test
    public void cheatCodesNeedDebugMode() {
        // Both debug codes typed without debug mode must leave both bars off on the high scores
        // screen.
        press('0', '1', '9', '8', '0', '0', '1', '9', '0', '8');
        press(UP);
        choose(3);
        waitForScreen(5, 10);
        assertFalse(GameCanvas.redBarOn || GameCanvas.greenBarOn);
        press(RIGHT_SOFT);
        waitForScreen(1, 0);
    }
}
