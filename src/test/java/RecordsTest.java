/*
 * Checks which record stores the ROM list shows and how the save slots are described. In this
 * data, 'config' and names made of a ROM name plus save and a digit are hidden, while a bare
 * 'save' and other names are listed. After a ROM loads, ten slot lines come back.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class RecordsTest {

    @Test
    public void theRomListHidesConfigAndSavesAndTheSlotsShowWhatIsSaved() throws Exception {
        Phone.start();
        NesEmulator.saveRecord("config", new byte[] {0});
        NesEmulator.saveRecord("Battle City (J)save0", new byte[] {0});
        NesEmulator.saveRecord("Tetris (U)save9", new byte[] {0});
        NesEmulator.saveRecord("Notes", new byte[] {0});
        NesEmulator.saveRecord("save", new byte[] {0});
        assertEquals(new HashSet<String>(Arrays.asList("Battle City (J)", "Notes", "save")),
                new HashSet<String>(Arrays.asList(NesEmulator.listRomStores())));

        assertTrue(NesEmulator.loadRom("Battle City (J)"));
        String[] slots = NesEmulator.describeSaveSlots(false);
        assertEquals(10, slots.length);
        // Slot 1 in the text is the store with the suffix save0, and it was written moments ago,
        // so it reads 0m before.
        assertEquals("Slot 1 saved 0m before", slots[0]);
        assertEquals("Slot 2  Empty", slots[1]);
        assertEquals("Slot 10  Empty", slots[9]);
    }
}
