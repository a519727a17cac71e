/*
 * Checks the text the game canvas paints over the picture: the trial notice once more than 5000
 * frames have played, and the frame-rate line when the show-FPS setting is on.
 */
import static org.junit.Assert.*;

import java.util.List;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class CanvasTextTest {

    @Test
    public void pastFiveThousandFramesTheUnregisteredCanvasShowsItsLimitations() throws Exception {
        Phone.play();
        assertFalse(Phone.paintedText().contains("Unregistered!"));
        Phone.command("Resume");
        // The wait is on frameCount rather than on time, because the notice depends on the count
        // passing 5000.
        Phone.waitFor("the trial's end", () -> MainCanvas.frameCount > 5000);
        List<String> text = Phone.paintedText();
        assertEquals("Unregistered!", text.get(0));
        assertTrue(text.contains("1. Limited time for playing"));
        // The notice only adds text; the emulation keeps running.
        assertTrue(NesEmulator.running);
    }

    @Test
    public void showFpsDrawsTheFrameRateOverTheGame() throws Exception {
        Phone.play();
        assertTrue(Phone.paintedText().isEmpty());
        Phone.command("Setting");
        Form form = (Form) Phone.showing("Setting");
        ((ChoiceGroup) form.get(8)).setSelectedIndex(0, true);
        Phone.command("OK");
        Phone.waitFor("the game", () -> Phone.current() == NesEmulator.canvas);
        Phone.command("Resume");
        Phone.waitFor("time spent rendering", () -> NesEmulator.renderTime > 0 && NesEmulator.cpuTime > 0);
        Phone.command("Pause");
        Phone.pausedFrames();
        List<String> text = Phone.paintedText();
        assertEquals(1, text.size());
        assertTrue(text.get(0), text.get(0).matches("FPS:\\d+\\.\\d R:\\d+\\.\\d"));
        // The expected value is in tenths: with 300 frames and 6000 for the two timers summed,
        // 10000*300/6000 = 500, which prints as FPS:50.0.
        long fps = 10000 * MainCanvas.frameCount / (NesEmulator.cpuTime + NesEmulator.renderTime);
        assertTrue(text.get(0).startsWith("FPS:" + fps / 10 + "." + fps % 10 + " "));
    }
}
