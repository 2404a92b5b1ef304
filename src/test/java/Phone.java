import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** FighterMidlet started in MicroEmulator's Headless, and the keys and screen of the canvas it shows. */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

    final FighterMidlet midlet;
    final GameCanvas game;
    /** The regions that the last screen() drew: {x, y, w, h of the sheet, transform, x, y on screen} each. */
    final Vector regions = new Vector();

    Phone() throws Exception {
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "FighterMidlet"});
        GameCanvas shown = null;
        for (int i = 0; i < 250 && (shown == null || shown.state == GameCanvas.LOAD); i++) {
            Thread.sleep(20);
            Object current = MIDletBridge.getCurrentMIDlet() == old ? null
                : Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            shown = current instanceof GameCanvas ? (GameCanvas) current : null;
        }
        midlet = (FighterMidlet) MIDletBridge.getCurrentMIDlet();
        game = shown;
    }

    /** Answers the sound prompt. */
    Phone title(boolean sound) {
        return sound ? keys(FIRE) : keys(DOWN, FIRE);
    }

    Phone keys(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            game.keyPressed(codes[i]);
            game.keyReleased(codes[i]);
        }
        return this;
    }

    /** Ends the game loop, so that the test ticks the game itself. */
    Phone stop() throws InterruptedException {
        Thread loop = game.thread;
        game.stopThread();
        loop.join();
        return this;
    }

    Phone ticks(int n) {
        for (int i = 0; i < n; i++) {
            game.tick();
        }
        return this;
    }

    /** From the title to a practice fight of two fighters, the opponent doing behaviour b. */
    Phone practice(int player, int opponent, int b) throws InterruptedException {
        stop().keys(FIRE, DOWN, DOWN, FIRE);
        for (int i = 0; i < player; i++) {
            keys(RIGHT);
        }
        keys(FIRE);
        for (int i = player; i != opponent; i = (i + 1) % 3) {
            keys(RIGHT);
        }
        keys(FIRE);
        for (int i = 0; i < b; i++) {
            keys(RIGHT);
        }
        return keys(FIRE);
    }

    /** Walks the player towards the opponent until a punch would reach it. */
    Phone walkIn() {
        game.keyPressed(GameCanvas.KEY_NUM5);
        while (!game.reach(0, 1)) {
            game.tick();
        }
        game.keyReleased(GameCanvas.KEY_NUM5);
        return this;
    }

    /** The text that the canvas draws now, a line a string. */
    String screen() {
        final StringBuffer text = new StringBuffer();
        regions.removeAllElements();
        game.paint(new Graphics() {
            public void setColor(int rgb) {
            }

            public void fillRect(int x, int y, int w, int h) {
            }

            public void drawRect(int x, int y, int w, int h) {
            }

            public void drawImage(Image image, int x, int y, int anchor) {
            }

            public void drawRegion(Image image, int sx, int sy, int w, int h, int transform, int x, int y, int a) {
                regions.addElement(new int[] {sx, sy, w, h, transform, x, y});
            }

            public void drawString(String s, int x, int y, int anchor) {
                text.append(s).append('\n');
            }
        });
        return text.toString();
    }
}
