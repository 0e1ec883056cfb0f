/*
 * Starts game 0 from the launcher, confirms its after-game screen on menu page 0, then checks that
 * selecting prints an empty platform-request link and that the second soft key ends the MIDlet.
 */
package emulator;

import static emulator.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class BbdTest {

    @Test
    public void standInComesBackToTheAfterGameScreenWhoseLinkIsEmpty() throws Exception {
        toMenu("src/main/jad/SellaNia.jad");
        startGame(0);
        waitState(3, 2000);
        assertEquals(0, get(launcher(), "menuPage"));
        press(SELECT);
        // The (?s) flag lets the pattern span lines, and the line break right after the colon
        // means the printed link is empty.
        waitFor("the platform request", 3000, () -> printed().matches("(?s).*following URL: \\r?\\n.*"));
        assertEquals("", get(type("SellaNia.GameCanvas2"), "urlText"));
        press(SOFT2);
        waitFor("the MIDlet's end", 5000, () -> ended());
    }
}
