/*
 * Drives the exit path from the main menu through two dialogs, then checks that a URL is reported
 * and the game loop stops.
 */
package z.playw.lils;

import org.junit.Test;

import static z.playw.lils.Phone.*;

public class ExitTest {
    @Test
    public void okOnExitQuestionShowsGoodbyeWhoseRightKeyOpensUrlAndEnds() {
        boot();
        toMainMenu();
        press(RIGHT_SOFT);
        answer(3, LEFT_SOFT);
        answer(5, RIGHT_SOFT);
        waitFor("the URL", () -> messages.toString().contains("http://"));
        waitFor("the game loop to end", () -> !GameCanvas.running);
    }
}
