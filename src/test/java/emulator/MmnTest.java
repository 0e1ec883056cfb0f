package emulator;

import static emulator.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The village game from the launcher's page 4 to a new game, its screens, a saved game and the way
 * back, on one running game: each job, then the rules it rests on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MmnTest {

    static Class<?> canvas() throws Exception {
        return type("MMN.GameCanvas2");
    }

    static Class<?> villager() throws Exception {
        return type("MMN.Villager");
    }

    static int screen() throws Exception {
        return (Integer) get(canvas(), "screenId");
    }

    static int stage() throws Exception {
        return (Byte) get(canvas(), "stage");
    }

    static void waitScreen(int screen, int stage) throws Exception {
        // Past the screen's first frame, which sets it up.
        waitFor("screen " + screen + "/" + stage, 5000, () -> screen() == screen && (stage < 0 || stage() == stage)
                && (Integer) get(canvas(), "blinkTick") > 0);
    }

    static int cursor() throws Exception {
        return (Integer) get(canvas(), "cursor");
    }

    /** Presses a key and waits for what it does (a slow machine may take frames to see it). */
    static void step(int code, Condition done) throws Exception {
        press(code);
        waitFor("a key's effect", 5000, done);
    }

    static Object player() throws Exception {
        return ((Object[]) get(canvas(), "villagers"))[0];
    }

    static int[] stats() throws Exception {
        return (int[]) get(player(), "stats");
    }

    static int row() throws Exception {
        return ((int[]) get(canvas(), "menuState"))[0];
    }

    static Object cell(int k) throws Exception {
        return ((Object[]) get(canvas(), "villagers"))[k];
    }

    static Class<?> world() throws Exception {
        return type("MMN.WorldRenderer");
    }

    static int[] at() throws Exception {
        return ((int[]) get(player(), "position")).clone();
    }

    static java.util.Vector<?> messages() throws Exception {
        return (java.util.Vector<?>) get(villager(), "messages");
    }

    /** Holds a key down, as walking does. */
    static void hold(int code, long ms) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep(ms);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(150);
    }

    /** Holds a key down until the walk gets where it should. */
    static void walk(int code, Condition there) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        try {
            waitFor("the walk", 10000, there);
        } finally {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        }
        Thread.sleep(150);
    }

    /** Reads the queued messages away, one a key. */
    static void dismiss() throws Exception {
        waitScreen(8, 17);
        while (!messages().isEmpty()) {
            int left = messages().size();
            step(SELECT, () -> messages().size() < left);
        }
        waitScreen(8, 0);
    }

    /** Moves a menu's highlight to the row and chooses it. */
    static void choose(int row) throws Exception {
        while (row() != row) {
            int was = row();
            step(DOWN, () -> row() != was);
        }
        press(SELECT);
    }

    /** The pixels of the parts the player is drawn in: the rows of its palette in its body's sheet. */
    static java.util.List<Integer> lookPixels() throws Exception {
        int body = stats()[0];
        Image[] images = ((Image[][]) get(((Object[]) get(canvas(), "bodySheets"))[body], "images"))[((byte[]) get(player(), "flags"))[15]];
        byte[] kinds = ((byte[][]) get(canvas(), "frameKinds"))[body];
        java.util.List<Integer> pixels = new java.util.ArrayList<>();
        for (int row = 0; row < kinds.length; row++) {
            if (kinds[row] >= 0) {
                int[] rgb = new int[images[row].getWidth() * images[row].getHeight()];
                images[row].getRGB(rgb, 0, images[row].getWidth(), 0, 0, images[row].getWidth(), images[row].getHeight());
                for (int p : rgb) pixels.add(p);
            }
        }
        return pixels;
    }

    /** The villagers' services (the fourth topic) open the hairdresser: the second cut, in the next colour. */
    static void buySecondCut() throws Exception {
        press(SELECT);
        waitScreen(8, 19);
        choose(3);
        choose(1);
        waitScreen(18, 62);
        press(DOWN);
        press(DOWN);
        press(SELECT);
        waitScreen(18, 63);
        press(RIGHT);
        press(SELECT);
        waitScreen(18, 62);
    }

    @BeforeClass
    public static void startPhone() throws Exception {
        toMenu("src/main/jad/SellaNia.jad");
        startGame(4);
    }

    @Test
    public void a_loadingRunsToTheSoundQuestion() throws Exception {
        waitFor("the game's canvas", 5000, () -> current().getClass().getName().equals("MMN.GameCanvas2"));
        assertNull(launcher());
        waitScreen(6, -1);
        assertNotNull(get(get(canvas(), "font"), "charMap"));
        assertEquals(45, get(villager(), "statCount"));
        assertEquals(2, ((Object[]) get(canvas(), "frameGroups")).length);
        assertNotNull(get(type("MMN.SoundPlayer"), "random"));
        assertEquals("835", call(type("MMN.SoundPlayer"), "getString", 835));
    }

    @Test
    public void b_optionsMenuWithTheDemoLocks() throws Exception {
        press(SELECT);
        waitScreen(5, 32);
        assertEquals(Boolean.TRUE, get(type("MMN.SoundPlayer"), "enabled"));
        // Without a saved game, continue stays on the title, marked BLOQUE.
        choose(1);
        assertEquals(1, get(canvas(), "selectedRow"));
        assertEquals(5, screen());
        choose(2);
        waitScreen(19, -1);
        press(SELECT);
        assertEquals(Boolean.FALSE, get(type("MMN.SoundPlayer"), "enabled"));
        // The automatic save and the difficulty are locked in the demo.
        choose(1);
        assertEquals(1, get(canvas(), "selectedRow"));
        choose(2);
        assertEquals(2, get(canvas(), "selectedRow"));
        assertEquals((byte) 0, get(canvas(), "menuMode"));
        assertEquals((byte) 2, get(canvas(), "difficulty"));
        choose(3);
        waitScreen(5, 32);
    }

    @Test
    public void c_newGameGoesThroughCharacterCreationIntoTheVillage() throws Exception {
        choose(0);
        waitScreen(17, -1);
        assertEquals(50, stats()[35]);
        step(RIGHT, () -> stats()[0] == 1);
        assertTrue(stats()[1] >= 417 && stats()[1] < 429);
        assertSame(((Object[]) get(canvas(), "bodySheets"))[1], get(((Object[]) get(canvas(), "sprites"))[0], "sheet"));
        // A select a step; the top's colour at step 4; the summary is 63.
        for (int c : new int[] {1, 2, 3, 4}) step(SELECT, () -> cursor() == c);
        step(RIGHT, () -> stats()[7] == 1);
        for (int c : new int[] {5, 6, 63}) step(SELECT, () -> cursor() == c);
        press(SELECT);
        waitScreen(7, -1);
        for (int c : new int[] {1, 2, 3}) step(SELECT, () -> cursor() == c);
        press(SELECT);
        // The village: a level change, then the welcome messages (event timer 1, due 333 units after
        // 09:00).
        waitScreen(8, 17);
        assertEquals("847", messages().get(0));
        dismiss();
        // What is worn at the start is owned, with its colour.
        assertEquals(1, call(villager(), "getOwnedColour", stats()[6], -1));
        assertEquals(0, get(canvas(), "currentLevel"));
    }

    @Test
    public void ca_theNearestVillagerTalks() throws Exception {
        // The player starts on the crossing; villager 1 stands two cells left: the nearest, it greets
        // (reaction: action 2).
        assertEquals(1, get(world(), "nearestIdx"));
        assertEquals((byte) 2, ((byte[]) get(cell(1), "flags"))[2]);
        press(SELECT);
        waitScreen(8, 19);
        assertEquals(1, get(world(), "hoverIdx"));
        // The topics, then chat: its script raises the mood by 12, into the band whose rule (an
        // ordinary villager, the first time) queues two messages.
        assertEquals(5, ((int[]) get(canvas(), "menuState"))[1]);
        choose(0);
        assertEquals(12, ((int[]) get(cell(1), "stats"))[39]);
        assertEquals("[761, 762]", messages().toString());
        dismiss();
        assertEquals(-1, get(world(), "hoverIdx"));
    }

    @Test
    public void cb_moodsAndMoneyChangeByTheScripts() throws Exception {
        int[] mood = (int[]) get(cell(1), "stats");
        // Asking for money, politely: a villager in a good mood (10 or more) gives 20 and minds it.
        press(SELECT);
        waitScreen(8, 19);
        choose(2);
        assertEquals(3, ((int[]) get(canvas(), "menuState"))[1]);
        choose(0);
        choose(0);
        waitScreen(8, 0);
        assertEquals(70, stats()[35]);
        assertEquals(2, mood[39]);
        assertArrayEquals(new byte[] {2, 0, 0}, (byte[]) get(canvas(), "talkChoices"));
        // Now it refuses (message 73) and likes it less.
        press(SELECT);
        waitScreen(8, 19);
        choose(2);
        choose(0);
        choose(0);
        assertEquals("[73]", messages().toString());
        dismiss();
        assertEquals(70, stats()[35]);
        assertEquals(-3, mood[39]);
    }

    @Test
    public void cba_aClosingMessageShowsWithoutItsMark() throws Exception {
        // Asked about the day, villager 1 says '!74': it shows as 74 and the village goes on.
        press(SELECT);
        waitScreen(8, 19);
        choose(2);
        choose(1);
        waitFor("the message", 3000, () -> "[74]".equals(messages().toString()) && stage() == 17);
        dismiss();
    }

    @Test
    public void cbb_aPropIsBoughtInItsOwnColour() throws Exception {
        // The place's things (the services' fourth subject): the fourth prop, a tree, in the next
        // colour of the world sheet, costs 20; the ground and the other props keep theirs.
        Object sheet = ((Object[]) get(world(), "spriteSets"))[0];
        press(SELECT);
        waitScreen(8, 19);
        choose(3);
        choose(3);
        waitScreen(18, 48);
        for (int k = 1; k <= 3; k++) {
            int prop = k;
            step(DOWN, () -> (Integer) get(world(), "selectedIndex") == prop);
        }
        press(SELECT);
        waitScreen(18, 49);
        assertEquals(0, get(sheet, "currentPalette"));
        press(RIGHT);
        assertEquals(1, get(sheet, "currentPalette"));
        press(SELECT);
        assertEquals(50, stats()[35]);
        press(SOFT2);
        waitScreen(18, 48);
        press(SOFT2);
        waitScreen(8, 0);
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0, 0}, ((byte[][]) get(world(), "propPalettes"))[0]);
        // Opened again, the page shows the tree in it and the house before it in its own.
        press(SELECT);
        waitScreen(8, 19);
        choose(3);
        choose(3);
        waitScreen(18, 48);
        assertEquals(1, get(sheet, "currentPalette"));
        step(UP, () -> (Integer) get(world(), "selectedIndex") == 2 && (Integer) get(sheet, "currentPalette") == 0);
        press(SOFT2);
        waitScreen(8, 0);
    }

    @Test
    public void cc_aVillagersQuestionIsAnswered() throws Exception {
        // Two cells down villager 3 blocks the way: the scripted character 18 asks (a yes/no dialog).
        hold(DOWN, 1000);
        assertEquals(3 * 256 - 128, at()[1] - 10 * 256, 40);
        assertEquals(3, get(world(), "nearestIdx"));
        press(SELECT);
        assertEquals("728", get(villager(), "dialogText"));
        press(LEFT);
        press(SELECT);
        // Yes costs 10 and is thanked for; the SELECT that answers chooses no topic of the talk.
        assertEquals(40, stats()[35]);
        assertEquals("[750]", messages().toString());
        dismiss();
        assertEquals(0, ((int[]) get(cell(3), "stats"))[39]);
        assertEquals(-1, get(world(), "hoverIdx"));
    }

    @Test
    public void cca_aRewardMessageDressesThePlayer() throws Exception {
        // Asked again, villager 3 says '%731': a reward by its stat 41 (40: the row of 40 to 100,
        // bottoms the player doesn't own, in another colour), put on and named in the message.
        assertEquals(40, ((int[]) get(cell(3), "stats"))[41]);
        int top = stats()[6];
        int bottoms = stats()[8];
        press(SELECT);
        waitFor("the reward", 3000, () -> messages().size() == 1 && ((String) messages().get(0)).startsWith("731") && stage() == 17);
        assertEquals("731" + call(type("MMN.SoundPlayer"), "getString", ((int[]) get(cell(3), "stats"))[1]) + "885882",
                messages().get(0));
        assertEquals(top, stats()[6]);
        assertNotEquals(bottoms, stats()[8]);
        assertEquals(stats()[9], call(villager(), "getOwnedColour", -1, stats()[8]));
        dismiss();
        assertEquals(-1, get(world(), "hoverIdx"));
    }

    @Test
    public void cd_thePlayerWalksTheVillageWithTheCamera() throws Exception {
        // Up the path the tree (cell 10, 8) stops the player in cell 9.
        hold(UP, 1500);
        int[] here = at();
        assertEquals(9, here[1] >> 8);
        assertEquals(10 * 256 + 128, here[0]);
        // Right, down the screen: past the zone's edge the camera moves one screen over (stage 1),
        // then the wall round the village stops the player in cell 18.
        assertEquals(-88, get(world(), "scrollX"));
        hold(RIGHT, 4500);
        waitScreen(8, 0);
        assertEquals(88, get(world(), "scrollX"));
        assertEquals(18, at()[0] >> 8);
        assertEquals(here[1], at()[1]);
    }

    @Test
    public void ce_theClockRunsTheHourAndWeatherChange() throws Exception {
        long clock = (Long) get(world(), "clock");
        Thread.sleep(1000);
        // A game minute a second, from 09:00.
        assertTrue((Long) get(world(), "clock") - clock >= 500);
        set(world(), "clock", 11 * 60000L - 1000);
        waitFor("11:00", 3000, () -> ((byte[]) get(world(), "vars"))[2] == 11);
        // Day 2 is wet.
        set(world(), "clock", 2 * 1440000L - 1000);
        assertFalse((Boolean) call(world(), "isRainy"));
        waitFor("day 2", 3000, () -> (Long) get(world(), "clock") >= 2 * 1440000L);
        assertTrue((Boolean) call(world(), "isRainy"));
        // Midnight is night; the day starts at 07:00.
        assertEquals(1, get(world(), "timeOfDay"));
        set(world(), "clock", 2 * 1440000L + 7 * 60000L);
        waitFor("day", 3000, () -> (Integer) get(world(), "timeOfDay") == 0);
    }

    @Test
    public void cf_villagersWalkTheirPathsAndGreetThoseNear() throws Exception {
        // Villager 2 walks its square (action 1, nodes 0 to 3); villager 1, far now, stands again.
        byte[] walker = (byte[]) get(cell(2), "flags");
        int[] from = ((int[]) get(cell(2), "position")).clone();
        Thread.sleep(600);
        assertEquals(1, walker[2]);
        assertTrue(walker[18] >= 0 && walker[18] <= 3);
        assertFalse(java.util.Arrays.equals(from, (int[]) get(cell(2), "position")));
        assertEquals(0, ((byte[]) get(cell(1), "flags"))[2]);
        assertEquals(0, ((byte[]) get(cell(1), "flags"))[3]);
    }

    @Test
    public void cg_aMoodOf30MakesAFriend() throws Exception {
        int[] mood = (int[]) get(cell(1), "stats");
        mood[39] = 25;
        call(cell(1), "changeStat", 39, 10);
        assertEquals(1, stats()[36]);
        assertEquals("[677]", messages().toString());
        dismiss();
        // Up to 50 and back to 40 it stays a friend; below 30 it is one no more.
        call(cell(1), "changeStat", 39, 20);
        dismiss();
        call(cell(1), "changeStat", 39, -10);
        int friends = stats()[36];
        call(cell(1), "changeStat", 39, -20);
        assertEquals(1, friends);
        assertEquals(0, stats()[36]);
    }

    @Test
    public void ch_cooldownsCountGameMinutes() throws Exception {
        // Stat 25 rises by one each 60 game minutes.
        long[] cooldowns = (long[]) get(villager(), "cooldowns");
        int before = stats()[25];
        cooldowns[25] = 1;
        waitFor("a minute", 3000, () -> cooldowns[25] == 60);
        assertEquals(before + 1, stats()[25]);
    }

    @Test
    public void ci_aVillagerSaysItsPieceInItsSpeechBubble() throws Exception {
        // Down to row 11, left to column 8, then down until villager 4 (7, 14) is the nearest: met
        // the first time, the scripted character 4 says '~625' in its speech bubble, then 630, and
        // the talk follows.
        walk(DOWN, () -> at()[1] >= 11 * 256 + 128);
        walk(LEFT, () -> at()[0] <= 8 * 256 + 128);
        walk(DOWN, () -> (Integer) get(world(), "nearestIdx") == 4);
        waitScreen(8, 0);
        press(SELECT);
        waitScreen(8, 17);
        assertEquals("[~625, 630]", messages().toString());
        waitFor("the bubble", 3000, () -> "625".equals(get(villager(), "bubbleText")));
        step(SELECT, () -> messages().size() == 1);
        press(SELECT);
        waitScreen(8, 19);
        press(SOFT2);
        waitScreen(8, 0);
    }

    @Test
    public void d_statusMapAndShopScreensOpenAndWork() throws Exception {
        press(SOFT1);
        waitScreen(8, 21);
        choose(0);
        waitScreen(16, 26);
        press(RIGHT);
        waitScreen(16, 27);
        press(SOFT2);
        waitScreen(8, 0);

        // The map: a journey from place 0 to place 1 costs 60.
        ((byte[]) get(villager(), "eventFlags"))[24] = 1;
        stats()[35] = 130;
        press(SOFT1);
        waitScreen(8, 21);
        choose(1);
        waitScreen(15, 0);
        press(RIGHT);
        assertEquals(1, get(canvas(), "cursor"));
        press(SELECT);
        waitScreen(15, 77);
        press(SELECT);
        waitScreen(8, -1);
        waitFor("the new level", 3000, () -> stage() == 0 && (Integer) get(canvas(), "currentLevel") == 24);
        assertEquals(70, stats()[35]);

        // At the hairdresser the second cut, in another colour, costs 10.
        buySecondCut();
        assertEquals(60, stats()[35]);
        assertEquals(1, stats()[4]);
        press(SOFT2);
        waitScreen(8, 0);

        // And the clothes shop: the first top not owned, in the next colour, at its price for this
        // body.
        press(SELECT);
        waitScreen(8, 19);
        choose(3);
        choose(0);
        waitScreen(18, 40);
        int row = 1;
        while ((Integer) call(villager(), "getOwnedColour", row - 1, -1) != -1) row++;
        int colour = stats()[7];
        while (((int[]) get(canvas(), "contextData"))[1] != row) press(DOWN);
        press(SELECT);
        waitScreen(18, 42);
        press(RIGHT);
        press(SELECT);
        waitScreen(18, 40);
        assertEquals(60 - ((byte[][][]) get(canvas(), "costTable"))[1][0][row], stats()[35]);
        assertEquals(row - 1, stats()[6]);
        assertEquals((colour + 1) % 8, stats()[7]);
        assertEquals(stats()[7], call(villager(), "getOwnedColour", row - 1, -1));
        press(SOFT2);
        waitScreen(8, 0);

        // The wardrobe lists the owned tops and puts one on.
        press(SOFT1);
        waitScreen(8, 21);
        choose(2);
        waitScreen(18, 59);
        assertEquals(2, get(canvas(), "maxIndex"));
        press(DOWN);
        press(SELECT);
        assertEquals(0, stats()[6]);
        assertEquals(1, stats()[7]);
        press(SOFT2);
        waitScreen(8, 0);
    }

    @Test
    public void da_theBankKeepsMoneyForTheStory() throws Exception {
        // Paying 20 in (the services' third subject) at story step 44: a balance of 2000 moves the
        // story on (766, step 45).
        ((byte[]) get(world(), "vars"))[0] = 44;
        set(world(), "bankBalance", 1980);
        stats()[35] = 25;
        press(SELECT);
        waitScreen(8, 19);
        choose(3);
        choose(2);
        waitScreen(8, 17);
        assertEquals(5, stats()[35]);
        assertEquals(2000, get(world(), "bankBalance"));
        assertEquals("[766]", messages().toString());
        assertEquals(45, ((byte[]) get(world(), "vars"))[0]);
        dismiss();
        // With 5 left the bank refuses (an alert, 434).
        press(SELECT);
        waitScreen(8, 19);
        choose(3);
        choose(2);
        waitScreen(8, 17);
        assertEquals("[#434]", messages().toString());
        assertEquals(2000, get(world(), "bankBalance"));
        dismiss();
    }

    @Test
    public void db_aHomesWallsAndFloorAreBoughtAndKept() throws Exception {
        // A home (the services' fifth subject) is priced by this place's prop, whose inside costs
        // 10, though the prop chosen last was the village's fourth: the walls and the floor in the
        // second style.
        stats()[35] = 50;
        press(SELECT);
        waitScreen(8, 19);
        choose(3);
        choose(4);
        waitScreen(18, 53);
        assertEquals(0, get(world(), "subChoice"));
        press(DOWN);
        assertEquals(1, get(world(), "subChoice"));
        press(RIGHT);
        waitScreen(18, 54);
        press(SELECT);
        assertEquals(40, stats()[35]);
        // Another style browsed and not paid for goes back when the page is left: it opens on the
        // home's.
        press(DOWN);
        assertEquals(2, get(world(), "subChoice"));
        press(SOFT2);
        waitScreen(8, 0);
        assertEquals(1, get(world(), "subChoice"));
        assertEquals(40, stats()[35]);
    }

    @Test
    public void e_aSavedGameLoadsBack() throws Exception {
        press(SOFT1);
        waitScreen(8, 21);
        choose(3);
        assertEquals(50, ((int[]) get(canvas(), "menuState"))[3]);
        int name = stats()[1];
        int money = stats()[35];
        byte[] owned = ((byte[]) get(canvas(), "buffer")).clone();
        // The cut bought again in another colour after the save: continue draws the saved colour
        // (not the part images the caches kept).
        java.util.List<Integer> look = lookPixels();
        int hair = stats()[5];
        press(SOFT2);
        waitScreen(8, 0);
        buySecondCut();
        press(SOFT2);
        waitScreen(8, 0);
        assertNotEquals(look, lookPixels());
        stats()[35] = money + 7;
        press(SOFT1);
        waitScreen(8, 21);
        choose(5);
        press(LEFT);
        press(SELECT);
        waitScreen(5, 32);
        choose(1);
        waitScreen(8, -1);
        assertEquals(money, stats()[35]);
        assertEquals(name, stats()[1]);
        assertEquals(24, get(canvas(), "currentLevel"));
        assertArrayEquals(owned, (byte[]) get(canvas(), "buffer"));
        // The village's tree keeps its colour and the home its style.
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0, 0}, ((byte[][]) get(world(), "propPalettes"))[0]);
        assertEquals(1, get(world(), "subChoice"));
        waitScreen(8, 0);
        assertEquals(hair, stats()[5]);
        assertEquals(look, lookPixels());
    }

    @Test
    public void f_theDemoEndsAfter90sInTheVillage() throws Exception {
        set(canvas(), "elapsedMillis", 89500L);
        waitScreen(8, 82);
        // Back to the game for the last job.
        set(canvas(), "elapsedMillis", 0L);
        set(canvas(), "nextScreen", (byte) 0);
        waitScreen(8, 0);
    }

    @Test
    public void g_exitHandsBackToTheLauncher() throws Exception {
        press(SOFT1);
        waitScreen(8, 21);
        choose(5);
        press(LEFT);
        press(SELECT);
        waitScreen(5, 32);
        choose(4);
        waitState(3, 5000);
        assertEquals(-1, screen());
    }

    @Test
    public void h_aWordWiderThanTheLineIsBrokenWhereItOverflows() throws Exception {
        // The game has ended, so nothing else measures text with the font meanwhile.
        String word = new String(new char[60]).replace('\0', 'x');
        String wrapped = (String) call(villager(), "wrapText", "Bonjour " + word, 153);
        assertTrue(wrapped.startsWith("Bonjour\n"));
        assertEquals(word, wrapped.substring(8).replace("\n", ""));
        assertTrue((Byte) get(villager(), "lineCount") >= 3);
    }

    @Test
    public void i_anEntryReadInPiecesIsReadWhole() throws Exception {
        // A stream may return fewer bytes than asked for at a time, as a jar's does: /MMN/4's entry
        // 5, past the others, reads the same.
        Class<?> sound = type("MMN.SoundPlayer");
        call(sound, "openResource", new String("/MMN/4"));
        byte[] whole = (byte[]) call(sound, "readEntry", 5);
        call(sound, "openResource", new String("/MMN/4"));
        set(sound, "stream", new java.io.FilterInputStream((java.io.InputStream) get(sound, "stream")) {
            public int read(byte[] b, int off, int len) throws java.io.IOException {
                return super.read(b, off, Math.min(len, 100));
            }
        });
        assertArrayEquals(whole, (byte[]) call(sound, "readEntry", 5));
    }
}
