package z.playw.lils;

import javax.microedition.lcdui.Graphics;

/**
 * Covers the screen while the menu loads: black with a progress bar of plain rectangles, since the
 * font may not be loaded yet. Removes itself once state has left 0.
 */
public class TitleScreen {
    private GameCanvas canvas;

    private TitleScreen(GameCanvas canvas) {
        this.canvas = canvas;
    }

    static void show(GameCanvas canvas) {
        canvas.introScreen = new TitleScreen(canvas);
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(-16777216);
        g.fillRect(0, 0, 240, 320);
        if(GameCanvas.state != 0) {
            canvas.introScreen = null;
            return;
        }
        if(GameCanvas.progressMax > 0) {
            g.setColor(-1105797);
            g.drawRect(20, 290, 199, 11);
            g.fillRect(22, 292, 196 * Math.min(GameCanvas.progress, GameCanvas.progressMax) / GameCanvas.progressMax, 8);
        }
    }
}
