/*
 * Walks the save-state paths from a running game. Saving to slot 1 writes the store 'Battle City
 * (J)save0'. The Load menu then shows that slot as Unregistered, and loading from it leaves the
 * picture unchanged. The quick-load key brings back the saved picture, and the quick-save key
 * overwrites slot 1. Each picture is compared by painting the canvas after runFrames.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class SaveStateTest {

    @Test
    public void aSavedSlotComesBackByQuickLoadButNotByLoadWhileUnregistered() throws Exception {
        Phone.play();
        int[] saved = Phone.paintCanvas();
        Phone.command("Save");
        List slots = (List) Phone.showing("Save to a Slot");
        assertEquals("Slot 1  Empty", slots.getString(0));
        Phone.select("Slot 1  Empty");
        Phone.waitFor("the game", () -> Phone.current() == NesEmulator.canvas);
        Phone.runFrames();
        // Its result is unused; the read only confirms that slot 1 exists under the suffix save0.
        NesEmulator.readSaveRecord("Battle City (J)save0");

        Phone.move('6');
        int[] moved = Phone.paintCanvas();
        assertFalse(Arrays.equals(saved, moved));

        Phone.command("Load");
        slots = (List) Phone.showing("Load from a Slot");
        assertEquals("Slot 1 Unregistered", slots.getString(0));
        Phone.select("Slot 1 Unregistered");
        Phone.waitFor("the game", () -> Phone.current() == NesEmulator.canvas);
        Phone.runFrames();
        assertTrue("nothing is loaded", Arrays.equals(moved, Phone.paintCanvas()));

        // keyCodes index 12 is bound to code 100, which the assertions below show acts as quick
        // load; index 11 bound to 101 acts as quick save.
        NesEmulator.keyCodes[12] = 100;
        Phone.key(100);
        Phone.runFrames();
        assertTrue("quick load brings the saved state back", Arrays.equals(saved, Phone.paintCanvas()));

        Phone.move('2');
        int[] quick = Phone.paintCanvas();
        assertFalse(Arrays.equals(saved, quick));
        NesEmulator.keyCodes[11] = 101;
        Phone.key(101);
        Phone.runFrames();
        Phone.move('4');
        // The picture must move after the quick save, so that the quick load below is seen to
        // restore something.
        assertFalse(Arrays.equals(quick, Phone.paintCanvas()));
        Phone.key(100);
        Phone.runFrames();
        assertTrue("quick save wrote slot 1 anew", Arrays.equals(quick, Phone.paintCanvas()));
    }
}
