package z.playw.lils;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import z.playw.j2me.graphics.BitmapFont;

/**
 * Modal dialog. show runs a nested game loop, so ticks go on, until paint takes the answer from the
 * waiting key presses. type: 1 level intro, 3 question, 4 text with title, 5 the goodbye image.
 */
public class Dialog {
    public int type;
    private int question;
    private int leftAnswer;
    private int answer;
    private char[] text;
    private char[] title;
    private BitmapFont font;
    /**
     * The text's lines once word-wrapped, made on the first paint.
     */
    private Vector lines = null;

    private Dialog(int question, int leftAnswer, char[] text, char[] title, BitmapFont font, int type) {
        this.question = question;
        this.leftAnswer = leftAnswer;
        this.text = text;
        this.title = title;
        this.font = font;
        this.type = type;
    }

    /**
     * FIRE, '5' or the left soft key answer leftAnswer. The right soft key answers 1 - leftAnswer
     * for a question and closes any other dialog with leftAnswer.
     */
    public static int show(int question, int leftAnswer, char[] text, char[] title, BitmapFont font, GameCanvas canvas, int type) {
        Dialog dialog = new Dialog(question, leftAnswer, text, title, font, type);
        canvas.dialog = dialog;
        GameCanvas.inputEnabled = true;
        canvas.runGameLoop();
        GameCanvas.running = true;
        canvas.dialog = null;
        GameCanvas.inputEnabled = false;
        return dialog.answer;
    }

    public void paint(Graphics g) {
        if(type == 5) {
            g.setClip(0, 0, 240, 320);
            g.setColor(-16777216);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(GameCanvas.lastImage, 120, 160, 3);
        } else {
            GameCanvas.paintMenuBackground(g);
            paintBox(g);
        }

        GameCanvas.paintSoftKeys(g, question != 0 ? 3 : 1);
        readKeys();
    }

    // A white box centred on the screen with the title, if any, above the wrapped text.
    private void paintBox(Graphics g) {
        if(lines == null) {
            lines = wrap(200);
        }

        int height = lines.size() * font.height + 16;
        if(title != null) {
            height += font.height + 8;
        }

        int y = 160 - (height >> 1);
        g.setColor(-1105797);
        g.fillRoundRect(12, y - 2, 216, height + 4, 10, 10);
        g.setColor(-1);
        g.fillRoundRect(14, y, 212, height, 10, 10);
        y += 8;
        if(title != null) {
            font.drawString(g, new String(title), 120, y, 17);
            y += font.height;
            g.setColor(-1105797);
            g.drawLine(24, y + 3, 216, y + 3);
            y += 8;
        }

        for(int i = 0; i < lines.size(); ++i) {
            font.drawString(g, (String)lines.elementAt(i), 120, y, 17);
            y += font.height;
        }

    }

    // Breaks the text at spaces so no line is wider than width; '\n' always breaks.
    private Vector wrap(int width) {
        Vector result = new Vector();
        String all = new String(text);
        int start = 0;

        while(start <= all.length()) {
            int end = all.indexOf('\n', start);
            if(end == -1) {
                end = all.length();
            }

            String line = "";
            String paragraph = all.substring(start, end);
            int wordStart = 0;

            while(wordStart <= paragraph.length()) {
                int wordEnd = paragraph.indexOf(' ', wordStart);
                if(wordEnd == -1) {
                    wordEnd = paragraph.length();
                }

                String word = paragraph.substring(wordStart, wordEnd);
                String joined = line.length() == 0 ? word : line + " " + word;
                if(line.length() > 0 && font.charsWidth(joined.toCharArray()) > width) {
                    result.addElement(line);
                    line = word;
                } else {
                    line = joined;
                }

                wordStart = wordEnd + 1;
            }

            result.addElement(line);
            start = end + 1;
        }

        return result;
    }

    // Answering ends the nested loop that show runs.
    private void readKeys() {
        while(GameCanvas.keyInput.hasEvents) {
            char key = GameCanvas.keyInput.nextKey();
            if(GameCanvas.keyInput.eventType != 0) {
                continue;
            }
            if(key == 0 || key == '5' || key == 2) {
                answer = leftAnswer;
            } else if(key == 1) {
                answer = question != 0 ? 1 - leftAnswer : leftAnswer;
            } else {
                continue;
            }
            GameCanvas.keyInput.reset();
            GameCanvas.running = false;
            return;
        }

    }
}
