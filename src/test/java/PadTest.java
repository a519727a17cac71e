/*
 * Checks how phone keys become NES pad state, read as the game reads port $4016. It covers turbo A
 * toggling across frames and a trigger key that latches buttons until a double press. It also
 * checks that opposite directions held together both drop out.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PadTest {

    /** The eight buttons as the game reads them from $4016: A B Select Start Up Down Left Right. */
    private static int readPad() throws Exception {
        // Writing 1 then 0 latches the buttons, and each following read shifts the next one out in
        // bit 0.
        Phone.cpuWrite(0x4016, 1);
        Phone.cpuWrite(0x4016, 0);
        int buttons = 0;
        for (int i = 0; i < 8; i++) {
            buttons |= (Phone.cpuRead(0x4016) & 1) << i;
        }
        return buttons;
    }

    @Test
    public void turboFiresOnAlternateFramesAndTheTriggerLatchesUntilADoublePress() throws Exception {
        Phone.play();
        Phone.press('7');
        Phone.command("Resume");
        boolean up = false;
        boolean down = false;
        // Samples padState up to 200 times about 1 ms apart while the game runs, until A has been
        // seen both set and clear.
        for (int i = 0; i < 200 && !(up && down); i++) {
            if ((Phone.nes("padState") & 1) != 0) {
                up = true;
            } else {
                down = true;
            }
            Thread.sleep(1);
        }
        assertTrue("AA presses and releases A", up && down);
        Phone.command("Pause");
        Phone.pausedFrames();
        Phone.release('7');
        assertEquals(0, Phone.nes("padState"));

        Phone.press('#');
        Phone.key('1');
        Phone.key('3');
        Phone.release('#');
        // While # is held, pressing 1 and 3 sets A (bit 0) and B (bit 1), and both stay set after
        // the keys are released.
        assertEquals("A and B stay latched", 3, Phone.nes("padState"));
        Phone.key('#');
        Phone.key('#');
        assertEquals("a double press releases them", 0, Phone.nes("padState"));
    }

    @Test
    public void oppositeDirectionsAreNotReportedTogether() throws Exception {
        Phone.play();
        Phone.press('2');
        Phone.press('8');
        Phone.press('1');
        // Up and Down held together are both dropped, so only A (0x01) shows; once Up is released,
        // Down (0x20) returns, giving 0x21.
        assertEquals("A alone", 0x01, readPad());
        Phone.release('2');
        assertEquals("Down and A", 0x21, readPad());
        Phone.release('8');
        Phone.release('1');
        Phone.press('4');
        Phone.press('6');
        Phone.press('5');
        assertEquals("Start alone", 0x08, readPad());
        Phone.release('6');
        assertEquals("Left and Start", 0x48, readPad());
    }
}
