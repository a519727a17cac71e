/**
 * Test helper: builds small iNES images whose every 8 KiB PRG bank and 1 KiB CHR bank holds its own
 * number; with the trainer flag (4) a trainer of 0x77 bytes stands before the PRG.
 */
final class Roms {

    static byte[] ines(int mapper, int prgPages, int chrPages, int flags) {
        // Bit 2 of flags adds a 512-byte trainer, each byte 0x77.
        int trainer = (flags & 4) != 0 ? 512 : 0;
        // For example, ines(0, 1, 1, 0) gives 16 + 16384 + 8192 = 24592 bytes.
        byte[] rom = new byte[16 + trainer + prgPages * 16384 + chrPages * 8192];
        rom[0] = 'N';
        rom[1] = 'E';
        rom[2] = 'S';
        rom[3] = 0x1A;
        rom[4] = (byte) prgPages;
        rom[5] = (byte) chrPages;
        // The mapper's low nibble goes into the top of byte 6 and its high nibble into byte 7;
        // flags above 15 would mix with the mapper bits.
        rom[6] = (byte) ((mapper & 15) << 4 | flags);
        rom[7] = (byte) (mapper & 0xF0);
        for (int i = 0; i < trainer; i++) {
            rom[16 + i] = 0x77;
        }
        for (int i = 0; i < prgPages * 16384; i++) {
            // Byte 8192 of the PRG gets 1, byte 16384 gets 2.
            rom[16 + trainer + i] = (byte) (i >> 13);
        }
        for (int i = 0; i < chrPages * 8192; i++) {
            rom[16 + trainer + prgPages * 16384 + i] = (byte) (i >> 10);
        }
        return rom;
    }
}
