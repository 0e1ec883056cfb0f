package emulator;

import static emulator.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The launcher's jobs, in the order a player meets them, on one running launcher. The test JAD
 * sets URL-OPERATOR and leaves URL-BBRK unset.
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
        press(SOFT1);
        assertEquals(Boolean.TRUE, get(type("SellaNia.cMIDlet"), "soundEnabled"));
        waitState(9, 5000);
        press(SELECT);
        waitState(2, 2000);
    }

    @Test
    public void b_pagesListAndDetailWithMenuSounds() throws Exception {
        int first = page();
        press(RIGHT);
        waitFor("next page", 2000, () -> page() == (first + 1) % 7);
        assertEquals(1, get(launcher(), "playingSound"));
        press(LEFT);
        waitFor("previous page", 2000, () -> page() == first);
        while (page() != 6) press(RIGHT);
        press(DOWN);
        press(DOWN);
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
    public void c_pauseAndResumeShowTheOverlayMenu() throws Exception {
        call(launcher(), "hideNotify");
        assertEquals(12, state());
        call(launcher(), "showNotify");
        press(SELECT);
        waitState(2, 2000);
        call(launcher(), "hideNotify");
        assertEquals(10, state());
        call(launcher(), "showNotify");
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
        while (page() != 5) press(RIGHT);
        press(SELECT);
        waitFor("the platform request", 3000, () -> printed().contains("http://localhost/operator"));
        assertEquals("http://localhost/operator", get(type("SellaNia.GameCanvas2"), "urlText"));
    }

    @Test
    public void f_gameStandInReturnsToAfterGameScreenAndItsLinkIsEmpty() throws Exception {
        while (page() != 0) press(RIGHT);
        press(SELECT);
        waitState(7, 2000);
        press(SELECT);
        waitState(8, 2000);
        waitState(3, 10000);
        assertEquals(0, page());
        press(SELECT);
        Thread.sleep(500);
        assertEquals("", get(type("SellaNia.GameCanvas2"), "urlText"));
    }

    @Test
    public void g_exitPromptCancelsAndQuits() throws Exception {
        Object after = launcher();
        set(after, "state", 2);
        press(SOFT2);
        waitState(10, 2000);
        press(UP);
        press(SELECT);
        waitState(14, 2000);
        press(SELECT);
        waitState(2, 2000);
        press(SOFT2);
        press(UP);
        press(SELECT);
        waitState(14, 2000);
        press(DOWN);
        press(SELECT);
        waitFor("the MIDlet's end", 5000, () -> get(midlet(), "gameCanvas") == null);
    }
}
