/*
 * Loads resources from the jar root by putting '/' before the name: images through
 * Image.createImage, raw bytes through the shared instance's class resource stream. Any exception,
 * a missing resource included, comes back as null.
 */
package z.playw.j2me.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the MIDlet's resources from the jar root. Failures come back as null, so callers need no
 * try.
 */
public final class ResourceLoader {
    private static ResourceLoader instance = null;

    public static ResourceLoader getInstance() {
        if(instance == null) {
            instance = new ResourceLoader();
        }

        return instance;
    }

    public static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name);
        } catch (Exception e) {
            return null;
        }
    }

    public byte[] loadBytes(String name) {
        try {
            InputStream in = getClass().getResourceAsStream("/" + name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];

            int read;
            // Copies in 1024-byte chunks until read returns -1, so a resource of any length fits;
            // a missing resource leaves in null and the thrown exception returns null.
            while((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }

            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }
}
