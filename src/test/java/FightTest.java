/*
 * Drives GameCanvas through a Phone harness that presses keys, runs ticks and reads back screen
 * text and drawn regions, checking each rule against the game's own tables rather than fixed
 * numbers. Most tests start a practice fight with fighter 0 against fighter 1 and a chosen
 * opponent behaviour, then press digits and tick.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.game.Sprite;
import org.junit.Test;

public class FightTest {
    /**
     * Practice behaviour numbers as think reads them; 0 is the default of walking in and
     * attacking.
     */
    static final int STOP = 1, JUMPS = 2, ATTACKS = 3, JUMP_ATTACKS = 4, GUARDS = 5;

    @Test
    public void modeAndFighterPicksLeadThroughTheVsScreenToTheFight() throws Exception {
        // From the mode menu, FIRE on entry 0 picks single mode.
        Phone phone = new Phone().title(false).stop().keys(Phone.FIRE);
        assertTrue(phone.screen().startsWith(FighterMidlet.gameModeLabels[0] + "\n" + FighterMidlet.gameModeLabels[1]));
        // RIGHT moves the select cursor to fighter 1 before FIRE picks it.
        phone.keys(Phone.FIRE, Phone.RIGHT);
        assertTrue(phone.screen().contains(FighterMidlet.characterNamesLong[1]));
        String[] names = FighterMidlet.characterNamesShort;
        // Single mode at stage 0 gives the opponent (1 + 1 + 0) % 3 = 2.
        assertTrue(phone.keys(Phone.FIRE).screen().startsWith(names[1] + " " + FighterMidlet.infoTexts[6] + " " + names[2]));
        // The vs screen hands over after VS_TICKS + 1 ticks.
        phone.ticks(GameCanvas.VS_TICKS + 1);
        assertEquals(GameCanvas.FIGHT, phone.game.state);
        assertEquals(2, phone.game.fighter[1]);
        assertEquals(GameCanvas.HP, phone.game.hp[1]);
    }

    @Test
    public void walkJumpAndDodgeMoveByMotionTableAndLand() throws Exception {
        GameCanvas game = new Phone().title(false).practice(0, 1, STOP).game;
        int[] speed = FighterMidlet.motionTable[0];
        int x = game.x[0];
        // The opponent is to the right, so 5 walks forward at speed[0].
        game.keyPressed(GameCanvas.KEY_NUM5);
        game.tick();
        assertEquals(x + speed[0], game.x[0]);
        // 4 replaces the held digit, backing off at speed[1].
        game.keyPressed(GameCanvas.KEY_NUM4);
        game.tick();
        assertEquals(x + speed[0] - speed[1], game.x[0]);
        game.keyReleased(GameCanvas.KEY_NUM4);
        game.keyPressed(GameCanvas.KEY_NUM2);
        // On the first jump tick the height equals speed[2] and the sideways step speed[3], since
        // update moves before gravity.
        game.tick();
        assertEquals(speed[2], game.y[0]);
        assertEquals(x + speed[0] - speed[1] + speed[3], game.x[0]);
        // At most 20 ticks to land, stopping as soon as the height reaches 0.
        for (int i = 0; i < 20 && game.y[0] > 0; i++) {
            game.tick();
        }
        assertEquals(0, game.y[0]);
        assertEquals(GameCanvas.STAND, game.act[0]);
        x = game.x[0];
        // A dodge moves speed[5] to the left on its first tick.
        game.keyPressed(GameCanvas.KEY_NUM7);
        game.tick();
        assertEquals(x - speed[5], game.x[0]);
    }

    @Test
    public void aPunchInReachTakesItsDamageAndAKnockdownLaysTheOpponentDown() throws Exception {
        Phone phone = new Phone().title(false).practice(0, 1, STOP).walkIn();
        // Fighter 0's punch is moveData row 0 and strikes on its first tick once in reach.
        GameCanvas game = phone.keys(GameCanvas.KEY_NUM3).ticks(1).game;
        assertEquals(GameCanvas.HP - FighterMidlet.moveData[0][2], game.hp[1]);
        assertEquals(GameCanvas.HIT, game.act[1]);
        // 30 ticks let the stun end; 9 then 3 starts row 4, a one-row move whose row ends it, so a
        // knockdown row lays the opponent down.
        phone.ticks(30).keys(GameCanvas.KEY_NUM9, GameCanvas.KEY_NUM3).ticks(1);
        assertEquals(GameCanvas.HP - FighterMidlet.moveData[0][2] - FighterMidlet.moveData[4][2], game.hp[1]);
        assertEquals(GameCanvas.LIE, game.act[1]);
        // A lying opponent takes no damage.
        phone.ticks(2).keys(GameCanvas.KEY_NUM3).ticks(1);
        assertEquals(GameCanvas.HP - FighterMidlet.moveData[0][2] - FighterMidlet.moveData[4][2], game.hp[1]);
    }

    @Test
    public void specialsAndTheSuperStartTheirMoveDataRows() throws Exception {
        Phone phone = new Phone().title(false).practice(0, 1, STOP);
        GameCanvas game = phone.game;
        // Columns 4 to 9 of each fighter's MOVES row.
        int[][] rows = {{4, 5, 6, 9, 10, 31}, {15, 16, 17, 19, 21, 20}, {26, 27, 28, 28, 30, 29}};
        for (int c = 0; c < 3; c++) {
            game.fighter[0] = c;
            int[][] keys = {{9, 3}, {9, 6}, {9, 9}, {9, 0, 9}};
            for (int k = 0; k < 4; k++) {
                // The gauge is refilled each time because the super empties it.
                game.gauge[0] = GameCanvas.FULL;
                for (int i = 0; i < keys[k].length; i++) {
                    phone.keys(GameCanvas.KEY_NUM0 + keys[k][i]);
                }
                assertEquals(rows[c][k == 3 ? 4 : k], game.row[0]);
                // Only 9 9 ends on a different row, column 7; 9 0 9 starts and ends on column 8.
                assertEquals(rows[c][k == 2 ? 3 : k == 3 ? 4 : k], game.last[0]);
                // Back to STAND so the next digits are not ignored as mid-move presses.
                game.act[0] = GameCanvas.STAND;
            }
            // Jump, then 9 in the air starts column 9.
            phone.keys(GameCanvas.KEY_NUM1).ticks(1).keys(GameCanvas.KEY_NUM9);
            assertEquals(rows[c][5], game.row[0]);
            phone.ticks(30);
        }
        // Without a full gauge 9 0 9 starts nothing.
        phone.keys(GameCanvas.KEY_NUM9, GameCanvas.KEY_NUM0, GameCanvas.KEY_NUM9);
        assertEquals(GameCanvas.STAND, game.act[0]);
    }

    @Test
    public void theZeroRowOfAMissingAirSpecialDoesNothing() throws Exception {
        Phone phone = new Phone().title(false).practice(0, 1, STOP).walkIn();
        // A row of zero length ends on its first tick before striking, so the jumper is back to
        // JUMP and the opponent untouched.
        GameCanvas game = phone.keys(GameCanvas.KEY_NUM1).ticks(1).keys(GameCanvas.KEY_NUM9).ticks(1).game;
        assertEquals(GameCanvas.JUMP, game.act[0]);
        assertEquals(GameCanvas.HP, game.hp[1]);
    }

    @Test
    public void hitsWhileStunnedCountAsACombo() throws Exception {
        // 9 9 runs fighter 0's rows 6 to 9, each striking once while the opponent is stunned,
        // until the last one knocks it down.
        Phone phone = new Phone().title(false).practice(0, 1, STOP).walkIn().keys(GameCanvas.KEY_NUM9, GameCanvas.KEY_NUM9);
        while (phone.game.act[1] != GameCanvas.LIE) {
            phone.ticks(1);
        }
        assertEquals(4, phone.game.combo[0]);
        assertTrue(phone.screen().contains("4 " + FighterMidlet.infoTexts[10]));
    }

    @Test
    public void theOpponentWalksInAndAttacks() throws Exception {
        GameCanvas game = new Phone().title(false).practice(0, 1, 0).game;
        int x = game.x[1];
        // Within 500 ticks the default opponent must walk left toward the player and land a hit.
        for (int i = 0; i < 500 && game.hp[0] == GameCanvas.HP; i++) {
            game.tick();
        }
        assertTrue(game.hp[0] < GameCanvas.HP);
        assertTrue(game.x[1] < x);
    }

    @Test
    public void pauseMenuEntriesEachDoTheirPart() throws Exception {
        // The back key in a fight opens the pause menu.
        Phone phone = new Phone().title(false).practice(0, 1, STOP).keys(Phone.BACK);
        assertTrue(phone.screen().contains(FighterMidlet.pauseMenuItems[0] + "\n" + FighterMidlet.pauseMenuItems[1]));
        // Entry 0 opens controls page 0; back returns to pause because back was set to PAUSE.
        assertTrue(phone.keys(Phone.FIRE).screen().startsWith(FighterMidlet.moveHints[0]));
        assertTrue(phone.keys(Phone.BACK, Phone.DOWN, Phone.FIRE).screen().startsWith(FighterMidlet.settingLabels[0]));
        // show reset the cursor, so two DOWNs reach entry 2, which resumes the fight.
        phone.keys(Phone.BACK, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(GameCanvas.FIGHT, phone.game.state);
        // UP wraps entry 0 to entry 3, the title.
        phone.keys(Phone.BACK, Phone.UP, Phone.FIRE);
        assertEquals(GameCanvas.TITLE, phone.game.state);
    }

    @Test
    public void hpZeroIsAKoAndAPracticeKoReturnsToTheSetup() throws Exception {
        Phone phone = new Phone().title(false).practice(0, 1, STOP).walkIn();
        // 50 health is below a punch's damage, so it clamps to 0 and lays the opponent down.
        phone.game.hp[1] = 50;
        phone.keys(GameCanvas.KEY_NUM3).ticks(1);
        assertEquals(0, phone.game.hp[1]);
        assertEquals(GameCanvas.LIE, phone.game.act[1]);
        // After the KO freeze practice returns to its setup screen.
        phone.ticks(GameCanvas.KO);
        assertTrue(phone.screen().startsWith(FighterMidlet.statusLabels[0] + "\n" + FighterMidlet.statusLabels[1]));
    }

    @Test
    public void eachPracticeBehaviourMakesTheOpponentDoIt() throws Exception {
        for (int b = STOP; b <= GUARDS; b++) {
            GameCanvas game = new Phone().title(false).practice(0, 1, b).game;
            int x = game.x[1];
            boolean seen = false;
            for (int i = 0; i < 200 && !seen; i++) {
                game.tick();
                boolean air = game.y[1] > 0, attacking = game.act[1] == GameCanvas.ATTACK;
                // Stop must leave the opponent unmoved and standing at the last of 200 ticks;
                // guard is seen as holding 5, walking away from a player on the left.
                seen = b == JUMPS ? air : b == ATTACKS ? attacking : b == JUMP_ATTACKS ? air && attacking
                    : b == GUARDS ? game.held[1] == 5 : i == 199 && game.x[1] == x && game.act[1] == GameCanvas.STAND;
            }
            assertTrue(GameCanvas.class + " behaviour " + b, seen);
        }
        // A guarding opponent takes no damage from a punch.
        Phone phone = new Phone().title(false).practice(0, 1, GUARDS).walkIn().keys(GameCanvas.KEY_NUM3).ticks(1);
        assertEquals(GameCanvas.HP, phone.game.hp[1]);
    }

    @Test
    public void fullPowerKeepsTheGaugeFull() throws Exception {
        // FIRE opens modes, DOWN DOWN FIRE picks practice, two FIREs pick both fighters, RIGHT
        // sets behaviour 1, then DOWN RIGHT switches full power on.
        Phone phone = new Phone().title(false).stop().keys(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE,
            Phone.FIRE, Phone.RIGHT, Phone.DOWN, Phone.RIGHT);
        assertTrue(phone.screen().contains(FighterMidlet.statusLabels[2] + " " + FighterMidlet.statusLabels[4]));
        phone.keys(Phone.FIRE).ticks(1).keys(GameCanvas.KEY_NUM9, GameCanvas.KEY_NUM0, GameCanvas.KEY_NUM9);
        assertEquals(GameCanvas.ATTACK, phone.game.act[0]);
        // The super emptied the gauge, and the next tick refills it.
        assertEquals(GameCanvas.FULL, phone.ticks(1).game.gauge[0]);
        assertTrue(phone.screen().contains(FighterMidlet.statusLabels[0]));
    }

    @Test
    public void aHitReachesTheBoxMovedForwardByItsOwnWidth() throws Exception {
        Phone phone = new Phone().title(false).practice(0, 1, STOP);
        GameCanvas game = phone.game;
        // Pixel gaps from the player's x to the opponent's: 31 is in reach, 32 is not, and an
        // opponent 20 pixels behind is not hit because the box moves forward only.
        int[] gaps = {31, 32, -20};
        int[] damage = {FighterMidlet.moveData[0][2], 0, 0};
        for (int i = 0; i < 3; i++) {
            // Clearing the stun and ticking 20 lets each trial start with both fighters recovered.
            game.ticks[1] = 0;
            phone.ticks(20);
            game.x[0] = 80 << 16;
            game.x[1] = 80 + gaps[i] << 16;
            int hp = game.hp[1];
            phone.keys(GameCanvas.KEY_NUM3).ticks(1);
            assertEquals(damage[i], hp - game.hp[1]);
        }
    }

    @Test
    public void aFighterFacingLeftIsDrawnMirroredAboutItsAnchor() throws Exception {
        Phone phone = new Phone().title(false).practice(0, 1, STOP);
        phone.ticks(1).screen();
        // Phone records drawRegion arguments in call order, so the player's region comes first;
        // [0] is the source x, [4] the transform, [5] the destination x.
        int[] player = (int[]) phone.regions.elementAt(0), opponent = (int[]) phone.regions.elementAt(1);
        int[] stand0 = FighterMidlet.frameData[0][GameCanvas.POSES[0][0]], stand1 = FighterMidlet.frameData[1][GameCanvas.POSES[1][0]];
        assertEquals(Sprite.TRANS_NONE, player[4]);
        assertEquals((phone.game.x[0] >> 16) - stand0[4], player[5]);
        assertEquals(Sprite.TRANS_MIRROR, opponent[4]);
        // Mirrored, the anchor is measured from the right: x - (width - anchor).
        assertEquals((phone.game.x[1] >> 16) - stand1[2] + stand1[4], opponent[5]);
        assertEquals(stand1[0], opponent[0]);
    }
}
