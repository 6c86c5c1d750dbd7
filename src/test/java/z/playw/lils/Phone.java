package z.playw.lils;

import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

import static org.junit.Assert.fail;

/**
 * Boots Mid in MicroEmulator's headless mode, once per test JVM (surefire forks one per test
 * class), and presses keys through the canvas.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /** Texts the emulator reported, such as the URLs of platformRequest. */
    static final Vector<String> messages = new Vector<>();
    /** Logo phases seen while booting, in order, without repeats. */
    static final Vector<Integer> phases = new Vector<>();
    /** Loading bar values seen under the TitleScreen, as progress * 100 / progressMax. */
    static final Vector<Integer> titleBar = new Vector<>();

    static void boot(String... extra) {
        Message.addListener((level, title, text, throwable) -> messages.add(text));
        String[] args = {"--resizableDevice", "240", "320", "--rms", "memory", "--appclassloader", "system", "z.playw.lils.Mid"};
        String[] all = new String[args.length + extra.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(extra, 0, all, args.length, extra.length);
        Thread emulator = new Thread(() -> Headless.main(all));
        emulator.setDaemon(true);
        emulator.start();
        waitFor("the splash screen", () -> {
            if(Mid.canvas == null || GameCanvas.state != 0) {
                return GameCanvas.state == 1 && GameCanvas.screenId == -1;
            }
            if(phases.isEmpty() || phases.lastElement() != GameCanvas.animPhase) {
                phases.add(GameCanvas.animPhase);
            }
            if(Mid.canvas.introScreen != null && GameCanvas.progressMax > 0) {
                titleBar.add(GameCanvas.progress * 100 / GameCanvas.progressMax);
            }
            return false;
        });
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while(!condition.getAsBoolean()) {
            if(System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void press(int... keyCodes) {
        for(int keyCode : keyCodes) {
            Mid.canvas.keyPressed(keyCode);
            Mid.canvas.keyReleased(keyCode);
        }
    }

    /** Waits until a dialog of the type is open, answers it with the key and waits until it closes. */
    static void answer(int type, int keyCode) {
        waitFor("a dialog of type " + type, () -> Mid.canvas.dialog != null && Mid.canvas.dialog.type == type);
        Dialog open = Mid.canvas.dialog;
        press(keyCode);
        waitFor("the dialog to close", () -> Mid.canvas.dialog != open);
    }

    /** Selects the row of the menu shown: the marker goes to the top, then down. */
    static void choose(int row) {
        press(UP, UP, UP, UP, UP, UP);
        for(int i = 0; i < row; ++i) {
            press(DOWN);
        }
        press(FIRE);
    }

    static void waitForScreen(int state, int screen) {
        waitFor("state " + state + " screen " + screen, () -> GameCanvas.state == state && GameCanvas.screenId == screen && Mid.canvas.dialog == null);
    }

    /** Opens the main menu from the splash screen. */
    static void toMainMenu() {
        press(FIRE);
        waitFor("the main menu", () -> GameCanvas.state == 1 && GameCanvas.screenId == 0);
    }
}
