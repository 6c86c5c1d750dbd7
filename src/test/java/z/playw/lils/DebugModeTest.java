/*
 * Boots with a properties file that turns debug mode on, types one five-key code that turns the
 * green bar on, then types another code twice, which turns the red bar on and off without touching
 * the green bar.
 */
package z.playw.lils;

import org.junit.Test;

import static org.junit.Assert.*;
import static z.playw.lils.Phone.*;

public class DebugModeTest {
    @Test
    public void codesToggleRedAndGreenBars() {
        boot("--propertiesjad", "target/test-classes/debug.jad");
        assertTrue(Mid.debugMode);
        press('0', '1', '9', '0', '8');
        waitFor("the green bar", () -> GameCanvas.greenBarOn);
        assertFalse(GameCanvas.redBarOn);
        press('0', '1', '9', '8', '0');
        waitFor("the red bar", () -> GameCanvas.redBarOn);
        press('0', '1', '9', '8', '0');
        waitFor("the red bar to go", () -> !GameCanvas.redBarOn);
        assertTrue(GameCanvas.greenBarOn);
    }
}
