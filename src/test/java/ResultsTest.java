/*
 * Checks what follows a finished fight in each mode. Single mode shows quote lines, moves on to
 * the next opponent, then shows the ending and returns to the title. A lost fight offers the same
 * opponent again or a new fight. Survival counts wins and keeps the count in the record store
 * "rank", so a new midlet's leaderboard still shows it. Every test stops the loop and ticks the
 * canvas itself, so each fight moves in exact steps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class ResultsTest {

    /** Ends the fight: fighter p punches the other, standing near with 1 HP left, and the KO banner passes. */
    static Phone knockOut(Phone phone, int p) {
        // VS_TICKS + 1 ticks carry the game past the versus screen into the live fight.
        GameCanvas game = phone.ticks(GameCanvas.VS_TICKS + 1).game;
        game.hp[1 - p] = 1;
        // x is held shifted left by 16 bits, so 20 << 16 places fighter 1 twenty whole units to
        // the right of fighter 0.
        game.x[1] = game.x[0] + (20 << 16);
        game.y[1] = game.vy[1] = 0;
        game.act[1] = GameCanvas.STAND;
        game.press(p, 3);
        // KO + 1 ticks let the knock-out banner run out before the caller reads the screen.
        return phone.ticks(GameCanvas.KO + 1);
    }

    @Test
    public void singleModeWinsShowTheQuoteMeetBothOthersThenTheEnding() throws Exception {
        // FIRE, FIRE picks the first mode; RIGHT, FIRE then picks the second fighter, the same
        // walk that practice() makes.
        Phone phone = knockOut(new Phone().title(false).stop().keys(Phone.FIRE, Phone.FIRE, Phone.RIGHT, Phone.FIRE), 0);
        assertTrue(phone.screen().startsWith(FighterMidlet.introLines[2] + "\n" + FighterMidlet.introLines[3] + "\n"));
        phone.keys(Phone.FIRE);
        assertEquals(GameCanvas.VS, phone.game.state);
        // The next opponent is fighter 0, one of the two not yet met.
        assertEquals(0, phone.game.fighter[1]);
        // A second win leaves no fighter unmet, so FIRE leads to the ending lines and KEY_NUM5
        // returns to the title.
        knockOut(phone, 0).keys(Phone.FIRE);
        String[] ending = FighterMidlet.endingLines;
        assertTrue(phone.screen().startsWith(ending[0] + "\n" + ending[1] + "\n" + ending[2] + "\n"));
        assertEquals(GameCanvas.TITLE, phone.keys(GameCanvas.KEY_NUM5).game.state);
    }

    @Test
    public void aLostFightOffersTheSameOpponentAgainOrANewFight() throws Exception {
        // With p = 1 the opponent lands the punch, so the player's fighter loses.
        Phone phone = knockOut(new Phone().title(false).stop().keys(Phone.FIRE, Phone.FIRE, Phone.FIRE), 1);
        String[] info = FighterMidlet.infoTexts;
        assertTrue(phone.screen().startsWith(info[5] + "\n" + info[8] + "\n" + info[7] + "\n"));
        // FIRE takes the first offer, a rematch: after a second loss the opponent is still fighter
        // 1, and DOWN, FIRE goes back to mode choice.
        knockOut(phone.keys(Phone.FIRE), 1);
        assertEquals(GameCanvas.OVER, phone.game.state);
        assertEquals(1, phone.game.fighter[1]);
        assertEquals(GameCanvas.MODE, phone.keys(Phone.DOWN, Phone.FIRE).game.state);
    }

    @Test
    public void survivalCountsWinsAndItsCountOutlastsTheMidletInTheLeaderboard() throws Exception {
        Phone phone = new Phone().title(false).stop();
        try {
            // Deleting the store makes the leaderboard start from no wins; the exception raised
            // when no store exists yet is ignored.
            RecordStore.deleteRecordStore("rank");
        } catch (Exception e) {
            // none was kept yet
        }
        // Java string concatenation appends the count, so this reads infoTexts[9] followed by "1".
        String wins = FighterMidlet.infoTexts[9] + 1;
        assertTrue(knockOut(phone.keys(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.FIRE), 0).screen().startsWith(wins));
        assertTrue(phone.keys(Phone.FIRE).ticks(GameCanvas.VS_TICKS + 1).screen().contains(wins));
        assertTrue(knockOut(phone, 1).screen().startsWith(FighterMidlet.infoTexts[5] + " " + wins));
        // The first leaderboard entry shows one win against the first label and zero against the
        // second.
        String first = FighterMidlet.numberLabels[0] + 1 + "\n" + FighterMidlet.numberLabels[1] + 0;
        assertTrue(phone.keys(Phone.DOWN, Phone.FIRE, Phone.BACK, Phone.UP, Phone.UP, Phone.UP, Phone.FIRE).screen()
            .startsWith(first));
        // A second Phone starts a fresh midlet, so finding the same entry there proves the count
        // was saved to the record store.
        assertTrue(new Phone().title(false).keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE).screen().startsWith(first));
    }
}
