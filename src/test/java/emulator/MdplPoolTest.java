package emulator;

import static emulator.Phone.*;
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The pool game played, on one game started from the launcher's page 3: a quick match against the
 * AI, a frame won, the career ladder with its speech and the trick it unlocks, training, then the
 * rules the play rests on and the 60 s cap. Positions are pixels of the table (x right, y down) turned into the physics'
 * 14-bit fixed point with y up. shotState: 1 aim, 2 power, 3 ball in hand, 4 AI, 5 rolling.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MdplPoolTest {

    static Object canvas() throws Exception {
        return get(type("MDPL.Launcher"), "canvas");
    }

    static Class<?> game() throws Exception {
        return type("MDPL.GameCanvas2");
    }

    static Object my(String field) throws Exception {
        return get(canvas(), field);
    }

    static int num(String field) throws Exception {
        return ((Number) my(field)).intValue();
    }

    static int top() throws Exception {
        return ((int[]) my("screenStack"))[num("stackTop")];
    }

    /** Waits for the screen on top, and for the frame that entered it to end. */
    static void waitTop(int screen, long ms) throws Exception {
        waitFor("screen " + screen, ms, () -> canvas() != null && top() == screen);
        int frame = num("frameCounter");
        waitFor("a frame on screen " + screen, 2000, () -> num("frameCounter") > frame);
    }

    static Object ball(int n) throws Exception {
        return ((Object[]) my("balls"))[n];
    }

    static boolean potted(int n) throws Exception {
        return (Boolean) get(ball(n), "removed");
    }

    /** Runs while no frame is drawn, so the game's thread leaves the fields alone. */
    static void still(Phone.Condition change) throws Exception {
        set(type("MDPL.Launcher"), "hidden", true);
        Thread.sleep(200);
        waitFor("no frame being drawn", 2000, () -> !(Boolean) my("painting"));
        try {
            change.holds();
        } finally {
            set(type("MDPL.Launcher"), "hidden", false);
        }
    }

    /**
     * Ball n in play and at rest at table pixel (x, y), as placeBall puts it. Fields only: methods
     * called often through reflection would be compiled into the program's class loader.
     */
    static void place(int n, int x, int y) throws Exception {
        Object b = ball(n);
        Object p = get(b, "physics");
        set(b, "x", x << 14);
        set(b, "y", -(y << 14));
        set(p, "x", x << 14);
        set(p, "y", -(y << 14));
        for (Object o : new Object[] {b, p}) {
            set(o, "removed", false);
            set(o, "settled", true);
        }
        Object sprite = get(b, "sprite");
        set(sprite, "x", num("tableX") + x);
        set(sprite, "y", num("tableY") + y);
    }

    /** Ball n off the table, as if potted (its sprite stays drawn). */
    static void clear(int n) throws Exception {
        Object b = ball(n);
        set(b, "removed", true);
        set(get(b, "physics"), "removed", true);
    }

    /** The aim, a direction in table pixels (y down). */
    static void aim(int dx, int dy) throws Exception {
        int[] aim = (int[]) my("startPoint");
        double length = Math.sqrt(dx * dx + dy * dy);
        aim[0] = (int) Math.round(dx * 16384 / length);
        aim[1] = (int) Math.round(-dy * 16384 / length);
    }

    /** The human's shot: the power swings from the choose key until it reaches power, and goes. */
    static void shoot(int power) throws Exception {
        waitFor("the human's aim", 8000, () -> num("shotState") == 1 && num("commandIndex") < 0);
        press(SELECT);
        waitFor("the power", 3000, () -> num("lastSpeed") >= power);
        press(SELECT);
        waitFor("the shot", 2000, () -> num("shotState") != 2);
    }

    /** The human's turn, aiming or with the cue ball in hand, and no text shown. */
    static void humanTurn(long ms) throws Exception {
        waitFor("the human's turn", ms, () -> num("bankIndex") == 0 && (num("shotState") == 1 || num("shotState") == 3)
                && num("commandIndex") < 0);
    }

    /** From here the human aims, the cue ball not in hand. */
    static void aiming() throws Exception {
        set(game(), "ballInHand", false);
        set(game(), "shotState", 1);
    }

    static void waitRest(long ms) throws Exception {
        waitFor("the balls at rest", ms, () -> num("shotState") != 5);
    }

    @Test
    public void a_aQuickMatchBreaksAndTheAiTakesItsTurn() throws Exception {
        toMenu("src/main/jad/SellaNia.jad");
        startGame(3);
        waitTop(37, 25000);
        waitFor("the carousel", 3000, () -> !(Boolean) my("listDirty"));
        press(SELECT);
        waitTop(33, 8000);
        press(SELECT);
        waitTop(17, 15000);
        // the opponent's greeting, then the human aims, under a tip that slides up and a key sends
        // away; left turns the aim
        waitFor("the tip", 8000, () -> num("panelState") == 2);
        assertTrue(linked(my("infoBox")));
        assertEquals(194, get(my("infoBox"), "y"));
        press(RIGHT);
        waitFor("the tip gone", 3000, () -> num("panelState") == 0);
        assertFalse(linked(my("infoBox")));
        waitFor("the human's aim", 5000, () -> num("shotState") == 1 && num("commandIndex") < 0);
        assertTrue(linked(get(my("cueStick"), "sprite")) && linked(my("aimOverlay")));
        press(LEFT);
        assertTrue(((int[]) my("startPoint"))[0] < 0);
        int x1 = (Integer) get(ball(1), "x");
        shoot(12000);
        waitRest(10000);
        assertNotEquals(x1, get(ball(1), "x"));
        // the referee's verdict decides the turn: a foul or bit 2 passes it to the AI
        int flags = num("ruleFlags");
        boolean passes = (flags & (2 | 512 | 262144)) != 0 || (Boolean) get(get(ball(0), "physics"), "removed");
        assertEquals(passes ? 1 : 0, num("bankIndex"));
        if (passes) {
            waitFor("the AI's shot", 15000, () -> num("shotState") == 5);
            waitRest(10000);
        }
        humanTurn(30000);
    }

    /** The human's masks: player p's balls to pot (word 0) and to hit first (word 1). */
    static void groups(int first, int second) throws Exception {
        int[] masks = (int[]) my("playerMasks");
        masks[0] = masks[1] = first;
        masks[4] = masks[5] = second;
    }

    @Test
    public void b_aPotGivesTheGroupAndAScratchTheBallInHand() throws Exception {
        set(game(), "playTimeMs", 0L);
        humanTurn(10000);
        still(() -> {
            aiming();
            for (int n = 2; n < 16; n++) clear(n);
            place(0, 80, 102);
            place(1, 40, 102);
            groups(65278, 65278);
            set(game(), "openTable", true);
            aim(-1, 0);
            return true;
        });
        shoot(7000);
        waitRest(8000);
        // ball 1 in the side pocket: the solids are the human's, who plays on
        assertTrue(potted(1));
        assertEquals(254, ((int[]) my("playerMasks"))[0] & 254);
        assertEquals(65024, ((int[]) my("playerMasks"))[4] & 65024);
        assertEquals(false, my("openTable"));
        assertEquals(0, num("bankIndex"));
        // the turn that follows says which group is the human's
        Object solids = call(game(), "stringAt", 65605);
        waitFor("the group's message", 3000, () -> num("commandIndex") >= 0
                && solids.equals(((String[]) my("commands"))[num("commandIndex")]));
        assertEquals((short) 3, get(((Object[]) my("navButtons"))[0], "frame"));
        // the cue ball alone into the pocket: a foul, the AI plays with the cue ball in hand
        still(() -> {
            place(0, 40, 102);
            aim(-1, 0);
            return true;
        });
        shoot(5000);
        waitRest(8000);
        assertTrue((num("ruleFlags") & 64) != 0);
        assertEquals(1, num("bankIndex"));
        assertFalse(potted(0));
        waitFor("the AI's shot", 15000, () -> num("shotState") == 5);
        waitRest(10000);
    }

    @Test
    public void c_aFrameEndsWithItsResults() throws Exception {
        set(game(), "playTimeMs", 0L);
        humanTurn(20000);
        // the solids all potted, the 8 ball legally into the side pocket wins
        still(() -> {
            aiming();
            for (int n = 1; n < 16; n++) clear(n);
            place(0, 80, 102);
            place(8, 40, 102);
            groups(254 | 256, 65024);
            aim(-1, 0);
            return true;
        });
        shoot(7000);
        waitTop(64, 8000);
        assertTrue(((int[][]) my("tallies"))[0][0] > 0);
        assertTrue(num("potBonus") > 0);
        // then whether to play on, yes first
        press(SELECT);
        waitTop(29, 5000);
        assertEquals(0, num("selectedChoice"));
        assertTrue(linked(((Object[]) my("choiceButtons"))[1]));
    }

    @Test
    public void ca_theMatchPlaysOnFromTheLag() throws Exception {
        set(game(), "playTimeMs", 0L);
        press(SELECT);
        waitTop(66, 3000);
        waitTop(17, 15000);
        // the cue ball alone behind the head string, the human lags first
        waitFor("the lag", 3000, () -> num("difficulty") == 3 && num("shotState") == 1);
        for (int n = 1; n < 16; n++) {
            assertTrue(potted(n));
        }
        assertEquals(-(170 << 14), get(ball(0), "y"));
        still(() -> {
            aim(0, -1);
            return true;
        });
        shoot(9000);
        // its ball stays where it stopped, the cue ball is back for the AI's lag
        waitFor("the human's lag judged", 10000, () -> (Boolean) my("isDualMode"));
        assertFalse(potted(15));
        waitFor("the AI's lag", 15000, () -> num("shotState") == 5 && num("bankIndex") == 1);
        waitFor("the lag decided", 20000, () -> num("difficulty") == 4);
        // the player the verdict names breaks (2: the turn passes back to the human), from a full
        // rack
        assertFalse(potted(1));
        assertEquals((num("ruleFlags") & 2) != 0 ? 0 : 1, num("bankIndex"));
        leave();
    }

    @Test
    public void d_theCareerLadderSpeaksThenItsTrickWonMovesItOnAndUnlocks() throws Exception {
        set(game(), "playTimeMs", 0L);
        waitFor("the carousel", 3000, () -> !(Boolean) my("listDirty"));
        // the career entry is locked in the demo: its save slots are opened as choice 1 would
        still(() -> {
            set(canvas(), "bonusEnabled", 1);
            call(canvas(), "replaceScreen", 32);
            return true;
        });
        waitTop(32, 3000);
        // slot 0 in progress, three tries left, against the ladder's first opponent, who speaks
        // first (bit 0)
        still(() -> {
            ((int[][]) my("careerSlots"))[0] = new int[] {2, 1, 0, 150, 1, 3, 0};
            ((StringBuffer[][]) my("slotNames"))[0][0] = new StringBuffer("A");
            set(canvas(), "selectedChoice", 0);
            set(canvas(), "eraseSelected", false);
            return true;
        });
        press(SELECT);
        waitTop(17, 15000);
        int opponent = ((int[]) my("characters"))[1];
        Object speech = call(game(), "stringAt", (6 + opponent) << 16);
        waitFor("the speech", 8000, () -> num("commandIndex") >= 0 && speech.equals(((String[]) my("commands"))[num("commandIndex")]));
        assertEquals(6, num("shotState"));
        press(SELECT);
        // then the stage's trick shot, trick 0's layout: a try of the slot's spent by advanceRound,
        // judged at difficulty 4 in mode 3 (referee state 18)
        waitFor("the trick's aim", 8000, () -> num("shotState") == 1 && num("commandIndex") < 0);
        int[] slot = ((int[][]) my("careerSlots"))[0];
        assertEquals(0, slot[4]);
        assertEquals(4, num("difficulty"));
        assertEquals(3, num("playMode"));
        assertEquals(4, num("gameLevel"));
        assertEquals(2, slot[5]);
        assertEquals(2, num("triesLeft"));
        assertFalse(potted(1));
        // ball 1, at (30, 40), cut into the top left pocket: the trick made wins the stage
        still(() -> {
            aim(-2484, -10132);
            return true;
        });
        shoot(9000);
        waitTop(64, 8000);
        assertTrue(potted(1));
        // the next opponent, with a speech, and the score and unlocks of this one
        assertEquals(3, slot[4]);
        // the trick's bonus, two tries left: the whole of its rank's bonus, and the rank's bit,
        // which the save slots' list counts in its percentage
        assertEquals(150 + ((int[][]) my("rankTable"))[0][3], slot[3]);
        assertEquals(1, slot[6]);
        assertTrue(num("changeFlags") != 0);
        assertArrayEquals(slot, ints(call(game(), "loadRecord", 1)));
        press(SELECT);
        waitFor("the unlocks shown", 3000, () -> num("changeFlags") == 0);
        // the career plays on if the player wants, the trick's career text with its tries
        press(SELECT);
        waitTop(29, 3000);
        assertEquals(24, num("menuId"));
        assertEquals(call(game(), "stringAt", 23).toString().replace("%i", "1"), text(((Object[]) my("labelButtons"))[0]));
        press(DOWN);
        press(SELECT);
        waitFor("the ranking or the menu", 5000, () -> top() == 74 || top() == 37);
        // the trick unlocked is the seventh of the trick shots' list (locked in the demo, opened
        // as choice 3 would): past the sixth row it scrolls in at the bottom, and ends the list
        still(() -> {
            set(canvas(), "bonusEnabled", 3);
            call(canvas(), "replaceScreen", 70);
            return true;
        });
        waitTop(70, 3000);
        assertTrue(linked(my("scrollDownArrow")));
        Object[] rows = (Object[]) my("labelButtons");
        for (int i = 0; i < 7; i++) {
            press(DOWN);
        }
        assertEquals(6, num("levelCursor"));
        assertEquals(call(game(), "stringAt", 76), text(rows[5]));
        assertEquals(call(game(), "stringAt", 71), text(rows[0]));
        assertTrue(linked(my("scrollUpArrow")) && !linked(my("scrollDownArrow")));
        press(SOFT2);
        waitTop(37, 3000);
    }

    /** A save slot's record: its seven little-endian ints. */
    static int[] ints(Object record) {
        byte[] b = (byte[]) record;
        int[] v = new int[7];
        for (int i = 0; i < 7; i++) {
            v[i] = (b[4 * i] & 255) | (b[4 * i + 1] & 255) << 8 | (b[4 * i + 2] & 255) << 16 | b[4 * i + 3] << 24;
        }
        return v;
    }

    @Test
    public void e_trainingPotsItsBall() throws Exception {
        set(game(), "playTimeMs", 0L);
        // as at start-up, no table's list is made for the physics before the aim line is drawn
        set(type("MDPL.Body"), "world", null);
        // the training entry is locked in the demo: its exercises are opened as its choice would
        training(2);
        press(SELECT);
        waitTop(17, 15000);
        // the exercise's cues, then the aim
        Object cue = call(game(), "stringAt", 65540);
        waitFor("the exercise's cue", 10000, () -> num("commandIndex") >= 0
                && cue.equals(((String[]) my("commands"))[num("commandIndex")]));
        waitFor("the human's aim", 8000, () -> num("shotState") == 1);
        assertEquals(56, num("difficulty"));
        for (int n = 1; n < 16; n++) {
            assertEquals("ball " + n, n != 3, potted(n));
        }
        // the aim up the table meets ball 3, so the assist holds it on its centre, on the line to
        // the top left pocket: the keys alone pot it
        assertEquals(true, my("isNearest"));
        shoot(9000);
        waitTop(64, 8000);
        assertTrue(potted(3));
        press(SELECT);
        waitTop(37, 5000);
    }

    /** From play to the main menu, through the pause menu's last choice. */
    static void leave() throws Exception {
        press(SOFT1);
        waitTop(26, 3000);
        press(DOWN);
        press(DOWN);
        press(SELECT);
        waitTop(37, 5000);
    }

    /** The training's five exercises, behind the demo's lock, for main-menu choice 2 or 9. */
    static void training(int choice) throws Exception {
        still(() -> {
            set(canvas(), "bonusEnabled", choice);
            call(canvas(), "replaceScreen", 33);
            return true;
        });
        waitTop(33, 3000);
        assertEquals(5, num("choiceCount"));
    }

    @Test
    public void ea_aMissedExerciseIsOfferedAgain() throws Exception {
        set(game(), "playTimeMs", 0L);
        training(2);
        for (int i = 0; i < 5 && num("selectedChoice") != 1; i++) {
            press(num("selectedChoice") < 1 ? DOWN : UP);
        }
        press(SELECT);
        waitTop(17, 15000);
        waitFor("the human's aim", 15000, () -> num("shotState") == 1 && num("commandIndex") < 0);
        assertEquals(1, num("layoutType"));
        assertFalse(potted(1) || potted(3));
        // away from both balls: a miss
        still(() -> {
            aim(0, 1);
            return true;
        });
        shoot(4000);
        waitTop(29, 10000);
        press(SELECT);
        waitTop(17, 15000);
        waitFor("the exercise again", 15000, () -> num("shotState") == 1);
        assertEquals(-(76 << 14), get(ball(1), "y"));
        assertFalse(potted(1) || potted(3));
        leave();
    }

    @Test
    public void eb_choice9TrainsWithTheFirstCharacter() throws Exception {
        set(game(), "playTimeMs", 0L);
        training(9);
        press(SELECT);
        waitTop(17, 15000);
        waitFor("the human's aim", 15000, () -> num("difficulty") == 56 && num("shotState") == 1);
        assertEquals(0, ((int[]) my("characters"))[0]);
        // its left soft key's label is the round's own
        assertEquals(call(game(), "stringAt", 131089), text(((Object[]) my("buttons"))[0]));
        leave();
    }

    /** The quick match, choice 0 of the main menu, the short way round, to its game modes. */
    static void quickMatch() throws Exception {
        waitFor("the carousel", 3000, () -> !(Boolean) my("listDirty"));
        while (num("selectedChoice") != 0) {
            press(num("selectedChoice") > 5 ? DOWN : UP);
            waitFor("the carousel at rest", 2000, () -> num("scrollDelta") == 0 && num("scrollState") == 0);
        }
        press(SELECT);
        waitTop(33, 8000);
    }

    @Test
    public void ec_aLongGreetingPagesWithDownAndUp() throws Exception {
        set(game(), "playTimeMs", 0L);
        quickMatch();
        press(SELECT);
        waitTop(17, 15000);
        // the opponent's greeting, six lines: the box shows four, down pages it no further than
        // its last line, and up back
        int opponent = ((int[]) my("characters"))[1];
        Object greeting = call(game(), "stringAt", 917504 + ((int[]) get(game(), "offsetTable"))[opponent]);
        waitFor("the greeting", 5000, () -> num("commandIndex") >= 0 && greeting.equals(((String[]) my("commands"))[num("commandIndex")]));
        Object box = my("messageLabel");
        assertTrue(linked(my("scrollDownArrow")));
        press(DOWN);
        press(DOWN);
        assertEquals(4, get(box, "nextAnim"));
        assertTrue(linked(my("scrollUpArrow")) && !linked(my("scrollDownArrow")));
        press(UP);
        assertEquals(0, get(box, "nextAnim"));
        assertFalse(linked(my("scrollUpArrow")));
        press(SELECT);
        waitFor("the box gone", 2000, () -> num("commandIndex") < 0);
        // the pause menu's label that took the box's slot stays when the box is cleared again
        press(SOFT1);
        waitTop(26, 3000);
        call(game(), "clearDisplay");
        assertTrue(linked(box));
        press(SELECT);
        waitTop(17, 3000);
    }

    @Test
    public void f_theAimLineFindsTheContactAndTheBallsShareTheBlow() throws Exception {
        set(game(), "playTimeMs", 0L);
        waitFor("the human's aim", 8000, () -> num("shotState") == 1 && num("commandIndex") < 0);
        still(() -> {
            for (int n = 2; n < 16; n++) clear(n);
            place(0, 58, 150);
            place(1, 58, 100);
            set(game(), "inPlay", true);
            aim(0, -1);
            set(game(), "trajectoryDirty", true);
            return true;
        });
        // the prediction stops where the cue ball touches ball 1, which goes on straight
        waitFor("the aim line", 2000, () -> !(Boolean) my("trajectoryDirty"));
        assertSame(get(ball(1), "physics"), my("aimBody"));
        assertEquals(58, num("sceneX"));
        assertEquals(106, num("sceneY"), 1);
        assertTrue(num("aimY") < 100);
        shoot(6000);
        waitRest(8000);
        // head on, the cue ball stops at the contact and ball 1 runs on; the pair reaches the
        // canvas as (the ball struck, the ball that struck it)
        assertEquals(-106 << 14, (Integer) get(ball(0), "y"), 2 << 14);
        assertTrue((Integer) get(ball(1), "y") > -90 << 14);
        Object[] pair = ((Object[][]) my("collisionPairList"))[0];
        assertSame(ball(1), pair[0]);
        assertSame(ball(0), pair[1]);
    }

    @Test
    public void g_hittingTheOtherGroupFirstIsAFoulAndPassesTheTurn() throws Exception {
        set(game(), "playTimeMs", 0L);
        humanTurn(20000);
        still(() -> {
            aiming();
            for (int n = 1; n < 16; n++) clear(n);
            place(0, 58, 150);
            place(9, 58, 100);
            place(1, 30, 40);
            groups(254, 65024);
            set(game(), "openTable", false);
            aim(0, -1);
            return true;
        });
        shoot(6000);
        waitRest(8000);
        assertTrue((num("ruleFlags") & 512) != 0);
        assertEquals(1, num("bankIndex"));
        // the cue ball in hand, for the AI once its turn begins
        assertTrue((Boolean) my("ballInHand") || (Boolean) my("bonusFlag"));
        waitFor("the AI's shot", 15000, () -> num("shotState") == 5);
        waitRest(10000);
    }

    @Test
    public void h_theAiChoosesAPotAndTakesIt() throws Exception {
        set(game(), "playTimeMs", 0L);
        waitFor("a turn's start", 15000, () -> num("shotState") != 5 && num("shotState") != 4);
        still(() -> {
            for (int n = 1; n < 16; n++) clear(n);
            place(0, 80, 102);
            place(9, 40, 102);
            place(1, 58, 40);
            groups(254, 65024);
            set(game(), "openTable", false);
            set(game(), "bankIndex", 1);
            set(game(), "ballInHand", false);
            set(game(), "shotState", 0);
            return true;
        });
        waitFor("the AI's shot", 15000, () -> num("shotState") == 5);
        // its best route ends in a pocket
        Object[] node = ((Object[][]) my("levelData"))[((int[]) my("actions"))[num("bestSlot") * 3]];
        while (node[3] != null) {
            node = (Object[]) node[3];
        }
        assertEquals(2, get(node[0], "kind"));
        waitRest(10000);
        assertTrue(potted(9));
    }

    @Test
    public void ha_theAiSearchRunsItsLastPhaseAndStopsAtThePoolsEnd() throws Exception {
        set(game(), "playTimeMs", 0L);
        humanTurn(20000);
        still(() -> {
            // range 1 empty: phase 8 (bounces into range 1) closes range 4 at once, and phase 9,
            // the cue ball to range 4, still runs before the search ends (9, 10, then 11)
            int[][] ranges = (int[][]) my("nodeRanges");
            ranges[1][0] = ranges[1][1] = 0;
            set(game(), "bankShots", true);
            set(game(), "comboShots", true);
            set(game(), "searchPhase", 8);
            set(game(), "rangeOffset", 0);
            call(canvas(), "runPhases", 2);
            assertEquals(11, num("searchPhase"));
            // mode 2's walk along range 1 ends at the range's end, the pool's last entry
            int mode = num("playMode");
            set(game(), "playMode", 2);
            ranges[1][0] = 50;
            ranges[1][1] = 59;
            set(game(), "levelCount", 10);
            try {
                call(game(), "walkPath");
            } finally {
                set(game(), "playMode", mode);
            }
            assertEquals(-1, num("levelCount"));
            return true;
        });
    }

    @Test
    public void j_theSpinKeysOpenThePanelAndSelectClosesIt() throws Exception {
        set(game(), "playTimeMs", 0L);
        humanTurn(20000);
        still(() -> {
            aiming();
            return true;
        });
        press('1');
        assertTrue(linked(my("spinPanel")));
        assertTrue(((int[]) my("spinOffset"))[0] < 0);
        press(SELECT);
        assertFalse(linked(my("spinPanel")));
        assertEquals(1, num("shotState"));
    }

    @Test
    public void k_theCueBallInHandShowsWhereItMayGo() throws Exception {
        set(game(), "playTimeMs", 0L);
        humanTurn(20000);
        still(() -> {
            set(game(), "ballInHand", true);
            set(game(), "behindHeadString", false);
            set(game(), "shotState", 0);
            return true;
        });
        waitFor("the cue ball in hand", 2000, () -> num("shotState") == 3);
        // from its spot, the outline's left side pulsing between the table's colour and white
        assertEquals(-2408448, get(ball(0), "y"));
        assertEquals(num("baseColor"), num("colorA"));
        assertEquals(0xffffff, num("colorB"));
        int[] pixel = new int[1];
        waitFor("the outline", 2000, () -> {
            call(my("backBuffer"), "getRGB", pixel, 0, 1, 15 + num("tableX"), 100 + num("tableY"), 1, 1);
            return (pixel[0] & 0xffffff) == num("colorNow") && num("colorNow") != 0;
        });
        assertTrue(linked(get(my("dialogNode"), "sprite")));
        press(SELECT);
        waitFor("the aim", 2000, () -> num("shotState") == 1);
        // the popup goes with the cue ball put down, and the aim line is drawn again
        assertFalse(linked(get(my("dialogNode"), "sprite")));
        set(game(), "trajectoryDirty", true);
        waitFor("the aim line", 2000, () -> !(Boolean) my("trajectoryDirty"));
    }

    @Test
    public void ka_mode1FramesTheCueBallInHandOnTheTable() throws Exception {
        set(game(), "playTimeMs", 0L);
        leave();
        // a quick match of mode 1, choice 1 of the game modes
        quickMatch();
        press(DOWN);
        press(SELECT);
        waitTop(17, 15000);
        humanTurn(20000);
        assertEquals(1, num("playMode"));
        // past the break, a foul puts the cue ball in hand
        still(() -> {
            set(game(), "inPlay", true);
            set(game(), "ballInHand", true);
            set(game(), "behindHeadString", false);
            set(game(), "shotState", 0);
            return true;
        });
        waitFor("the cue ball in hand", 2000, () -> num("shotState") == 3);
        // anywhere on the table: the outline's top and bottom are the table's, 13 and 191, moved
        // down by tableY
        int[] pixel = new int[1];
        for (int y : new int[] {13, 191}) {
            waitFor("the outline at " + y, 2000, () -> {
                call(my("backBuffer"), "getRGB", pixel, 0, 1, 30 + num("tableX"), y + num("tableY"), 1, 1);
                return (pixel[0] & 0xffffff) == num("colorNow") && num("colorNow") != num("baseColor");
            });
        }
    }

    static String text(Object item) throws Exception {
        return ((String[]) my("labels"))[(Integer) get(item, "anim")];
    }

    @Test
    public void y_twoPlayersPickTheirCharactersAndBothPlay() throws Exception {
        set(game(), "playTimeMs", 0L);
        // the two players' entry is locked in the demo: its character page is opened as choice 4
        // would
        still(() -> {
            set(canvas(), "bonusEnabled", 4);
            set(game(), "gameLevel", 2);
            set(game(), "controllers", new int[] {-1, -1});
            set(game(), "bankIndex", 0);
            call(canvas(), "replaceScreen", 53);
            return true;
        });
        waitTop(53, 3000);
        press(SELECT);
        // the second player picks another character, under its own heading
        waitFor("player 2's pick", 3000, () -> num("bankIndex") == 1 && top() == 53);
        String heading = call(game(), "stringAt", 131118) + "|" + call(game(), "stringAt", 50);
        assertEquals(heading, ((String[]) my("labels"))[(Integer) get(((Object[]) my("labelButtons"))[1], "anim")]);
        press(SELECT);
        waitTop(33, 3000);
        int[] picks = (int[]) my("characters");
        assertNotEquals(picks[0], picks[1]);
        press(SELECT);
        waitTop(17, 20000);
        // player 2's turn is a player's aim, not the AI's search
        waitFor("player 1's aim", 8000, () -> num("shotState") == 1 && num("bankIndex") == 0 && num("commandIndex") < 0);
        // player 1 plays away from the balls, which passes the turn
        still(() -> {
            aim(0, 1);
            return true;
        });
        shoot(2000);
        waitRest(8000);
        waitFor("player 2's turn", 15000, () -> num("bankIndex") == 1 && (num("shotState") == 1 || num("shotState") == 3)
                && num("commandIndex") < 0);
        if (num("shotState") == 3) {
            press(SELECT);
        }
        waitFor("player 2's aim", 3000, () -> num("shotState") == 1 && num("bankIndex") == 1);
    }

    @Test
    public void z_theCapEndsPlayAfter60s() throws Exception {
        waitFor("play", 5000, () -> top() == 17);
        set(game(), "playTimeMs", 59000L);
        waitFor("the launcher", 10000, () -> launcher() != null);
        waitState(3, 5000);
        assertEquals(3, get(launcher(), "menuPage"));
    }

    /**
     * Whether a sprite is on its layer, read off the layers' fields: a method called often through
     * reflection would be compiled into the program's class loader.
     */
    static boolean linked(Object sprite) throws Exception {
        return MdplTest.linked(sprite);
    }
}
