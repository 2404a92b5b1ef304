/*
 * Runs a three-fighter fighting game on a full-screen MIDP canvas. One loop thread loads the
 * images, then calls tick and repaint with a 100 ms sleep between them, while key events move
 * between screens through show, choose and pick. In a fight, tick runs the opponent's think, then
 * each fighter's attack and update, then pushes overlapping bodies apart. The player's digits and
 * the opponent's choices both go through press, so both fighters share one set of arrays indexed 0
 * and 1. Tunes are decoded from ringtone blobs into note triples that a second thread plays; both
 * threads enter run, which tells them apart by the thread field.
 */
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game: every screen and the fight, drawn from FighterMidlet's tables. One thread ticks it
 * about ten times a second; the screen's tune plays on a thread of its own.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /** Screens. */
    static final int LOAD = 0, SOUND = 1, TITLE = 2, EXIT = 3, HELP = 4, CONTROLS = 5, STORY = 6,
        ABOUT = 7, SETTINGS = 8, RANK = 9, MODE = 10, SELECT = 11, VS = 12, PRACTICE = 13,
        FIGHT = 14, PAUSE = 15, WIN = 16, OVER = 17, END = 18;

    /** Menu entries of each screen, for UP and DOWN. */
    private static final int[] ENTRIES = {0, 2, 6, 2, 4, 0, 0, 0, 3, 0, 3, 0, 0, 2, 0, 4, 0, 2, 0};

    /** Where the right soft key leads from each screen; -1 is back where the screen was opened. */
    private static final int[] BACK = {LOAD, SOUND, TITLE, TITLE, TITLE, -1, HELP, -1, -1, TITLE,
        TITLE, MODE, VS, MODE, PAUSE, FIGHT, WIN, OVER, TITLE};

    /** The screens that the title, help and pause menus open, entry by entry. */
    private static final int[] TITLE_MENU = {MODE, SETTINGS, HELP, RANK, EXIT, ABOUT},
        HELP_MENU = {CONTROLS, SETTINGS, STORY, ABOUT}, PAUSE_MENU = {CONTROLS, SETTINGS, FIGHT, TITLE};

    /** A fighter's actions; the first six are the columns of POSES. */
    static final int STAND = 0, WALK = 1, JUMP = 2, ATTACK = 3, HIT = 4, LIE = 5, DODGE = 6;

    /** frameData rows of each fighter standing, walking, jumping, attacking, hit and lying down. */
    static final int[][] POSES = {{9, 3, 7, 33, 6, 15}, {34, 36, 3, 18, 9, 14}, {37, 3, 1, 19, 7, 15}};

    /**
     * moveData rows of each fighter: punch, kick, jump punch, jump kick, 9 3, 9 6, the first and
     * last rows of 9 9, 9 0 9, and 9 in the air.
     */
    private static final int[][] MOVES = {
        {0, 1, 2, 3, 4, 5, 6, 9, 10, 31}, {11, 12, 13, 14, 15, 16, 17, 19, 21, 20},
        {22, 23, 24, 25, 26, 27, 28, 28, 30, 29},
    };

    /** Beats a minute of the ringtones' tempo values. */
    private static final int[] TEMPOS = {25, 28, 31, 35, 40, 45, 50, 56, 63, 70, 80, 90, 100, 112,
        125, 140, 160, 180, 200, 225, 250, 285, 320, 355, 400, 450, 500, 565, 635, 715, 800, 900};

    /**
     * HP is each fighter's starting health and FULL the gauge a super needs; LYING, DODGING,
     * BANNER, KO and VS_TICKS are lengths in ticks of a knockdown, a dodge, the start banner, the
     * KO freeze and the vs wait.
     */
    static final int HP = 2000, FULL = 100, LYING = 15, DODGING = 4, BANNER = 15, KO = 20, VS_TICKS = 20;

    private final FighterMidlet midlet;
    /**
     * Indexed like assetNames; an entry whose PNG fails to load stays null.
     */
    private final Image[] images = new Image[FighterMidlet.assetNames.length];
    private final Random random = new Random();

    /** The game loop and the tune's player; each ends once it is no longer the one named here. */
    Thread thread, player;
    /** The tune playing: {MIDI note or 0 for a pause, milliseconds, volume} for each instruction. */
    int[] tune;
    /**
     * Bit cursor that read advances through the blob being decoded; decode resets it, so only one
     * blob can be decoded at a time.
     */
    private int bit;

    /**
     * state is the screen shown, cursor its highlighted entry, back the screen that a -1 in BACK
     * returns to, timer the ticks since the screen opened, and page the controls page from 0 to 4.
     */
    int state, cursor, back, timer, page;
    /** Sound and vibration (0 on, 1 off), and the opponent's level. */
    final int[] settings = new int[3];
    /** Mode, fighters picked, opponents beaten in single mode, survival wins. */
    int mode, picks, stage, wins;
    /** Practice: the opponent's behaviour and whether the player's power stays full. */
    int behaviour, power;
    /**
     * Filled by scores, highest count first.
     */
    final int[] best = new int[5];

    /** Fighter 0 is the player, 1 the opponent. Positions and speeds are 16.16 fixed point. */
    final int[] fighter = new int[2], x = new int[2], y = new int[2], vx = new int[2], vy = new int[2],
        hp = new int[2], gauge = new int[2], act = new int[2], ticks = new int[2], row = new int[2],
        last = new int[2], face = new int[2], held = new int[2], keys = new int[2], combo = new int[2];
    /**
     * Whether the attacker's current row has already connected, so that each row strikes once.
     */
    private final boolean[] struck = new boolean[2];
    /**
     * ko counts down the KO freeze; spark is the ticks the hit spark still shows at sparkX,
     * sparkY, in pixels with y measured up from the ground.
     */
    int ko, spark, sparkX, sparkY;

    public GameCanvas(FighterMidlet midlet) {
        this.midlet = midlet;
        // Full screen, so paint owns the bottom row where it draws the soft-key labels.
        setFullScreenMode(true);
    }

    public void startThread() {
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Clearing both fields ends each thread at its next check; neither is interrupted.
     */
    public void stopThread() {
        thread = null;
        player = null;
    }

    public void run() {
        // The tune thread also runs this method, so any thread other than the loop thread plays
        // the tune and returns.
        if (Thread.currentThread() != thread) {
            play();
            return;
        }
        for (int i = 0; i < images.length; i++) {
            try {
                images[i] = Image.createImage("/" + FighterMidlet.assetNames[i] + ".png");
            } catch (Exception e) {
                // the last two names have no image
            }
        }
        // The sound question opens only after every image has been tried; until then paint shows
        // the LOAD text.
        show(SOUND);
        // Ends once stopThread clears thread or startThread replaces it with a new one.
        while (thread == Thread.currentThread()) {
            tick();
            repaint();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }

    /** One step of the game: the vs screen's wait, and the fight. */
    void tick() {
        timer++;
        // The vs screen lasts until timer passes VS_TICKS, that is 21 ticks, then a new fight
        // starts.
        if (state == VS && timer > VS_TICKS) {
            fight();
        }
        // Every screen but FIGHT, PAUSE included, freezes the fight here.
        if (state != FIGHT) {
            return;
        }
        // Nothing moves during the KO freeze; result runs once, on the tick ko reaches 0.
        if (ko > 0) {
            if (--ko == 0) {
                result();
            }
            return;
        }
        if (spark > 0) {
            spark--;
        }
        // The opponent presses before attacks resolve, so its move can start this tick; attacks
        // resolve on positions from the last tick, before anyone moves.
        think();
        // Practice with full power refills the gauge before the attacks, so 9 0 9 always has a
        // full gauge.
        if (mode == 2 && power == 1) {
            gauge[0] = FULL;
        }
        attack(0);
        attack(1);
        update(0);
        update(1);
        // With zero widths forward, reach tests whether the two bodies overlap.
        if (reach(0, 0)) {
            int side = x[0] < x[1] ? 1 : -1;
            // The sum of the widths shifted left by 15 is half that sum in 16.16 form; widths 20
            // and 24 with x values 18 pixels apart give an overlap of 4 pixels, moving each
            // fighter 2 pixels apart.
            int overlap = (FighterMidlet.frameOffsets[fighter[0]][2] + FighterMidlet.frameOffsets[fighter[1]][2] << 15)
                - Math.abs(x[1] - x[0]);
            x[0] -= side * (overlap / 2);
            // x[1] takes the remainder, so an odd overlap is still fully removed.
            x[1] += side * (overlap - overlap / 2);
        }
    }

    /**
     * Each screen starts on entry 0 and page 0. timer is kept on entering FIGHT so resuming from
     * pause keeps the banner timing; fight() zeroes it itself for a new fight.
     */
    private void show(int s) {
        state = s;
        cursor = 0;
        page = 0;
        if (s != FIGHT) {
            timer = 0;
        }
        // -1 is below any stored count, so this only loads the ranking.
        if (s == RANK) {
            scores(-1);
        }
        // Only these five screens start a tune; others leave the current one playing.
        byte[] blob = s == TITLE ? FighterMidlet.titleBlob : s == MODE ? FighterMidlet.selectBlob
            : s == WIN ? FighterMidlet.winBlob : s == END ? FighterMidlet.endBlob
            : s == ABOUT ? FighterMidlet.creditsBlob : null;
        if (blob != null) {
            music(blob);
        }
    }

    protected void keyPressed(int key) {
        // n is the number of entries; with 0, UP and DOWN leave the cursor alone.
        int action = getGameAction(key), n = ENTRIES[state];
        int turn = action == LEFT ? -1 : action == RIGHT ? 1 : 0;
        // Key code -6 confirms like FIRE.
        boolean ok = key == -6 || action == FIRE;
        if (n > 0 && (action == UP || action == DOWN)) {
            // UP adds n - 1 to step back with wraparound: with n = 6, cursor 0 becomes 5.
            cursor = (cursor + (action == UP ? n - 1 : 1)) % n;
        }
        // A BACK entry equal to its own screen makes the key do nothing there, as on LOAD, SOUND,
        // TITLE, VS, WIN and OVER.
        if (key == -7) {
            if (BACK[state] != state) {
                show(BACK[state] < 0 ? back : BACK[state]);
            }
        } else if (state == FIGHT) {
            // In a fight only digits are used, through press for fighter 0; the back key above
            // opens PAUSE.
            if (key >= KEY_NUM0 && key <= KEY_NUM9) {
                press(0, key - KEY_NUM0);
            }
        } else if (state == CONTROLS) {
            page = Math.max(0, Math.min(4, page + turn));
        } else if (state == SELECT) {
            // Three fighters; adding 3 keeps the sum positive when stepping left from 0.
            cursor = (cursor + turn + 3) % 3;
            if (ok) {
                pick();
            }
        } else if (state == SETTINGS && (ok || turn != 0)) {
            // Each setting flips between 0 and 1, the opponent level included.
            settings[cursor] ^= 1;
            // Turning sound off drops the tune, and the tune thread stops at its next note because
            // it is no longer player.
            if (settings[0] != 0) {
                tune = null;
                player = null;
            }
        } else if (state == PRACTICE && turn != 0) {
            if (cursor == 0) {
                // Six behaviours, wrapping both ways.
                behaviour = (behaviour + turn + 6) % 6;
            } else {
                power ^= 1;
            }
        } else if (ok || state == END) {
            choose();
        }
        repaint();
    }

    protected void keyReleased(int key) {
        // Only releasing the digit being held stops walking.
        if (key - KEY_NUM0 == held[0]) {
            held[0] = 0;
        }
    }

    private void choose() {
        switch (state) {
        case SOUND:
            // Entry 0 turns sound on, since 0 means on.
            settings[0] = cursor;
            show(TITLE);
            break;
        case TITLE:
            // Recorded so that screens whose BACK entry is -1 return to the menu that opened them.
            back = TITLE;
            show(TITLE_MENU[cursor]);
            break;
        case EXIT:
            if (cursor == 0) {
                midlet.destroyApp(true);
                midlet.notifyDestroyed();
            } else {
                show(TITLE);
            }
            break;
        case HELP:
            back = HELP;
            show(HELP_MENU[cursor]);
            break;
        case MODE:
            mode = cursor;
            picks = 0;
            show(SELECT);
            break;
        case PRACTICE:
            fight();
            break;
        case PAUSE:
            back = PAUSE;
            show(PAUSE_MENU[cursor]);
            break;
        case WIN:
            // result raises stage before WIN, so stage 2 means both other fighters are beaten.
            if (mode == 0 && stage == 2) {
                show(END);
            } else {
                next();
            }
            break;
        case OVER:
            // Entry 1 goes back to mode choice; entry 0 fights the same opponent again with the
            // survival count reset.
            if (cursor == 1) {
                show(MODE);
            } else {
                wins = 0;
                show(VS);
            }
            break;
        case END:
            show(TITLE);
            break;
        default:
        }
    }

    /** A fighter picked on the select screen: the player's, then in practice the opponent's. */
    private void pick() {
        // picks is 0 for the player's fighter and 1 for the practice opponent's.
        fighter[picks] = cursor;
        if (mode == 2) {
            // The post-increment keeps the first pick on SELECT and opens PRACTICE on the second.
            if (picks++ > 0) {
                show(PRACTICE);
            }
            return;
        }
        stage = 0;
        wins = 0;
        next();
    }

    /** Single mode meets the two other fighters in turn; survival one of them at random. */
    private void next() {
        // Single mode adds 1 + stage, so fighter 0 meets 1 then 2; survival adds 1 or 2 at random,
        // never the player's own fighter.
        fighter[1] = (fighter[0] + 1 + (mode == 0 ? stage : random.nextInt(2))) % 3;
        show(VS);
    }

    private void fight() {
        // Screen width in 16.16 form.
        int w = getWidth() << 16;
        for (int p = 0; p < 2; p++) {
            // The player starts at a quarter of the width and the opponent at three quarters,
            // facing each other.
            x[p] = p == 0 ? w / 4 : w - w / 4;
            y[p] = vx[p] = vy[p] = gauge[p] = held[p] = keys[p] = combo[p] = 0;
            hp[p] = HP;
            act[p] = STAND;
            face[p] = 1 - 2 * p;
        }
        ko = spark = timer = 0;
        show(FIGHT);
        music(FighterMidlet.introBlob);
    }

    /** After the KO banner: practice goes back to its setup, a win or a loss to its screen. */
    private void result() {
        if (mode == 2) {
            show(PRACTICE);
        } else if (hp[0] == 0) {
            if (mode == 1) {
                // A survival loss enters its win count into the ranking.
                scores(wins);
            }
            show(OVER);
        } else {
            if (mode == 1) {
                wins++;
            } else {
                stage++;
            }
            show(WIN);
        }
    }

    /** A digit pressed by fighter p: walk, jump, dodge, or a move. */
    void press(int p, int d) {
        // Walk digits are taken even mid-move; update acts on held only while standing or walking.
        if (d == 4 || d == 5) {
            held[p] = d;
            return;
        }
        // Attacking, hit, lying or dodging fighters ignore every other digit.
        if (act[p] > JUMP) {
            return;
        }
        int[] speed = FighterMidlet.motionTable[fighter[p]];
        // The prefix is cleared up front, so any digit that does not continue it drops it.
        int k = keys[p];
        keys[p] = 0;
        if (act[p] == JUMP) {
            // In the air 3, 6 and 9 start MOVES columns 2, 3 and 9; other digits do nothing.
            if (d == 3 || d == 6 || d == 9) {
                start(p, d == 3 ? 2 : d == 6 ? 3 : 9);
            }
        } else if (d == 9 && k == 90) {
            if (gauge[p] == FULL) {
                gauge[p] = 0;
                start(p, 8);
            }
        } else if (d == 9) {
            // 9 9 starts column 6; a lone 9 waits for its next digit.
            if (k == 9) {
                start(p, 6);
            } else {
                keys[p] = 9;
            }
        } else if (d == 0 && k == 9) {
            keys[p] = 90;
        } else if (d == 3 || d == 6) {
            // 3 and 6 are columns 0 and 1, or 4 and 5 after a 9: 9 then 6 gives 1 + 4 = 5.
            start(p, (d == 3 ? 0 : 1) + (k == 9 ? 4 : 0));
        } else if (d == 1 || d == 2) {
            // 1 jumps left and 2 right, with speed[2] upward and speed[3] sideways.
            act[p] = JUMP;
            vy[p] = speed[2];
            vx[p] = d == 1 ? -speed[3] : speed[3];
        } else if (d == 7 || d == 8) {
            // A dodge lasts DODGING ticks at speed[5], left on 7 and right on 8.
            act[p] = DODGE;
            ticks[p] = DODGING;
            vx[p] = d == 7 ? -speed[5] : speed[5];
        }
    }

    /**
     * Only move 6 spans several rows, from column 6 to column 7 of MOVES; every other move ends on
     * the row it starts.
     */
    private void start(int p, int move) {
        act[p] = ATTACK;
        row[p] = MOVES[fighter[p]][move];
        last[p] = MOVES[fighter[p]][move == 6 ? 7 : move];
        ticks[p] = 0;
        struck[p] = false;
    }

    /** A move's rows in turn, two ticks a frame, each hitting at most once. */
    private void attack(int p) {
        if (act[p] != ATTACK) {
            return;
        }
        // The row's m[0] sets its length, m[1] equal to 1 marks a knockdown and m[2] is its
        // damage.
        short[] m = FighterMidlet.moveData[row[p]];
        // Each row lasts 2 * m[0] ticks; a row with m[0] of 0 ends on its first tick, before it
        // can strike.
        if (ticks[p] >= 2 * m[0]) {
            if (row[p] == last[p]) {
                // A move ending in the air goes back to JUMP, so update finishes the landing.
                act[p] = y[p] > 0 ? JUMP : STAND;
                return;
            }
            m = FighterMidlet.moveData[++row[p]];
            ticks[p] = 0;
            struck[p] = false;
        }
        ticks[p]++;
        int q = 1 - p;
        // Lying or dodging defenders (act at LIE or above) cannot be hit.
        if (struck[p] || act[q] >= LIE || !reach(p, 1)) {
            return;
        }
        struck[p] = true;
        // The spark shows for three ticks even on a guarded hit.
        spark = 3;
        sparkX = (x[q] >> 16) - 8 * face[p];
        sparkY = (y[q] >> 16) + 10;
        // face[q] > 0 means the attacker is to the right, so holding 4 walks away from it; a
        // standing or walking defender doing that guards and takes nothing.
        if (act[q] <= WALK && held[q] == (face[q] > 0 ? 4 : 5)) {
            return;
        }
        // Hits landed while the defender is still stunned add to the combo; any other hit starts
        // it again at 1.
        combo[p] = act[q] == HIT ? combo[p] + 1 : 1;
        // Health stops at 0 and the gauge gains a tenth of the damage, capped at FULL: a row with
        // damage 150 takes 2000 to 1850 and adds 15.
        hp[q] = Math.max(0, hp[q] - m[2]);
        gauge[p] = Math.min(FULL, gauge[p] + m[2] / 10);
        if (q == 0 && settings[1] == 0) {
            Display.getDisplay(midlet).vibrate(200);
        }
        // && binds tighter than ||: a knockdown needs the final row of the move with m[1] equal to
        // 1, or health at 0.
        boolean lie = m[1] == 1 && row[p] == last[p] || hp[q] == 0;
        act[q] = lie ? LIE : HIT;
        // A normal hit stuns for as long as the row that landed, 2 * m[0] ticks.
        ticks[q] = lie ? LYING : 2 * m[0];
        if (hp[q] == 0) {
            ko = KO;
        }
    }

    /** Falling, recovering, dodging and walking; walking away from the opponent guards. */
    private void update(int p) {
        int q = 1 - p;
        int[] speed = FighterMidlet.motionTable[fighter[p]];
        // vy > 0 catches the tick a jump starts, while y is still 0; x moves by vx before gravity
        // takes speed[4] off vy.
        if (y[p] > 0 || vy[p] > 0) {
            x[p] += vx[p];
            y[p] += vy[p];
            vy[p] -= speed[4];
            // Landing zeroes height and both speeds; only a jump turns back to STAND here.
            if (y[p] <= 0) {
                y[p] = vx[p] = vy[p] = 0;
                if (act[p] == JUMP) {
                    act[p] = STAND;
                }
            }
        }
        if (act[p] == HIT || act[p] == LIE) {
            // Post-decrement makes a stun of n ticks last n + 1; recovering ends the other
            // fighter's combo.
            if (ticks[p]-- <= 0) {
                act[p] = STAND;
                combo[q] = 0;
            }
        } else if (act[p] == DODGE) {
            x[p] += vx[p];
            if (--ticks[p] <= 0) {
                act[p] = STAND;
                vx[p] = 0;
            }
        } else if (act[p] <= WALK) {
            // Facing only turns while standing or walking, so jumps and moves keep their
            // direction.
            face[p] = x[q] > x[p] ? 1 : -1;
            int d = held[p] == 5 ? 1 : held[p] == 4 ? -1 : 0;
            // speed[0] applies when walking the way the fighter faces, speed[1] when backing off.
            x[p] += d * speed[d == face[p] ? 0 : 1];
            act[p] = d == 0 ? STAND : WALK;
        }
        // Shift binds looser than minus, so x stays between 8 pixels and the width less 8 pixels.
        x[p] = Math.max(8 << 16, Math.min(getWidth() - 8 << 16, x[p]));
    }

    /** Whether p's body box, moved forward by widths times its own width, overlaps the other's. */
    boolean reach(int p, int widths) {
        byte[] a = FighterMidlet.frameOffsets[fighter[p]], b = FighterMidlet.frameOffsets[fighter[1 - p]];
        // frameOffsets give box offsets in [0] and [1] and width and height in [2] and [3]; height
        // is subtracted, so a raised fighter's box moves up the screen.
        int ax = (x[p] >> 16) + a[0] + widths * face[p] * a[2], bx = (x[1 - p] >> 16) + b[0];
        int ay = a[1] - (y[p] >> 16), by = b[1] - (y[1 - p] >> 16);
        // Strict comparisons: boxes that only touch at an edge do not overlap.
        return ax < bx + b[2] && bx < ax + a[2] && ay < by + b[3] && by < ay + a[3];
    }

    /** The opponent's play: practice behaviours, or walking in and attacking by chance. */
    private void think() {
        // Outside practice the opponent always uses behaviour 0.
        int b = mode == 2 ? behaviour : 0;
        // Behaviour 1 releases the walk key and stands; behaviour 5 holds the key walking away,
        // which guards; neither makes a random choice.
        if (b == 1 || b == 5) {
            held[1] = b == 5 ? (face[1] > 0 ? 4 : 5) : 0;
        } else if (random.nextInt(4) <= settings[2]) {
            // toward is the jump digit toward the player; toward + 3 is the walk digit, 5 or 4.
            int toward = face[1] > 0 ? 2 : 1;
            // Behaviour 2 always jumps; 4 jumps from the ground and, once airborne, falls to the
            // attack branch for a jump attack; 0 jumps one time in eight.
            if (b == 2 || b == 4 && act[1] != JUMP || b == 0 && random.nextInt(8) == 0) {
                press(1, toward);
            } else if (b > 2 || reach(1, 1)) {
                held[1] = 0;
                press(1, random.nextInt(2) == 0 ? 3 : 6);
            } else {
                press(1, toward + 3);
            }
        }
    }

    /** Loads the five best survival counts, entering count where it ranks. */
    private void scores(int count) {
        try {
            RecordStore store = RecordStore.openRecordStore("rank", true);
            // Record 1 holds ten bytes, five 16-bit big-endian counts best first; a new store
            // starts from all zeros.
            byte[] b = store.getNumRecords() > 0 ? store.getRecord(1) : new byte[10];
            int i = 5;
            for (int k = 0; k < 5; k++) {
                best[k] = (b[2 * k] & 255) << 8 | b[2 * k + 1] & 255;
            }
            // Moves i up past every lower count, so ties rank below older entries: with 9, 7, 5,
            // 3, 0 and count 6, i stops at 2.
            while (i > 0 && count > best[i - 1]) {
                i--;
            }
            if (i < 5) {
                // Filling from the end reads each best[k - 1] before it is overwritten and drops
                // the fifth; the example becomes 9, 7, 6, 5, 3.
                for (int k = 4; k >= i; k--) {
                    best[k] = k == i ? count : best[k - 1];
                    b[2 * k] = (byte) (best[k] >> 8);
                    b[2 * k + 1] = (byte) best[k];
                }
                // Writes only when the count ranks; a new store's first record gets ID 1.
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, b, 0, 10);
                } else {
                    store.addRecord(b, 0, 10);
                }
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    /** Starts the tune of a ringtone blob, with sound on; it replaces the one playing. */
    private void music(byte[] blob) {
        // player is replaced before the new thread starts, so an older tune thread sees it is no
        // longer player and stops.
        tune = settings[0] == 0 ? decode(blob) : null;
        player = tune == null ? null : new Thread(this);
        if (player != null) {
            player.start();
        }
    }

    private void play() {
        // The local copy keeps this loop on one array if tune is replaced mid-play.
        int[] t = tune;
        for (int i = 0; t != null && Thread.currentThread() == player && i < t.length; i += 3) {
            try {
                // playTone returns without waiting, so sleeping the note's length spaces the
                // notes; pauses only sleep.
                if (t[i] > 0) {
                    Manager.playTone(t[i], t[i + 1], t[i + 2]);
                }
                Thread.sleep(t[i + 1]);
            } catch (MediaException e) {
                // A tone the device refuses ends this tune.
                return;
            } catch (InterruptedException e) {
            }
        }
    }

    /** Reads the one pattern of a ringtone: its notes, pauses, scale, tempo and volume. */
    private int[] decode(byte[] blob) {
        // The cursor is reset before the first read; the first 8 bits give the instruction count,
        // one triple each.
        bit = 47;
        int n = read(blob, 8), scale = 1, bpm = 63, volume = 100;
        int[] t = new int[3 * n];
        for (int i = 0; i < 3 * n; i += 3) {
            int id = read(blob, 3);
            if (id == 1) {
                // 240000 / bpm is a whole note in milliseconds, halved per duration code: at 63
                // bpm it is 3809, and code 2 gives 952.
                int note = read(blob, 4), ms = 240000 / bpm >> read(blob, 3), kind = read(blob, 2);
                // Note 0 is a pause; with scale 1, note 1 gives MIDI note 72.
                t[i] = note == 0 ? 0 : 59 + 12 * scale + note;
                // Kinds 1, 2 and 3 scale the length by 3/2, 7/4 and 2/3: 952 ms becomes 1428, 1666
                // or 634.
                t[i + 1] = kind == 1 ? ms * 3 / 2 : kind == 2 ? ms * 7 / 4 : kind == 3 ? ms * 2 / 3 : ms;
                t[i + 2] = volume;
            } else if (id == 2) {
                scale = read(blob, 2);
            } else if (id == 3) {
                read(blob, 2);
            } else if (id == 4) {
                bpm = TEMPOS[read(blob, 5)];
            } else if (id == 5) {
                // Scales 0 to 15 onto 0 to 100: 15 gives 100 and 7 gives 46.
                volume = read(blob, 4) * 100 / 15;
            }
        }
        return t;
    }

    private int read(byte[] b, int bits) {
        int v = 0;
        for (; bits > 0; bits--, bit++) {
            // Takes bits most significant first; shifts bind tighter than &, and & tighter than |.
            // Cursor 47 reads byte 47 >> 3 = 5 shifted by 7 - 7 = 0, its lowest bit.
            v = v << 1 | b[bit >> 3] >> 7 - (bit & 7) & 1;
        }
        return v;
    }

    protected void paint(Graphics g) {
        int w = getWidth(), h = getHeight(), line = Font.getDefaultFont().getHeight();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        // The fight is drawn under the pause menu too; ground leaves one text line at the bottom
        // for the soft-key labels.
        if (state == FIGHT || state == PAUSE) {
            fight(g, w, h - line);
        }
        switch (state) {
        case LOAD:
            // LOAD, VS and FIGHT return early, without the soft-key labels.
            list(g, FighterMidlet.infoTexts[11], null, 0, 0, -1);
            return;
        case SOUND:
            list(g, FighterMidlet.infoTexts[14], FighterMidlet.startMenuItems, 6, 2, cursor);
            break;
        case TITLE:
            g.drawImage(images[13], 0, 0, Graphics.TOP | Graphics.LEFT);
            list(g, null, FighterMidlet.startMenuItems, 0, 6, cursor);
            break;
        case EXIT:
            list(g, FighterMidlet.startMenuItems[4], FighterMidlet.startMenuItems, 6, 2, cursor);
            break;
        case HELP:
            list(g, null, FighterMidlet.mainMenuItems, 0, 4, cursor);
            break;
        case CONTROLS:
            // Seven hints a page over five pages; pages 2 to 4 are titled with fighter page - 2.
            list(g, page > 1 ? FighterMidlet.characterNamesLong[page - 2] : null, FighterMidlet.moveHints,
                7 * page, 7, -1);
            // Hints 35 and 36 appear left when there is an earlier page and right when there is a
            // later one.
            if (page > 0) {
                g.drawString(FighterMidlet.moveHints[35], 0, h - 2 * line, Graphics.TOP | Graphics.LEFT);
            }
            if (page < 4) {
                g.drawString(FighterMidlet.moveHints[36], w, h - 2 * line, Graphics.TOP | Graphics.RIGHT);
            }
            break;
        case STORY:
            list(g, FighterMidlet.mainMenuItems[2], FighterMidlet.storyLines, 0, 8, -1);
            break;
        case ABOUT:
            String[] info = FighterMidlet.infoTexts;
            list(g, info[16], new String[] {info[2] + info[15], info[3] + info[15], info[4]}, 0, 3, -1);
            break;
        case SETTINGS:
            list(g, null, new String[] {
                FighterMidlet.settingLabels[0] + " " + FighterMidlet.toggleLabels[settings[0]],
                FighterMidlet.settingLabels[1] + " " + FighterMidlet.toggleLabels[settings[1]],
                FighterMidlet.settingLabels[2] + " " + FighterMidlet.difficultyLabels[settings[2]]}, 0, 3, cursor);
            break;
        case RANK:
            String[] ranks = new String[5];
            for (int i = 0; i < 5; i++) {
                ranks[i] = FighterMidlet.numberLabels[i] + best[i];
            }
            list(g, null, ranks, 0, 5, -1);
            break;
        case MODE:
            list(g, null, FighterMidlet.gameModeLabels, 0, 3, cursor);
            break;
        case SELECT:
            g.drawImage(images[16], 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xFFFFFF);
            // A 28-pixel box centred on the cursor's fighter image, at quarter points of the
            // width.
            g.drawRect(w * (cursor + 1) / 4 - 14, h / 2 - 14, 28, 28);
            for (int i = 0; i < 3; i++) {
                g.drawImage(images[7 + 2 * i], w * (i + 1) / 4, h / 2, Graphics.VCENTER | Graphics.HCENTER);
            }
            g.drawString(FighterMidlet.characterNamesLong[cursor], w / 2, h * 3 / 4, Graphics.TOP | Graphics.HCENTER);
            break;
        case VS:
            g.drawImage(images[8 + 2 * fighter[0]], w / 4, h / 2, Graphics.VCENTER | Graphics.HCENTER);
            g.drawImage(images[8 + 2 * fighter[1]], w * 3 / 4, h / 2, Graphics.VCENTER | Graphics.HCENTER);
            g.setColor(0xFFFFFF);
            g.drawString(FighterMidlet.characterNamesShort[fighter[0]] + " " + FighterMidlet.infoTexts[6] + " "
                + FighterMidlet.characterNamesShort[fighter[1]], w / 2, h * 3 / 4, Graphics.TOP | Graphics.HCENTER);
            return;
        case PRACTICE:
            String[] status = FighterMidlet.statusLabels;
            list(g, status[0], new String[] {status[1] + " " + status[5 + behaviour],
                status[2] + " " + status[3 + power]}, 0, 2, cursor);
            break;
        case FIGHT:
            return;
        case PAUSE:
            list(g, null, FighterMidlet.pauseMenuItems, 0, 4, cursor);
            break;
        case WIN:
            g.drawImage(images[14], 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(images[8 + 2 * fighter[0]], w / 2, line, Graphics.TOP | Graphics.HCENTER);
            // Two intro lines per fighter, starting at 2 * fighter[0].
            list(g, mode == 1 ? FighterMidlet.infoTexts[9] + wins : null, FighterMidlet.introLines,
                2 * fighter[0], 2, -1);
            break;
        case OVER:
            list(g, FighterMidlet.infoTexts[5] + (mode == 1 ? " " + FighterMidlet.infoTexts[9] + wins : ""),
                new String[] {FighterMidlet.infoTexts[8], FighterMidlet.infoTexts[7]}, 0, 2, cursor);
            break;
        default:
            // Only END reaches the default.
            g.drawImage(images[15], 0, 0, Graphics.TOP | Graphics.LEFT);
            list(g, null, FighterMidlet.endingLines, 0, 3, -1);
        }
        g.setColor(0xFFFFFF);
        g.drawString(FighterMidlet.infoTexts[12], 2, h, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(FighterMidlet.infoTexts[13], w - 2, h, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /** A title over n entries from first, centred, the entry mark on a bar. */
    private void list(Graphics g, String title, String[] entries, int first, int n, int mark) {
        // n entries plus a title row, each the font height plus 2 pixels, centred vertically.
        int w = getWidth(), line = Font.getDefaultFont().getHeight() + 2, top = (getHeight() - (n + 1) * line) / 2;
        for (int i = -1; i < n; i++) {
            String s = i < 0 ? title : entries[first + i];
            g.setColor(0x006000);
            // The row whose index equals mark, the title counting as -1, gets the green bar; a
            // null string leaves its row empty.
            if (i == mark) {
                g.fillRect(0, top, w, line);
            }
            g.setColor(0xFFFFFF);
            if (s != null) {
                g.drawString(s, w / 2, top, Graphics.TOP | Graphics.HCENTER);
            }
            top += line;
        }
    }

    /** The fight over ground: backdrop, fighters, hit spark, HUD and banners. */
    private void fight(Graphics g, int w, int ground) {
        int line = Font.getDefaultFont().getHeight();
        g.drawImage(images[4], 0, 0, Graphics.TOP | Graphics.LEFT);
        for (int p = 0; p < 2; p++) {
            // A 176-pixel-wide screen gives bars of 58 pixels, and 1000 health fills 29 of them.
            int c = fighter[p], bar = w / 2 - 30, left = p == 0 ? 28 : w / 2 + 2;
            // A dodge is drawn with the walking pose.
            int[] f = FighterMidlet.frameData[c][POSES[c][act[p] == DODGE ? WALK : act[p]]];
            // f[4] is the anchor's distance from the frame's left edge; mirrored, it lies f[2] -
            // f[4] from the left, so both facings keep the anchor at x.
            g.drawRegion(images[c], f[0], f[1], f[2], f[3], face[p] < 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
                (x[p] >> 16) - (face[p] < 0 ? f[2] - f[4] : f[4]), ground - (y[p] >> 16) - f[5],
                Graphics.TOP | Graphics.LEFT);
            g.drawImage(images[7 + 2 * c], p == 0 ? 2 : w - 2, 2, Graphics.TOP | (p == 0 ? Graphics.LEFT : Graphics.RIGHT));
            g.setColor(0xFF0000);
            g.fillRect(left, 4, bar * hp[p] / HP, 6);
            g.setColor(0xFFFF00);
            g.fillRect(left, 14, bar * gauge[p] / FULL, 4);
            g.setColor(0xFFFFFF);
            g.drawRect(left, 4, bar, 6);
            g.drawRect(left, 14, bar, 4);
            g.drawString(FighterMidlet.characterNamesShort[c], left, 20, Graphics.TOP | Graphics.LEFT);
            g.drawString(FighterMidlet.statusLabels[2], left + bar, 20, Graphics.TOP | Graphics.RIGHT);
            // A combo counter shows from two hits, each fighter's on its own line.
            if (combo[p] >= 2) {
                g.drawString(combo[p] + " " + FighterMidlet.infoTexts[10], w / 2, 20 + (2 + p) * line,
                    Graphics.TOP | Graphics.HCENTER);
            }
        }
        // Survival shows its win count and practice its title.
        if (mode > 0) {
            g.drawString(mode == 2 ? FighterMidlet.statusLabels[0] : FighterMidlet.infoTexts[9] + wins, w / 2,
                20 + line, Graphics.TOP | Graphics.HCENTER);
        }
        if (spark > 0) {
            int[] f = FighterMidlet.frameData[3][6];
            g.drawRegion(images[3], f[0], f[1], f[2], f[3], Sprite.TRANS_NONE, sparkX - f[4], ground - sparkY - f[5],
                Graphics.TOP | Graphics.LEFT);
        }
        // Image 6 shows for the first BANNER ticks of a fight and image 5 during the KO freeze.
        if (timer < BANNER || ko > 0) {
            g.drawImage(images[ko > 0 ? 5 : 6], w / 2, ground / 2, Graphics.VCENTER | Graphics.HCENTER);
        }
    }
}
