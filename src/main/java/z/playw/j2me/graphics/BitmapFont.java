package z.playw.j2me.graphics;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Proportional font drawn from a strip of glyphs. BitMap.bin layout: a short glyph count n, a
 * byte glyph height, n chars, n bytes of widths, then the strip as a PNG with the glyphs side by
 * side in that order.
 */
public final class BitmapFont {
    public int height;
    private char[] chars;
    private byte[] widths;
    /**
     * x of each glyph in the strip.
     */
    private int[] offsets;
    private Image strip;

    // Returns null when the data cannot be read.
    public static BitmapFont fromBytes(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            BitmapFont font = new BitmapFont();
            int count = in.readShort();
            font.height = in.readByte();
            font.chars = new char[count];
            font.widths = new byte[count];
            font.offsets = new int[count];

            for(int i = 0; i < count; ++i) {
                font.chars[i] = in.readChar();
            }

            in.readFully(font.widths);

            for(int i = 1; i < count; ++i) {
                font.offsets[i] = font.offsets[i - 1] + font.widths[i - 1];
            }

            int start = 3 + count * 3;
            font.strip = Image.createImage(data, start, data.length - start);
            return font;
        } catch (Exception e) {
            return null;
        }
    }

    // -1 for a char the font lacks.
    private int glyphIndex(char c) {
        for(int i = 0; i < chars.length; ++i) {
            if(chars[i] == c) {
                return i;
            }
        }

        return -1;
    }

    // Unknown chars count 0.
    public int charsWidth(char[] text) {
        int width = 0;

        for(int i = 0; i < text.length; ++i) {
            int glyph = glyphIndex(text[i]);
            if(glyph != -1) {
                width += widths[glyph];
            }
        }

        return width;
    }

    /**
     * '\n' breaks a line. LEFT, HCENTER and RIGHT place each line; TOP, VCENTER and BOTTOM place
     * the whole block.
     */
    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        int lineCount = 1;

        for(int i = 0; i < text.length(); ++i) {
            if(text.charAt(i) == '\n') {
                ++lineCount;
            }
        }

        if((anchor & Graphics.BOTTOM) != 0) {
            y -= lineCount * height;
        } else if((anchor & Graphics.VCENTER) != 0) {
            y -= lineCount * height >> 1;
        }

        int start = 0;

        while(start <= text.length()) {
            int end = text.indexOf('\n', start);
            if(end == -1) {
                end = text.length();
            }

            char[] line = text.substring(start, end).toCharArray();
            int lineX = x;
            if((anchor & Graphics.RIGHT) != 0) {
                lineX -= charsWidth(line);
            } else if((anchor & Graphics.HCENTER) != 0) {
                lineX -= charsWidth(line) >> 1;
            }

            for(int i = 0; i < line.length; ++i) {
                int glyph = glyphIndex(line[i]);
                if(glyph != -1) {
                    g.drawRegion(strip, offsets[glyph], 0, widths[glyph], height, 0, lineX, y, 20);
                    lineX += widths[glyph];
                }
            }

            y += height;
            start = end + 1;
        }

    }

    // Puts the anchor point at the box's matching edge or centre.
    public void drawStringInBox(Graphics g, String text, int x, int y, int w, int h, int anchor) {
        if((anchor & Graphics.RIGHT) != 0) {
            x += w;
        } else if((anchor & Graphics.HCENTER) != 0) {
            x += w >> 1;
        }

        if((anchor & Graphics.BOTTOM) != 0) {
            y += h;
        } else if((anchor & Graphics.VCENTER) != 0) {
            y += h >> 1;
        }

        drawString(g, text, x, y, anchor);
    }
}
