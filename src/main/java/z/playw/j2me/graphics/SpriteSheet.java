package z.playw.j2me.graphics;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from one sheet image. The .aej layout: a frame count byte n, n frames of four
 * big-endian shorts x, y, w, h, then the sheet as a PNG.
 */
public final class SpriteSheet {
    private Image image;
    /**
     * x, y, w, h of each frame.
     */
    private short[] frames;
    private boolean mirrored;

    public SpriteSheet(byte[] data, int offset, boolean mirrored) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
        int count = in.readUnsignedByte();
        frames = new short[count * 4];

        for(int i = 0; i < frames.length; ++i) {
            frames[i] = in.readShort();
        }

        int start = offset + 1 + frames.length * 2;
        image = Image.createImage(data, start, data.length - start);
        this.mirrored = mirrored;
    }

    public int frameWidth(int frame) {
        return frames[frame * 4 + 2];
    }

    public int frameHeight(int frame) {
        return frames[frame * 4 + 3];
    }

    public void drawFrame(Graphics g, int frame, int x, int y, byte transform) {
        drawFrameAnchored(g, frame, x, y, transform, 20);
    }

    // transform is a Sprite transform; a mirrored sheet adds the mirror (bit 2) to it.
    public void drawFrameAnchored(Graphics g, int frame, int x, int y, byte transform, int anchor) {
        int pos = frame * 4;
        g.drawRegion(image, frames[pos], frames[pos + 1], frames[pos + 2], frames[pos + 3], mirrored ? transform ^ 2 : transform, x, y, anchor);
    }
}
