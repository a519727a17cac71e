/*
 * Remaps pad button A from the Key Map list and checks that the game reads the new key and not the
 * old one. It then deletes the mapping.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class KeyMapTest {

    @Test
    public void aPickedEntryTakesTheNextKeyAndDeleteEmptiesIt() throws Exception {
        Phone.play();
        Phone.command("KeyMap");
        List keys = (List) Phone.showing("Key Map");
        assertEquals("A  code(49)", keys.getString(4));
        Phone.select("A  code(49)");
        // Picking an entry shows the intro canvas, which takes the next key pressed.
        Phone.waitFor("key capture", () -> Phone.current() instanceof IntroCanvas);
        Phone.key(100);
        assertSame(keys, Phone.showing("Key Map"));
        assertEquals(100, NesEmulator.keyCodes[4]);
        assertEquals("A  code(100)", keys.getString(4));

        Phone.command("Back");
        Phone.waitFor("the game", () -> Phone.current() == NesEmulator.canvas);
        Phone.press(100);
        // Bit 0 of padState is A.
        assertEquals("the new key presses A", 1, Phone.nes("padState"));
        Phone.release(100);
        Phone.press('1');
        assertEquals("the old key does not", 0, Phone.nes("padState"));
        Phone.release('1');

        Phone.command("KeyMap");
        keys = (List) Phone.showing("Key Map");
        keys.setSelectedIndex(4, true);
        // Delete clears the selected entry, which is why index 4 is selected first.
        Phone.command("Delete");
        assertEquals("A  empty", keys.getString(4));
        assertEquals(0, NesEmulator.keyCodes[4]);
    }
}
