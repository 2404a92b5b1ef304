/*
 * Checks that choosing sound builds a tune from the title music and starts a player thread, which
 * a settings change stops; choosing no sound leaves both tune and player null.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MusicTest {

    @Test
    public void withSoundOnTheTitlePlaysTheNotesOfTitleBlob() throws Exception {
        Phone phone = new Phone().title(true);
        // worked out by hand: tempo 125, then E dotted 1/16, C# dotted 1/32, D 1/16 in scale 1 at full volume
        int[] notes = new int[9];
        // The first three ints of tune are skipped, and the next nine are three triples, one for
        // each note the comment above works out.
        System.arraycopy(phone.game.tune, 3, notes, 0, 9);
        assertArrayEquals(new int[] {76, 180, 100, 73, 90, 100, 74, 240, 100}, notes);
        assertTrue(phone.game.player.isAlive());
        // DOWN, FIRE opens settings and FIRE flips their first value, after which player is null.
        phone.keys(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertNull(phone.game.player);
    }

    @Test
    public void withSoundOffNothingPlays() throws Exception {
        Phone phone = new Phone().title(false);
        assertNull(phone.game.tune);
        // UP, FIRE opens the about screen, which starts no player.
        assertNull(phone.keys(Phone.UP, Phone.FIRE).game.player);
    }
}
