package emulator;

import static emulator.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class BrboStartTest {

    @Test
    public void theLauncherHandsTheBrboPageItsScreen() throws Exception {
        toMenu("src/main/jad/SellaNia.jad");
        startGame(2);
        waitFor("the brain-training game's screen", 10000, () -> current() != null && current().getClass().getName().equals("BRBO.BrainCanvas"));
        assertNull(launcher());
    }
}
