package emulator;

import static emulator.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class MmnStartTest {

    @Test
    public void theLauncherHandsTheMmnPageItsScreen() throws Exception {
        toMenu("src/main/jad/SellaNia.jad");
        startGame(4);
        waitFor("the village game's screen", 10000, () -> current() != null && current().getClass().getName().equals("MMN.GameCanvas2"));
        assertNull(launcher());
    }
}
