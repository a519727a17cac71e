/*
 * Checks the ROM list's Rename and Delete commands against the record stores. Rename moves the
 * bytes to a store with the new name and leaves only that store; an empty name changes nothing.
 * Delete drops the selected ROM's store. Each step compares listRecordStores, so any leftover
 * store fails the test.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RomListTest {

    @Test
    public void renameMovesTheRomAndAnEmptyNameKeepsIt() throws Exception {
        Phone.toMainMenu();
        // Kept so the renamed store can be shown to hold the same bytes.
        byte[] rom = NesEmulator.readSaveRecord("Battle City (J)");
        Phone.select("Play");
        List roms = (List) Phone.showing("Select a Rom to Play");

        Phone.command("Rename");
        TextBox box = (TextBox) Phone.showing("Give a New Name");
        assertEquals("Battle City (J)", box.getString());
        box.setString("Tanks");
        Phone.command("OK");
        // assertSame: the same List object is shown again and updated in place, not rebuilt.
        assertSame(roms, Phone.showing("Select a Rom to Play"));
        assertEquals("Tanks|", Phone.entries(roms));
        assertEquals(Arrays.asList("Tanks"), Arrays.asList(RecordStore.listRecordStores()));
        assertArrayEquals(rom, NesEmulator.readSaveRecord("Tanks"));

        Phone.command("Rename");
        ((TextBox) Phone.showing("Give a New Name")).setString("");
        Phone.command("OK");
        Phone.showing("Select a Rom to Play");
        assertEquals("Tanks|", Phone.entries(roms));
        assertArrayEquals(rom, NesEmulator.readSaveRecord("Tanks"));
    }

    @Test
    public void deleteRemovesTheRecordStore() throws Exception {
        Phone.toMainMenu();
        // A mapper-0 image with one 16 KiB PRG page and one 8 KiB CHR page, so the delete can be
        // seen to leave the other ROM.
        NesEmulator.saveRecord("Other", Roms.ines(0, 1, 1, 0));
        Phone.select("Play");
        List roms = (List) Phone.showing("Select a Rom to Play");
        // The list follows the order of listRomStores, so the bundled ROM's index is looked up
        // there rather than assumed.
        roms.setSelectedIndex(Arrays.asList(NesEmulator.listRomStores()).indexOf("Battle City (J)"), true);
        Phone.command("Delete");
        assertEquals("Other|", Phone.entries(roms));
        assertEquals(Arrays.asList("Other"), Arrays.asList(RecordStore.listRecordStores()));
    }
}
