/*
 * Reads show that PRG banks are counted in 8 KiB units and CHR banks in 1 KiB units, so a page of
 * 16 KiB PRG holds two numbers and an 8 KiB CHR page holds eight.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Bank switching through the 6502's writes to $8000-$FFFF; every ROM bank holds its own number. */
public class MapperTest {

    private static void load(int mapper, int prgPages, int chrPages) throws Exception {
        NesEmulator.saveRecord("rom", Roms.ines(mapper, prgPages, chrPages, 0));
        assertTrue(NesEmulator.loadRom("rom"));
    }

    /** The PPU's view of its pattern tables, read through $2006/$2007 (the first read is buffered). */
    private static int ppuRead(int address) throws Exception {
        // Reading $2002 resets the $2006 write toggle, so the high byte goes first.
        Phone.cpuRead(0x2002);
        Phone.cpuWrite(0x2006, address >> 8);
        Phone.cpuWrite(0x2006, address & 255);
        // This first read returns the buffer's old content and refills it.
        Phone.cpuRead(0x2007);
        return Phone.cpuRead(0x2007);
    }

    /** MMC1 takes a register one bit at a time, five writes. */
    private static void mmc1(int address, int value) throws Exception {
        for (int i = 0; i < 5; i++) {
            // The low bit goes first, so value 2 writes 0, 1, 0, 0, 0.
            Phone.cpuWrite(address, value >> i & 1);
        }
    }

    @Test
    public void mmc1() throws Exception {
        Phone.start();
        load(1, 8, 2);
        assertEquals(0, Phone.cpuRead(0x8000));
        // Eight 16 KiB pages are 8 KiB banks 0 to 15, and at power-on the last page, banks 14 and
        // 15, sits at $C000.
        assertEquals(14, Phone.cpuRead(0xC000));
        assertEquals(15, Phone.cpuRead(0xE000));
        // PRG value 2 selects 16 KiB page 2, which is 8 KiB banks 4 and 5.
        mmc1(0xE000, 2);
        assertEquals(4, Phone.cpuRead(0x8000));
        assertEquals(5, Phone.cpuRead(0xA000));
        assertEquals("the last 16 KiB stay", 14, Phone.cpuRead(0xC000));
        Phone.cpuWrite(0xE000, 1);
        // The lone 1 began a five-write sequence; 0x80 clears it, so the next five writes select
        // page 3, banks 6 and 7.
        Phone.cpuWrite(0xE000, 0x80);
        mmc1(0xE000, 3);
        assertEquals("bit 7 restarts the five writes", 6, Phone.cpuRead(0x8000));
        // CHR value 2 maps 1 KiB banks 8 to 15 across the pattern tables, with 8 at $0000 and 15
        // at $1C00.
        mmc1(0xA000, 2);
        assertEquals(8, ppuRead(0x0000));
        assertEquals(15, ppuRead(0x1C00));
    }

    @Test
    public void uxromCnromAxrom() throws Exception {
        Phone.start();
        load(2, 8, 1);
        // UxROM: 16 KiB page 3, which is banks 6 and 7, goes to $8000 while the last page stays at
        // $C000.
        Phone.cpuWrite(0x8000, 3);
        assertEquals(6, Phone.cpuRead(0x8000));
        assertEquals(7, Phone.cpuRead(0xBFFF));
        assertEquals(14, Phone.cpuRead(0xC000));
        assertEquals(15, Phone.cpuRead(0xE000));

        load(3, 2, 4);
        assertEquals(0, ppuRead(0x0000));
        // CNROM: 8 KiB CHR page 2 is 1 KiB banks 16 to 23.
        Phone.cpuWrite(0x8000, 2);
        assertEquals(16, ppuRead(0x0000));
        assertEquals(23, ppuRead(0x1C00));
        assertEquals("PRG stays", 0, Phone.cpuRead(0x8000));

        load(7, 8, 1);
        // AxROM: 32 KiB page 2 is 8 KiB banks 8 to 11.
        Phone.cpuWrite(0xFFFF, 2);
        assertEquals(8, Phone.cpuRead(0x8000));
        assertEquals(11, Phone.cpuRead(0xE000));
    }

    @Test
    public void ffeWithoutChrRomMapsItsCharacterRamOneToOne() throws Exception {
        Phone.start();
        // With no CHR pages the pattern tables are RAM, so each 1 KiB slot is written one value
        // through $2007 and read back.
        load(6, 2, 0);
        for (int slot = 0; slot < 8; slot++) {
            Phone.cpuRead(0x2002);
            // Slot << 2 as the high address byte puts slot n at n*1024.
            Phone.cpuWrite(0x2006, slot << 2);
            Phone.cpuWrite(0x2006, 0);
            Phone.cpuWrite(0x2007, slot + 1);
        }
        for (int slot = 0; slot < 8; slot++) {
            assertEquals(slot + 1, ppuRead(slot << 10));
        }
    }

    @Test
    public void mmc3() throws Exception {
        Phone.start();
        load(4, 8, 8);
        assertEquals(14, Phone.cpuRead(0xC000));
        assertEquals(15, Phone.cpuRead(0xE000));
        // $8000 selects register 6 and $8001 writes it, which maps bank 5 at $8000.
        Phone.cpuWrite(0x8000, 6);
        Phone.cpuWrite(0x8001, 5);
        assertEquals(5, Phone.cpuRead(0x8000));
        // Bit 6 of 0x46 sets PRG mode 1, and its low bits still select register 6.
        Phone.cpuWrite(0x8000, 0x46);
        assertEquals("PRG mode 1 swaps $8000 and $C000", 5, Phone.cpuRead(0xC000));
        assertEquals(14, Phone.cpuRead(0x8000));
        assertEquals(15, Phone.cpuRead(0xE000));

        // Register 2 is a 1 KiB CHR bank at $1000 while bit 7 is clear.
        Phone.cpuWrite(0x8000, 2);
        Phone.cpuWrite(0x8001, 33);
        assertEquals(33, ppuRead(0x1000));
        Phone.cpuWrite(0x8000, 0x82);
        assertEquals("CHR inversion moves R2 to $0000", 33, ppuRead(0x0000));
        Phone.cpuWrite(0x8000, 0);
        Phone.cpuWrite(0x8001, 41);
        assertEquals("R0 is 2 KiB: its low bit is dropped", 40, ppuRead(0x0000));
        assertEquals(41, ppuRead(0x0400));
    }
}
