/*
 * Loads hand-built iNES images through the record store and checks loadRomImage's return code and
 * error message for each header case. It then checks where a trainer and the PRG land in CPU
 * memory.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class InesTest {

    /**
     * Saves the image as record rom and returns the loader's code: 0 when it loads, otherwise a
     * non-zero code with errorMessage set.
     */
    private static int load(byte[] rom) throws Exception {
        NesEmulator.saveRecord("rom", rom);
        return NesEmulator.loadRomImage("rom");
    }

    @Test
    public void theHeaderDecidesWhatLoads() throws Exception {
        Phone.start();
        byte[] rom = Roms.ines(0, 1, 1, 0);
        // Overwriting header byte 3 makes the header check fail.
        rom[3] = 0x1B;
        assertEquals(16, load(rom));
        assertEquals("rom header error", NesEmulator.errorMessage);

        assertEquals(19, load(Roms.ines(0, 0, 1, 0)));
        assertEquals("no program rom found", NesEmulator.errorMessage);

        assertEquals(18, load(Roms.ines(5, 1, 1, 0)));
        assertEquals("unsupported mapper 5", NesEmulator.errorMessage);
        // Mapper 0x42 is split across the header, with low nibble 2 in byte 6 and high nibble 4 in
        // byte 7, which read together as 66.
        rom = Roms.ines(0x42, 1, 1, 0);
        assertEquals(18, load(rom));
        assertEquals("the high nibble comes from byte 7", "unsupported mapper 66", NesEmulator.errorMessage);
        // With byte 12 non-zero only the low nibble 2 counts, which is a supported mapper, so the
        // image loads.
        rom[12] = 'D';
        assertEquals("junk in bytes 8-15 drops the high nibble", 0, load(rom));
        assertNull(NesEmulator.errorMessage);

        for (int mapper : new int[] {0, 1, 2, 3, 4, 6, 7, 8, 11, 15}) {
            assertEquals("mapper " + mapper, 0, load(Roms.ines(mapper, 2, 1, 0)));
        }
    }

    @Test
    public void aTrainerLandsAt7000AndThePrgFollowsIt() throws Exception {
        Phone.start();
        // Trainer argument 4 adds a 512-byte trainer before the PRG, read back below as 0x77 from
        // $7000 to $71FF.
        NesEmulator.saveRecord("rom", Roms.ines(0, 1, 1, 4));
        assertTrue(NesEmulator.loadRom("rom"));
        assertEquals(0x77, Phone.cpuRead(0x7000));
        assertEquals(0x77, Phone.cpuRead(0x71FF));
        assertEquals(0, Phone.cpuRead(0x8000));
        // Reads of 0 and 1 at the two ends of the page show that the 16 KiB page holds two 8 KiB
        // banks numbered 0 and 1.
        assertEquals(1, Phone.cpuRead(0xBFFF));
        assertEquals("one PRG page is mirrored", 0, Phone.cpuRead(0xC000));
    }
}
