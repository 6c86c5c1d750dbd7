/*
 * Repeats the exit path with the emulator wrapped in a proxy whose platformRequest throws, and
 * passes only once notifyDestroyed is still called.
 */
package z.playw.lils;

import java.lang.reflect.Proxy;

import javax.microedition.io.ConnectionNotFoundException;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import static z.playw.lils.Phone.*;

/** The exit job on a phone that cannot open the goodbye URL (a JVM of its own, as it ends the app). */
public class ExitWithFailingUrlTest {
    @Test
    public void goodbyeRightKeyStillEndsTheApp() {
        boot();
        boolean[] destroyed = {false};
        MicroEmulator phone = MIDletBridge.getMicroEmulator();
        // The proxy is installed only after boot. Every call except platformRequest goes on to the
        // real emulator, notifyDestroyed included once it is recorded, so the app really ends.
        MIDletBridge.setMicroEmulator((MicroEmulator)Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(), new Class<?>[]{MicroEmulator.class}, (proxy, method, args) -> {
            if(method.getName().equals("platformRequest")) {
                throw new ConnectionNotFoundException();
            }
            if(method.getName().equals("notifyDestroyed")) {
                destroyed[0] = true;
            }
            return method.invoke(phone, args);
        }));
        toMainMenu();
        press(RIGHT_SOFT);
        answer(3, LEFT_SOFT);
        answer(5, RIGHT_SOFT);
        waitFor("the app to be destroyed", () -> destroyed[0]);
    }
}
