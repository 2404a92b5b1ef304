/*
 * Checks that starting FighterMidlet under the headless emulator brings up its game canvas with a
 * live loop, first the sound prompt and then the title menu. It also checks that pause and resume
 * keep the same canvas and loop thread, and that exit asks first before ending both the loop and
 * the midlet. Each test builds a fresh Phone, which waits until the canvas has left its loading
 * state. The test then drives the canvas with key presses and reads back the strings it draws, one
 * line per string.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class LaunchTest {

    @Test
    public void launchShowsTheSoundPromptThenTheTitleMenu() throws Exception {
        Phone phone = new Phone();
        // The headless device gives the canvas a height of 220.
        assertEquals(220, phone.game.getHeight());
        int timer = phone.game.timer;
        Thread.sleep(500);
        // The timer rises during the sleep with no tick from the test, so the loop thread is
        // already advancing the game on its own.
        assertTrue(phone.game.timer > timer);
        String[] items = FighterMidlet.startMenuItems;
        assertEquals(FighterMidlet.infoTexts[14] + "\n" + items[6] + "\n" + items[7] + "\n"
            + FighterMidlet.infoTexts[12] + "\n" + FighterMidlet.infoTexts[13] + "\n", phone.screen());
        // Answering no to sound is DOWN then FIRE, which replaces the prompt lines with items[0]
        // to items[5] above the same two footer lines.
        phone.title(false);
        assertEquals(items[0] + "\n" + items[1] + "\n" + items[2] + "\n" + items[3] + "\n" + items[4] + "\n"
            + items[5] + "\n" + FighterMidlet.infoTexts[12] + "\n" + FighterMidlet.infoTexts[13] + "\n", phone.screen());
    }

    @Test
    public void pauseAndResumeKeepTheCanvasAndItsOneLoop() throws Exception {
        Phone phone = new Phone();
        Thread loop = phone.game.thread;
        phone.midlet.pauseApp();
        phone.midlet.startApp();
        assertSame(phone.game, Display.getDisplay(phone.midlet).getCurrent());
        // Resuming must reuse the loop thread that was already running rather than start a second
        // one.
        assertSame(loop, phone.game.thread);
        assertTrue(loop.isAlive());
    }

    @Test
    public void exitAsksThenEndsTheLoopAndTheMidlet() throws Exception {
        Phone phone = new Phone().title(false);
        Thread loop = phone.game.thread;
        // Four DOWNs move the cursor to the fifth title item, items[4]; FIRE opens a question
        // headed by it with items[6] beneath.
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertTrue(phone.screen().startsWith(FighterMidlet.startMenuItems[4] + "\n" + FighterMidlet.startMenuItems[6]));
        // The second answer cancels: the canvas is back on the title and the emulator still
        // reports this midlet as current.
        phone.keys(Phone.DOWN, Phone.FIRE);
        assertEquals(GameCanvas.TITLE, phone.game.state);
        assertSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
        // Going back down to the same item and confirming with the first answer clears the thread
        // field and ends the loop within a second.
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertNull(phone.game.thread);
        loop.join(1000);
        assertFalse(loop.isAlive());
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
