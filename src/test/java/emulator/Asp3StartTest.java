package emulator;

import static emulator.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class Asp3StartTest {

    @Test
    public void theLauncherHandsTheAsp3PageItsScreen() throws Exception {
        toMenu("src/main/jad/SellaNia.jad");
        startGame(1);
        waitFor("the racing game's screen", 10000, () -> current() != null && current().getClass().getName().equals("ASP3.GameScreen"));
        assertNull(launcher());
    }
}
