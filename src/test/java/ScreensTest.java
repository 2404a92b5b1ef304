/*
 * Checks the settings screen, the help menu with its four entries, the control pages and their end
 * arrows, the story, and the about screen. Each one is reached by a key walk from the title and
 * read back from the strings the canvas draws, one line per string.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScreensTest {

    @Test
    public void settingsFlipEachValueAndShowIt() throws Exception {
        Phone phone = new Phone().title(false).keys(Phone.DOWN, Phone.FIRE);
        String[] labels = FighterMidlet.settingLabels, toggles = FighterMidlet.toggleLabels;
        // The defaults read toggles[1] for the first setting, toggles[0] for the second, and
        // difficultyLabels[0] for difficulty.
        assertTrue(phone.screen().startsWith(labels[0] + " " + toggles[1] + "\n" + labels[1] + " " + toggles[0] + "\n"
            + labels[2] + " " + FighterMidlet.difficultyLabels[0] + "\n"));
        // FIRE flips the first row in place, RIGHT flips the second row, and LEFT moves difficulty
        // from index 0 to index 1.
        phone.keys(Phone.FIRE, Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.LEFT);
        assertTrue(phone.screen().startsWith(labels[0] + " " + toggles[0] + "\n" + labels[1] + " " + toggles[1] + "\n"
            + labels[2] + " " + FighterMidlet.difficultyLabels[1] + "\n"));
        // UP, UP returns to the first row and FIRE flips it back; settings[0] holds the
        // toggleLabels index, which is 1 once more.
        phone.keys(Phone.UP, Phone.UP, Phone.FIRE, Phone.BACK);
        assertEquals(GameCanvas.TITLE, phone.game.state);
        assertEquals(1, phone.game.settings[0]);
    }

    @Test
    public void helpMenuOpensEachScreenAndBackReturns() throws Exception {
        // DOWN, DOWN, FIRE opens the help menu, whose first line is mainMenuItems[0].
        Phone phone = new Phone().title(false).keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        String[] firstLines = {FighterMidlet.moveHints[0], FighterMidlet.settingLabels[0], FighterMidlet.mainMenuItems[2],
            FighterMidlet.infoTexts[16]};
        // Round i presses DOWN i times from the top, so each BACK must bring the help menu back
        // with its cursor on the first entry.
        for (int i = 0; i < 4; i++) {
            for (int k = 0; k < i; k++) {
                phone.keys(Phone.DOWN);
            }
            assertTrue(phone.keys(Phone.FIRE).screen().startsWith(firstLines[i]));
            assertTrue(phone.keys(Phone.BACK).screen().startsWith(FighterMidlet.mainMenuItems[0]));
        }
        // BACK from the help menu itself goes up to the title.
        assertEquals(GameCanvas.TITLE, phone.keys(Phone.BACK).game.state);
    }

    @Test
    public void controlsTurnPagesAndStopAtBothEnds() throws Exception {
        // After the help menu, FIRE opens the control pages, and LEFT on the first page must leave
        // it unchanged.
        Phone phone = new Phone().title(false).keys(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.LEFT);
        String page = phone.screen();
        assertTrue(page.startsWith(FighterMidlet.moveHints[0]) && page.contains("->") && !page.contains("<-"));
        // Two RIGHTs reach the page for characterNamesLong[0], which starts its hints at
        // moveHints[14].
        page = phone.keys(Phone.RIGHT, Phone.RIGHT).screen();
        assertTrue(page.startsWith(FighterMidlet.characterNamesLong[0] + "\n" + FighterMidlet.moveHints[14]));
        page = phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT).screen();
        assertTrue(page.startsWith(FighterMidlet.characterNamesLong[2] + "\n" + FighterMidlet.moveHints[28]));
        // The page for the third fighter is the last one: it shows moveHints[34] and only the back
        // arrow.
        assertTrue(page.contains(FighterMidlet.moveHints[34]) && page.contains("<-") && !page.contains("->"));
    }

    @Test
    public void storyShowsItsLines() throws Exception {
        String story = new Phone().title(false).keys(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN,
            Phone.FIRE).screen();
        // The heading is mainMenuItems[2], followed by the first eight storyLines.
        StringBuffer lines = new StringBuffer(FighterMidlet.mainMenuItems[2] + "\n");
        for (int i = 0; i < 8; i++) {
            lines.append(FighterMidlet.storyLines[i]).append('\n');
        }
        assertTrue(story.startsWith(lines.toString()));
    }

    @Test
    public void aboutShowsTheContactLinesFromBothEntries() throws Exception {
        String[] info = FighterMidlet.infoTexts;
        // The about text is a heading, then info[2] and info[3] each with info[15] appended, then
        // info[4].
        String about = info[16] + "\n" + info[2] + info[15] + "\n" + info[3] + info[15] + "\n" + info[4] + "\n";
        // UP, FIRE reaches the about screen straight from the title; the help menu's fourth entry
        // leads to the same screen.
        Phone phone = new Phone().title(false).keys(Phone.UP, Phone.FIRE);
        assertTrue(phone.screen().startsWith(about));
        phone.keys(Phone.BACK, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.UP, Phone.FIRE);
        assertTrue(phone.screen().startsWith(about));
        // When about was opened from the help menu, BACK returns to that menu and not to the
        // title.
        assertFalse(phone.keys(Phone.BACK).game.state == GameCanvas.TITLE);
    }
}
