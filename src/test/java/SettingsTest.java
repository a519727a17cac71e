/*
 * Fills the Setting form by item index and checks the result. OK copies every field into the
 * NesEmulator and MainCanvas statics and resizes the frame. Cancel leaves them as they were, and
 * an emptied number field keeps its old value. The steps share one method because each builds on
 * the settings before it; the rotated size depends on the 50 percent scale set first.
 */
import static org.junit.Assert.*;

import java.util.HashSet;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class SettingsTest {

    /**
     * Collects the distinct pixel values in the canvas buffer, so a palette change can be seen as
     * a different set.
     */
    private static HashSet<Integer> colours() {
        HashSet<Integer> set = new HashSet<Integer>();
        for (int p : NesEmulator.canvas.pixels) {
            set.add(p);
        }
        return set;
    }

    private static Form settings() throws Exception {
        Phone.command("Setting");
        return (Form) Phone.showing("Setting");
    }

    @Test
    public void okAppliesEveryFieldAndCancelChangesNothing() throws Exception {
        Phone.play();
        MainCanvas canvas = NesEmulator.canvas;
        HashSet<Integer> colours = colours();
        int width = canvas.frameWidth;

        // The assertions show the item indices: 1 proportion, 2 scale, 4 speed, 5 frame render, 6
        // hue, 7 saturation and 8 fps display; later steps use 0 for full screen and 3 for
        // rotation.
        Form form = settings();
        ((ChoiceGroup) form.get(1)).setSelectedIndex(0, true);
        ((TextField) form.get(2)).setString("50");
        ((TextField) form.get(4)).setString("0");
        ((ChoiceGroup) form.get(5)).setSelectedIndex(1, true);
        ((TextField) form.get(6)).setString("0");
        ((TextField) form.get(7)).setString("200");
        ((ChoiceGroup) form.get(8)).setSelectedIndex(0, true);
        Phone.command("OK");
        Phone.waitFor("the game", () -> Phone.current() == canvas);
        assertTrue(NesEmulator.constrainProportion);
        assertEquals(50, NesEmulator.scalePercent);
        assertEquals("speed 0 becomes 1", 1, NesEmulator.speedFactor);
        assertFalse(NesEmulator.fullFrameRender);
        assertEquals(0, NesEmulator.hue);
        assertEquals(200, NesEmulator.saturation);
        assertTrue(MainCanvas.showFps);
        assertFalse(MainCanvas.fullScreen);
        // At 50 percent the frame is half the canvas width, and with proportions kept the height
        // is 240/256 of that width; a 240-wide canvas gives 120 by 112, since 120*240/256 is
        // 112.5, truncated.
        assertEquals(canvas.getWidth() / 2, canvas.frameWidth);
        assertEquals(canvas.frameWidth * 240 / 256, canvas.frameHeight);
        assertNotEquals(width, canvas.frameWidth);
        Phone.runFrames();
        // Frames must run before the new hue and saturation reach the pixels.
        assertFalse("the palette is rebuilt", colours.equals(colours()));

        form = settings();
        ((ChoiceGroup) form.get(3)).setSelectedIndex(0, true);
        Phone.command("OK");
        Phone.waitFor("the game", () -> Phone.current() == canvas);
        assertTrue(NesEmulator.rotateScreen);
        // Rotated, the scale is taken from the canvas height, and the width gets the 240/256
        // share.
        assertEquals(canvas.getHeight() / 2, canvas.frameHeight);
        assertEquals("rotated: the frame is laid on its side", canvas.frameHeight * 240 / 256, canvas.frameWidth);

        width = canvas.frameWidth;
        form = settings();
        ((ChoiceGroup) form.get(0)).setSelectedIndex(1, true);
        ((TextField) form.get(2)).setString("80");
        ((TextField) form.get(6)).setString("30");
        // Cancel must drop all three edits: full screen, scale 80 and hue 30.
        Phone.command("Cancel");
        Phone.waitFor("the game", () -> Phone.current() == canvas);
        assertFalse(MainCanvas.fullScreen);
        assertEquals(50, NesEmulator.scalePercent);
        assertEquals(0, NesEmulator.hue);
        assertEquals(width, canvas.frameWidth);
        assertTrue(NesEmulator.paused);

        form = settings();
        ((TextField) form.get(2)).setString("");
        ((TextField) form.get(7)).setString("100");
        Phone.command("OK");
        Phone.waitFor("the game", () -> Phone.current() == canvas);
        // An empty scale field is not read as zero; the earlier 50 stays.
        assertEquals("a cleared field keeps its value", 50, NesEmulator.scalePercent);
        assertEquals(100, NesEmulator.saturation);
        assertTrue(Phone.commandLabels().contains("Return"));
    }
}
