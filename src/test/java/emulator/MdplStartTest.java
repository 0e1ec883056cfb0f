package emulator;

import static emulator.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class MdplStartTest {

    @Test
    public void theLauncherHandsTheMdplPageItsScreen() throws Exception {
        toMenu("src/main/jad/SellaNia.jad");
        startGame(3);
        waitFor("the pool game's screen", 10000, () -> current() != null && current().getClass().getName().equals("MDPL.GameCanvas2"));
        assertNull(launcher());
    }
}
