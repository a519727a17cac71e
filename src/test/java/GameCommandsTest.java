/*
 * Checks the in-game commands on a paused game: pausing stops frames, Reset restarts the program
 * and Return stops emulation. It also checks that the star key or a tap toggles full screen, which
 * hides all commands.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class GameCommandsTest {

    @Test
    public void pauseStopsFramesResetRestartsAndReturnStops() throws Exception {
        Phone.play();
        int[] start = Phone.paintCanvas();
        assertTrue(Phone.commandLabels().contains("Resume"));
        long frame = MainCanvas.frameCount;
        Thread.sleep(200);
        // No frame is counted during 200 ms while paused.
        assertEquals("paused: no frames", frame, MainCanvas.frameCount);

        Phone.move('6');
        assertTrue(Phone.commandLabels().contains("Resume"));
        // move runs frames with the key held and pauses again, so the picture changes while the
        // label stays Resume.
        assertFalse(Arrays.equals(start, Phone.paintCanvas()));

        Phone.command("Reset");
        Phone.runFrames();
        // After Reset and a few frames the picture equals the first paused one, so Reset started
        // the ROM from its beginning.
        assertTrue("the program starts again", Arrays.equals(start, Phone.paintCanvas()));

        Phone.command("Resume");
        assertTrue(Phone.commandLabels().contains("Pause"));
        Phone.command("Pause");
        Phone.command("Return");
        Phone.showing("vNes Main Menu");
        Phone.waitFor("the emulation to stop, paused as it was", () -> !NesEmulator.running);
    }

    @Test
    public void theStarKeyAndATapSwitchFullScreen() throws Exception {
        Phone.play();
        MainCanvas canvas = NesEmulator.canvas;
        Phone.key('*');
        assertTrue(MainCanvas.fullScreen);
        assertTrue(Phone.commandLabels().isEmpty());
        Phone.key('*');
        assertFalse(MainCanvas.fullScreen);
        // Leaving full screen brings back the seven commands.
        assertEquals(7, Phone.commandLabels().size());

        // A tap toggles full screen like the star key does; settle gives the event thread time to
        // deliver it.
        Phone.display().pointerPressed(5, 5);
        Phone.settle();
        assertTrue(MainCanvas.fullScreen);
        assertTrue(Phone.commandLabels().isEmpty());
        Phone.display().pointerPressed(5, 5);
        Phone.settle();
        assertFalse(MainCanvas.fullScreen);
        assertTrue(Phone.commandLabels().containsAll(Arrays.asList("Setting", "KeyMap", "Save", "Load", "Reset", "Return", "Resume")));
        assertSame(canvas, Phone.current());
    }
}
