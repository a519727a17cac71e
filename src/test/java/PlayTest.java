/*
 * Drives the emulator from the main menu into the bundled ROM and checks its picture and its pad.
 * After Pause, one painted frame must hold at least four colours. Running frames with no key
 * pressed must leave that frame unchanged, and the key '6' must change it.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class PlayTest {

    @Test
    public void theBundledRomRunsShowsItsPictureAndAnswersThePad() throws Exception {
        Phone.toMainMenu();
        Phone.select("Play");
        List roms = (List) Phone.showing("Select a Rom to Play");
        // The expected string means the list holds exactly one entry, the bundled ROM.
        assertEquals("Battle City (J)|", Phone.entries(roms));
        Phone.select("Battle City (J)");
        Phone.waitFor("the game", () -> Phone.current() == NesEmulator.canvas && MainCanvas.frameCount > 0);
        Phone.command("Pause");
        Phone.pausedFrames();
        int[] still = Phone.paintCanvas();
        HashSet<Integer> colours = new HashSet<Integer>();
        for (int p : still) {
            colours.add(p);
        }
        // Four colours is a floor that a blank screen or a single-tone screen cannot reach.
        assertTrue("the brick field: " + colours.size() + " colours", colours.size() >= 4);

        Phone.runFrames();
        assertTrue("no key, no change", Arrays.equals(still, Phone.paintCanvas()));

        Phone.move('6');
        assertFalse("the tank moved right", Arrays.equals(still, Phone.paintCanvas()));
    }
}
