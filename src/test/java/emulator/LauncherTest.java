/*
 * Drives one launcher, started once for the class, through intro, page menu, play, pause, about,
 * link page and exit. Tests run in name order and each begins in the state the one before left, so
 * reordering or skipping one breaks the rest. state() and page() read the launcher's fields by
 * reflection, and every step presses a key, then polls for the state or page it expects.
 */
package emulator;

import static emulator.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The launcher's jobs, in the order a player meets them, on one running launcher. The test JAD
 * sets URL-OPERATOR.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LauncherTest {

    static int state() {
        return (Integer) get(launcher(), "state");
    }

    static int page() {
        return (Integer) get(launcher(), "menuPage");
    }

    @BeforeClass
    public static void startPhone() throws Exception {
        start("src/test/resources/links.jad");
    }

    @Test
    public void a_introTitleLoadingToMenuWithSound() throws Exception {
        assertEquals(1, state());
        waitState(0, 15000);
        // The first soft key answers the sound prompt with sound on, which the line below reads
        // back from cMIDlet.
        press(SOFT1);
        assertEquals(Boolean.TRUE, get(type("SellaNia.cMIDlet"), "soundOn"));
        waitState(9, 5000);
        press(SELECT);
        waitState(2, 2000);
    }

    @Test
    public void b_pagesListAndDetailWithMenuSounds() throws Exception {
        int first = page();
        press(RIGHT);
        // Pages wrap modulo 7, so RIGHT from page 6 lands on page 0.
        waitFor("next page", 2000, () -> page() == (first + 1) % 7);
        // The move sound's stream was handed to a player (this machine may have no sound line).
        assertEquals(0, ((java.io.InputStream) ((Object[]) get(launcher(), "soundStreams"))[0]).available());
        press(LEFT);
        waitFor("previous page", 2000, () -> page() == first);
        // Seven pages mean at most seven presses reach page 6 from any start.
        for (int i = 0; i < 7 && page() != 6; i++) press(RIGHT);
        press(DOWN);
        press(DOWN);
        // Two DOWNs from the list's top select entry 2, and SELECT then jumps to page 2.
        assertEquals(2, get(type("SellaNia.GameCanvas2"), "selectedIndex"));
        press(SELECT);
        waitFor("the list's page", 2000, () -> page() == 2);
        press(SELECT);
        waitState(7, 2000);
        assertEquals(2, page());
        press(SOFT2);
        waitState(12, 2000);
        press(SOFT1);
        waitState(7, 2000);
    }

    @Test
    public void c_pauseAndResumeShowTheOverlayMenus() throws Exception {
        // Hiding the launcher during play (state 7) leaves it paused in state 12, and SELECT
        // resumes it.
        interrupt(() -> assertEquals(12, state()));
        press(SELECT);
        waitState(7, 2000);
        press(SOFT2);
        waitState(12, 2000);
        press(DOWN);
        press(SELECT);
        waitState(2, 2000);
        assertEquals(6, page());
        // An interruption on the page menu instead gives state 10, which SELECT closes.
        interrupt(() -> assertEquals(10, state()));
        press(SELECT);
        waitState(2, 2000);
    }

    @Test
    public void d_aboutShowsTheVersion() throws Exception {
        press(SOFT2);
        waitState(10, 2000);
        press(DOWN);
        press(SELECT);
        waitState(13, 2000);
        assertEquals("9.8.7", call(midlet(), "getAppProperty", "MIDlet-Version"));
        press(SOFT2);
        waitState(2, 2000);
    }

    @Test
    public void e_linkPageOpensTheOperatorUrl() throws Exception {
        for (int i = 0; i < 7 && page() != 5; i++) press(RIGHT);
        press(SELECT);
        // The request shows up only in the printed output, so the test polls that output for the
        // operator's address.
        waitFor("the platform request", 3000, () -> printed().contains("http://localhost/operator"));
        assertEquals("http://localhost/operator", get(type("SellaNia.GameCanvas2"), "urlText"));
    }

    @Test
    public void f_exitPromptCancelsThenQuits() throws Exception {
        press(SOFT2);
        waitState(10, 2000);
        press(UP);
        press(SELECT);
        waitState(14, 2000);
        // SELECT on the exit prompt's first choice cancels back to the menu; DOWN then SELECT
        // quits.
        press(SELECT);
        waitState(2, 2000);
        press(SOFT2);
        waitState(10, 2000);
        press(UP);
        press(SELECT);
        waitState(14, 2000);
        press(DOWN);
        press(SELECT);
        waitFor("the MIDlet's end", 5000, () -> ended());
    }
}
