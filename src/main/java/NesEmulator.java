/*
 * Emulates an NES on a MIDP device. runEmulation interprets 6502 code in per-scanline cycle
 * budgets. It touches zero page and stack directly and sends other accesses through readMemory and
 * writeMemory, which model the PPU registers, controller port, PRG RAM and mapper bank switching.
 * All state is static and shared with other threads, which raise request flags plus actionPending;
 * the loop handles them only between frames. Pictures go into frameBuffer, laid out by
 * resizeBuffers and drawn per frame by renderFrame or per line by renderScanline. ROMs, save
 * states and settings live in record stores, and loadRom must succeed before the thread starts.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Extends Thread only so run can start the interpreter; every field and helper is static, so all
 * instances share one emulated machine.
 */
public final class NesEmulator extends Thread {

    /**
     * Hue control read by buildPalette, clamped there to 0..255; 128 leaves the base hue offset of
     * 332 degrees unchanged.
     */
    protected static int hue = 128;
    /**
     * MMC1 8 KB PRG bank numbers for 0x8000, 0xA000, 0xC000 and 0xE000, before applyMmc1PrgBanks
     * adds the outer bank.
     */
    private static int mmc1PrgBank0;
    private static int mmc1PrgBank1;
    private static int mmc1PrgBank2;
    private static int mmc1PrgBank3;
    /**
     * Mapper number from the iNES header; selects the case in writeMapperRegister,
     * initMapperBanks, tickIrq and the save-state helpers.
     */
    private static int mapperNumber;
    /**
     * CHR ROM size in 1 KB banks and PRG ROM size in 8 KB banks, set by initMapper; chrBankCount 0
     * means the cartridge uses CHR RAM.
     */
    private static int chrBankCount;
    private static int prgBankCount;
    /**
     * Counter for 0x2004 writes, started at the low 3 bits of the 0x2003 value; while below 8 it
     * picks the spriteRam index directly.
     */
    private static int oamLowBits;
    /**
     * Last value written to 0x2000; bit 7 enables the NMI and bit 5 selects 8x16 sprites.
     */
    private static int ppuControl;
    /**
     * Last value written to 0x2001: bits 1 and 2 show background and sprites in the left 8
     * columns, bit 3 background, bit 4 sprites, bits 5..7 colour emphasis.
     */
    protected static int ppuMask;
    private static int ppuStatus;
    /**
     * Colour amplitude for the chromatic palette columns, clamped to 0..255 by buildPalette; 0
     * gives greys only.
     */
    protected static int saturation = 128;
    /**
     * For each 8 KB CPU region (address >> 13), the value added to a CPU address to reach its
     * index in memory. Entries 4..7 are set by setMemoryBank for ROM; loadRom sets entry 3 so
     * 0x6000 lands on index 2048.
     */
    private static int[] mapperBankOffsets = new int[8];
    /**
     * Pattern slot base (0 or 4) for background tiles, from 0x2000 bit 4.
     */
    private static int patternTableSelect;
    /**
     * MMC1 serial load: bit 0 of each write is placed at bit position mmc1ShiftCount.
     */
    private static int mmc1ShiftRegister = 0;
    /**
     * Display names for the configurable keys, matched to keyCodes by index; onKeyDown and onKeyUp
     * rely on this order (0..7 pad buttons, 8 and 9 turbo A and B, 10 trigger, 11 quick save, 12
     * quick load).
     */
    protected static final String[] keyLabels ={
              "Up",
              "Down",
              "Left",
              "Right",
              "A",
              "B",
              "Start",
              "Select",
              "AA",
              "BB",
              "Trigger",
              "Quick Save",
              "Quick Load",
              "FullScreen"};
    /**
     * Key codes bound to each keyLabels entry. Entries 11 and 12 start unbound at 0. readState and
     * writeState persist the table one byte per entry.
     */
    protected static int[] keyCodes = {
              Canvas.KEY_NUM2,
              Canvas.KEY_NUM8,
              Canvas.KEY_NUM4,
              Canvas.KEY_NUM6,
              Canvas.KEY_NUM1,
              Canvas.KEY_NUM3,
              Canvas.KEY_NUM5,
              Canvas.KEY_NUM0,
              Canvas.KEY_NUM7,
              Canvas.KEY_NUM9,
              Canvas.KEY_POUND,
              0,
              0,
              Canvas.KEY_STAR};
    /**
     * MMC3 CHR registers R0..R5 as last written; R0 and R1 hold even 1 KB bank numbers, each used
     * with the next bank as a 2 KB pair.
     */
    private static int mmc3Bank0;
    private static int mmc3Bank1;
    private static int mmc3Bank2;
    private static int mmc3Bank3;
    private static int mmc3Bank4;
    private static int mmc3Bank5;
    /**
     * Percentage of the canvas size used for the picture in resizeBuffers, before clamping.
     */
    protected static int scalePercent = 100;
    /**
     * Slot digit appended to romName + "save" to name a save-state store; quick save and quick
     * load force it to 0.
     */
    protected static int saveSlot;
    /**
     * Gates CPU writes to 0x6000..0x7FFF in writeMemory; MMC3 register 0xA001 bit 7 sets it.
     */
    protected static boolean prgRamEnabled = true;
    private static boolean hasBatteryRam;
    private static boolean hasTrainer;
    /**
     * Set by initMapperBanks for mappers 4 and 6; runEmulation copies it once at start to decide
     * whether tickIrq runs after each line.
     */
    private static boolean scanlineIrqEnabled = false;
    /**
     * Output picture size in device pixels from resizeBuffers; -1 until the first resize.
     */
    private static int screenHeight = -1;
    /**
     * Mapper IRQ counter: MMC3 counts it down per visible line, mapper 6 adds 133 per line; see
     * tickIrq.
     */
    private static int irqCounter;
    private static boolean irqEnabled;
    /**
     * MMC3 reload value copied into irqCounter when it passes below 0.
     */
    private static int irqLatch;
    /**
     * Live button bits from the keypad: 1 A, 2 B, 4 Select, 8 Start, 16 Up, 32 Down, 64 Left, 128
     * Right. This is the order in which reads of 0x4016 shift them out.
     */
    private static int padState;
    /**
     * Copy of padState latched by a write to 0x4016 with bit 0 clear; each read of 0x4016 returns
     * bit 0 and shifts right, so after eight reads it returns 0.
     */
    private static int padShiftRegister;
    /**
     * Last CPU address written to the MMC1 port; a write whose bits 13..14 differ restarts the
     * serial load.
     */
    private static int mmc1Address = 0;
    protected static boolean loadStateRequested;
    /**
     * Text of the last loadRomImage failure, or null after a successful load.
     */
    protected static String errorMessage;
    /**
     * PPU temporary address: bits 0..4 coarse X, 5..9 coarse Y, 10..11 nametable, 12..14 fine Y.
     * It is written by 0x2000, 0x2005 and 0x2006 and copied into vramAddress at frame and line
     * starts.
     */
    private static int tempVramAddress;
    /**
     * Current PPU address used by 0x2007 accesses and by the renderers; same bit layout as
     * tempVramAddress.
     */
    private static int vramAddress;
    /**
     * Horizontal pixel offset 0..7 inside the first tile, taken from the first 0x2005 write.
     */
    private static int fineXScroll;
    /**
     * CPU-visible memory: 0..2047 internal RAM, whose zero page and stack runEmulation indexes
     * directly; 2048..10239 the 8 KB at 0x6000..0x7FFF, with the trainer at 6144; then PRG ROM
     * from 10240.
     */
    private static byte[] memory;
    /**
     * Header flag 6 bit 3; makes resetState map four separate nametables and stops MMC3 mirroring
     * writes.
     */
    protected static boolean fourScreenMirroring;
    private static boolean verticalMirroring;
    /**
     * MMC1 banks placed at 0xC000 and 0xE000 in the fixed-upper mode. They are the last two 8 KB
     * banks for ordinary sizes, and 30 and 31 for the 512 KB and 1024 KB sizes, where the outer
     * bank is added on top.
     */
    private static int mmc1FixedBank0;
    private static int mmc1FixedBank1;
    /**
     * MMC1 size class from initMapperBanks: 1024 or 512 for those PRG sizes in KB, otherwise 1.
     */
    private static int mmc1PrgSize;
    /**
     * For 1024 KB MMC1 ROMs in certain modes, alternates on each qualifying register load so the
     * outer bank is applied on every second load.
     */
    private static int mmc1Toggle;
    /**
     * Outer PRG bank added as bits 5 and up of every MMC1 8 KB bank number, choosing a 256 KB part
     * of the ROM.
     */
    private static int mmc1PrgBankHigh;
    /**
     * Milliseconds spent interpreting and drawing, accumulated in runEmulation and reset when
     * idle-loop profiling ends at frame 0.
     */
    protected static long cpuTime;
    protected static long renderTime;
    private static int chrPageCount;
    private static int prgPageCount;
    /**
     * Canvas size seen by the last checkResize; the starting -1 forces a resize on the first frame
     * drawn.
     */
    private static int lastScreenHeight = -1;
    private static int lastScreenWidth = -1;
    protected static boolean fullFrameRender = true;
    /**
     * The 32 palette RAM entries resolved to RGB, with (index & 3) in bits 24..25 so renderers can
     * tell colour 0 (transparent) from opaque pixels.
     */
    private static int[] paletteLookup = new int[32];
    /**
     * Master 64-entry RGB table built by buildPalette, indexed row * 16 + column.
     */
    private static int[] rgbPalette = new int[64];
    /**
     * Palette RAM as 6-bit colour indexes, written through 0x2007 at 0x3F00 and up.
     */
    private static int[] paletteRam = new int[32];
    /**
     * Set from outside; the emulation loop sleeps between frames while it is true.
     */
    protected static boolean paused;
    /**
     * Display that owns the frame buffer and resources; must be set before resizeBuffers, the
     * renderers or the resource readers run.
     */
    protected static MainCanvas canvas;
    /**
     * PPU address step after each 0x2007 access: 1, or 32 when 0x2000 bit 2 is set.
     */
    private static int vramIncrement = 1;
    /**
     * Shared first/second-write flip-flop for 0x2005 and 0x2006; a read of 0x2002 clears it.
     */
    private static boolean writeToggle;
    /**
     * PPU 1 KB slot table holding chrMemory indexes: entries 0..7 are the pattern slots for
     * 0x0000..0x1FFF, entries 8..11 the four nametables for 0x2000..0x2FFF.
     */
    private static int[] bankOffsets = new int[12];
    /**
     * For each 1 KB pattern slot, the start of its tiles in decodedTiles; one KB holds 64 tiles of
     * 8 chars, so this is half the CHR byte offset.
     */
    private static int[] patternBaseOffsets = new int[8];
    /**
     * Pattern data decoded to one char per tile row. Pixel k's two bits sit at bits 2k and 2k+1,
     * with pixel 0 the rightmost, so renderers take bits & 3 and shift by 2 per pixel moving left.
     */
    private static char[] decodedTiles;
    /**
     * Value returned by reads of PPU registers; every PPU register write also stores its value
     * here, and its low 5 bits appear in 0x2002 reads.
     */
    private static int ppuDataBuffer;
    /**
     * PPU memory: the first 8192 bytes back the nametables (setMirroring maps only the low 4 KB),
     * and CHR ROM or 8 KB of CHR RAM follows from index 8192.
     */
    private static byte[] chrMemory;
    /**
     * One-read delay buffer for 0x2007: a read returns the byte fetched by the previous read.
     */
    private static int nextPpuDataBuffer;
    /**
     * CHR ROM size in bytes from the header; 0 means CHR RAM, which allows pattern writes through
     * 0x2007 and doubles the nametable section of a save state.
     */
    protected static int chrRomSize;
    /**
     * MMC3 R6 and R7 PRG bank numbers in 8 KB units.
     */
    private static int prgBank0;
    private static int prgBank1 = 1;
    /**
     * PRG ROM size in bytes, 16 KB per header page; setMemoryBank wraps offsets by it.
     */
    protected static int prgRomSize;
    /**
     * Keeps the 256:240 ratio in resizeBuffers by deriving one picture dimension from the other.
     */
    protected static boolean constrainProportion;
    /**
     * A frame is drawn only when frame % speedFactor == 0, so 5 draws one frame in five; the value
     * must not be 0.
     */
    protected static int speedFactor = 5;
    /**
     * Mapper register shadows: four MMC1 registers or eight MMC3 registers, allocated by
     * initMapper only for those two mappers.
     */
    private static int[] mapperRegisters;
    /**
     * Raised together with a request flag so runEmulation checks exitRequested, saveRequested,
     * loadStateRequested and resetPending at the next frame end.
     */
    protected static boolean actionPending;
    protected static boolean resetPending;
    /**
     * Record store name of the loaded ROM; save states go to romName + "save" + slot.
     */
    private static String romName;
    /**
     * Draws the picture turned a quarter turn, with NES lines running along device columns.
     */
    protected static boolean rotateScreen;
    protected static boolean running;
    protected static boolean saveRequested;
    protected static boolean hideOverscan;
    /**
     * Pattern slot base (0 or 4) for 8x8 sprites, from 0x2000 bit 3.
     */
    private static int spritePatternTableSelect = 4;
    /**
     * Copy of sprite 0's Y byte, refreshed by OAM DMA, OAM writes and state loads; full-frame mode
     * places the sprite-zero hit from it.
     */
    private static int scrollY;
    /**
     * OAM: 64 sprites of 4 bytes each (Y, tile, attributes, X).
     */
    private static byte[] spriteRam = new byte[256];
    private static int oamAddress;
    protected static boolean exitRequested;
    /**
     * Time of the last trigger key press; two presses within 500 ms release every held button.
     */
    private static long lastTriggerTime = 0L;
    /**
     * The 512-byte trainer from the ROM image, copied back to memory index 6144 on reset; null
     * when the image has none.
     */
    private static byte[] trainerData;
    /**
     * Sine of whole degrees 0..90 times 1000; scaledSine and scaledCosine fold other angles onto
     * this quadrant.
     */
    private static final short[] sineTable = {
              0, 17, 35, 52, 70, 87, 105, 122, 139, 156, 174, 191, 208, 225, 242, 259,
              276, 292, 309, 326, 342, 358, 375, 391, 407, 423, 438, 454, 469, 485,
              500, 515, 530, 545, 559, 574, 588, 602, 616, 629, 643, 656, 669, 682,
              695, 707, 719, 731, 743, 755, 766, 777, 788, 799, 809, 819, 829, 839,
              848, 857, 866, 875, 883, 891, 899, 906, 914, 921, 927, 934, 940, 946,
              951, 956, 961, 966, 970, 974, 978, 982, 985, 988, 990, 993, 995, 996,
              998, 999, 999, 1000, 1000
    };
    /**
     * True while the trigger key is held: pad keys then toggle their button instead of acting only
     * while pressed.
     */
    private static boolean turboMode;
    /**
     * While set, runEmulation alternates the matching button every frame.
     */
    private static boolean turboA;
    private static boolean turboB;
    /**
     * Output pixels shared with canvas.pixels and reallocated by resizeBuffers; renderers write
     * RGB with tag bits in the top byte.
     */
    private static int[] frameBuffer = new int[0];
    /**
     * Frame buffer index steps: lineStep moves to the next output row, columnStep to the next
     * output column along a NES line; rotation turns them into 1 and -width.
     */
    private static int lineStep;
    private static int columnStep;
    private static int[] scanlineOffsets = new int[260];
    /**
     * Frame buffer offset of each NES column; the entries after 255 repeat column 255 for tiles
     * and sprites that run off the right edge.
     */
    private static int[] columnOffsets = new int[276];
    /**
     * columnOffsets moved one output step back for columns marked in columnSkip. This gives the
     * output position of the nearest drawn column at or left of each column, which right-to-left
     * drawing starts from.
     */
    private static int[] columnOffsetsAlt = new int[276];
    /**
     * True where a NES line maps to the same output row as the next line when scaled down; only
     * the last line of each run is drawn.
     */
    private static boolean[] scanlineSkip = new boolean[260];
    private static boolean[] columnSkip = new boolean[276];
    private static int screenWidth = -1;
    /**
     * Number of bits shifted into mmc1ShiftRegister; the fifth write commits the value.
     */
    private static int mmc1ShiftCount = 0;

    /**
     * Points all four 8 KB PRG slots at the MMC1 banks, each taken modulo 32 and offset by the
     * outer bank. Example: mmc1PrgBankHigh 1 and mmc1PrgBank0 2 give bank 34, byte offset 34 *
     * 8192 into PRG ROM.
     */
    private static final void applyMmc1PrgBanks() {
        setPrgBanks(
                  (mmc1PrgBankHigh << 5) + (mmc1PrgBank0 & 31),
                  (mmc1PrgBankHigh << 5) + (mmc1PrgBank1 & 31),
                  (mmc1PrgBankHigh << 5) + (mmc1PrgBank2 & 31),
                  (mmc1PrgBankHigh << 5) + (mmc1PrgBank3 & 31));
    }

    /**
     * Maps MMC3 PRG slots 0x8000..0xE000. With bank select bit 6 clear the order is R6, R7,
     * second-last, last; with it set, the second-last bank moves to 0x8000 and R6 to 0xC000.
     */
    private static final void applyPrgBanks() {
        if (isPrgSwapped()) {
            setPrgBanks(prgBankCount - 2, prgBank1, prgBank0, prgBankCount - 1);
        } else {
            setPrgBanks(prgBank0, prgBank1, prgBankCount - 2, prgBankCount - 1);
        }
    }

    /**
     * Maps the MMC3 CHR slots from R0..R5, with R0 and R1 as 2 KB pairs; bank select bit 7 swaps
     * the two 4 KB halves. CHR ROM goes through setChrBanks, which wraps by ROM size; CHR RAM goes
     * through setChrBank1k, which keeps the low 4 bits. Example: R0 = 4 uninverted maps slots 0
     * and 1 to banks 4 and 5.
     */
    private static final void applyMmc3Banks() {
        if (chrBankCount != 0) {
            if (isChrInversion()) {
                setChrBanks(mmc3Bank2, mmc3Bank3, mmc3Bank4, mmc3Bank5, mmc3Bank0, mmc3Bank0 + 1, mmc3Bank1, mmc3Bank1 + 1);
            } else {
                setChrBanks(mmc3Bank0, mmc3Bank0 + 1, mmc3Bank1, mmc3Bank1 + 1, mmc3Bank2, mmc3Bank3, mmc3Bank4, mmc3Bank5);
            }
        } else if (isChrInversion()) {
            setChrBank1k(0, mmc3Bank2);
            setChrBank1k(1, mmc3Bank3);
            setChrBank1k(2, mmc3Bank4);
            setChrBank1k(3, mmc3Bank5);
            setChrBank1k(4, mmc3Bank0 + 0);
            setChrBank1k(5, mmc3Bank0 + 1);
            setChrBank1k(6, mmc3Bank1 + 0);
            setChrBank1k(7, mmc3Bank1 + 1);
        } else {
            setChrBank1k(0, mmc3Bank0 + 0);
            setChrBank1k(1, mmc3Bank0 + 1);
            setChrBank1k(2, mmc3Bank1 + 0);
            setChrBank1k(3, mmc3Bank1 + 1);
            setChrBank1k(4, mmc3Bank2);
            setChrBank1k(5, mmc3Bank3);
            setChrBank1k(6, mmc3Bank4);
            setChrBank1k(7, mmc3Bank5);
        }
    }

    // 6502 interpreter and frame loop: CPU registers live in locals for speed
    private static final void runEmulation() {
        // CPU state lives in these locals for the whole run. Save, load and reset copy them in and
        // out between frames, so no other method sees or changes them.
        byte[] mem = memory;
        int cycles = 0;
        int regA = 0;
        // nzValue keeps the last result instead of separate flags: Z is nzValue == 0 and N is its
        // bit 7. Pushes build a status byte from it.
        int nzValue = 0;
        int regX = 0;
        int regY = 0;
        int sp = 255;
        int carry = 0;
        int irqDisable = 1;
        int decimal = 0;
        int breakFlag = 0;
        int reservedFlag = 0;
        int overflow = 0;
        int reservedByte = 0;
        // Host index of the detected idle loop; when a scanline starts with hostPc on it, that
        // line's CPU slice is skipped. -1 matches nothing during profiling.
        int idleLoopTarget = -1;
        // Up to 100 JMP targets and their hit counts, gathered during the first 50 frames.
        int[] hotAddresses = new int[100];
        int[] hotCounts = new int[100];
        int[] banks = mapperBankOffsets;
        // Starts at the reset vector at 0xFFFC..0xFFFD, read through the bank slot for 0xE000.
        int pc = mem[banks[7] + 65532] & 0xff | (mem[banks[7] + 65533] & 0xff) << 8;
        int bankBase;
        // hostPc is the index in memory of the byte at pc: pc plus the offset of its 8 KB slot.
        // bankBase is kept so pc can be recovered as hostPc - bankBase, and it changes only when
        // control jumps.
        int hostPc = pc + (bankBase = banks[pc >> 13]);
        // hotCounts starts at 0; the later search for a free slot treats a count of 0 as empty.
        for (int i = 0; i < hotCounts.length; i++) {
            hotCounts[i] = 0;
        }
        // Negative frame numbers are the profiling period; the idle loop is chosen when frame
        // reaches 0.
        int frame = -50;
        int profiling = 1;
        int spriteZeroLine = 0;
        long lastTime = System.currentTimeMillis();
        renderTime = 0L;
        cpuTime = 0L;
        // Read once, so a later mapper change does not turn scanline IRQs on or off for this run.
        boolean irqSupported = scanlineIrqEnabled;
        // Starts with a blank picture and no buttons held; running tells stopEmulation that the
        // loop is live.
        clearFrameBuffer();
        padState = 0;
        turboB = false;
        turboA = false;
        running = true;
        while (true) {
            // Draw decision for this frame. With speedFactor 5, frames -50, -45, ..., 0, 5, ...
            // are drawn.
            int renderThisFrame = frame % speedFactor == 0 ? 1 : 0;
            if (fullFrameRender) {
                spriteZeroLine = scrollY + 1;
                if (spriteZeroLine >= 240) {
                    spriteZeroLine = -1;
                }
            } else if ((ppuMask & 0x18) != 0) {
                // Scanline mode starts each frame from the scroll written during vblank.
                vramAddress = tempVramAddress;
            }
            for (int line = 0; line <= 261; line++) {
                if (line == 261) {
                    // The pre-render line clears vblank (bit 7) and sprite-zero hit (bit 6).
                    ppuStatus &= 0x3f;
                } else if (line == 241) {
                    ppuStatus |= 0x80;
                } else if (line == 242) {
                    // NMI, enabled by 0x2000 bit 7: pushes pc high, pc low and status, then jumps
                    // through 0xFFFA. No 1 is added because hostPc already points at the next
                    // opcode. irqDisable is left unchanged.
                    if ((ppuControl & 0x80) != 0) {
                        // NMI
                        int returnAddress = hostPc - bankBase;
                        mem[sp + 256] = (byte) (returnAddress >> 8);
                        sp--;
                        mem[sp + 256] = (byte) returnAddress;
                        sp--;
                        mem[sp + 256] = (byte) (carry | (nzValue == 0 ? 2 : 0) | nzValue >> 7 << 7 | overflow << 6 | irqDisable << 2);
                        sp--;
                        pc = mem[banks[7] + 65530] & 0xff | (mem[banks[7] + 65531] & 0xff) << 8;
                        hostPc = pc + (bankBase = banks[pc >> 13]);
                        // The interrupt's 7 cycles come out of this line's budget.
                        cycles -= 7;
                    }
                } else if (fullFrameRender && line == spriteZeroLine + 1 && (ppuMask & 0x18) != 0) {
                    // Full-frame mode sets the sprite-zero hit for the whole line after sprite 0's
                    // top line, without testing pixels.
                    ppuStatus |= 0x40;
                }
                // While the CPU sits on the detected idle loop, this line gets no CPU slice at
                // all. Leftover negative cycles carry over until an interrupt moves hostPc.
                if (hostPc != idleLoopTarget) {
                    if (fullFrameRender) {
                        // skip scanlines that need no exact timing
                        if (line <= 239) {
                            if (line > spriteZeroLine) {
                                cycles += 116 * (240 - line);
                                line = 240;
                            } else if (line < spriteZeroLine) {
                                cycles += 116 * (spriteZeroLine - line);
                                line = spriteZeroLine;
                            }
                        } else if (line >= 242 && line <= 259) {
                            cycles += 116 * (260 - line);
                            line = 260;
                        }
                    }
                    // Adds one line's budget of 116 CPU cycles. Whole instructions run until the
                    // budget is spent, so any overshoot starts the next line negative.
                    cycles += 116;
                    while (cycles > 0) {
                        // Opcodes are switched on as signed bytes, so 0x80..0xFF appear as
                        // -128..-1 (for example -87 is 0xA9, LDA immediate). Each case moves
                        // hostPc past its operands and subtracts a fixed cycle count;
                        // page-crossing penalties are not added.
                        switch (mem[hostPc++]) {
                            // 0x80: two-byte NOP.
                            case -128:
                                hostPc++;
                                cycles -= 2;
                                continue;
                            // 0x81 STA (zp,X): the pointer's zero-page index wraps through & 0xff.
                            case -127: {
                                int pointer = mem[hostPc++] + regX & 0xff;
                                writeMemory(mem[pointer] & 0xff | (mem[pointer + 1] & 0xff) << 8, regA);
                                cycles -= 6;
                                continue;
                            }
                            // 0x82: two-byte NOP.
                            case -126:
                                hostPc++;
                                cycles -= 2;
                                continue;
                            // 0x84 STY zp, stored straight into RAM because the zero page is
                            // memory[0..255].
                            case -124:
                                mem[mem[hostPc++] & 0xff] = (byte) regY;
                                cycles -= 3;
                                continue;
                            // 0x85 STA zp.
                            case -123:
                                mem[mem[hostPc++] & 0xff] = (byte) regA;
                                cycles -= 3;
                                continue;
                            // 0x86 STX zp.
                            case -122:
                                mem[mem[hostPc++] & 0xff] = (byte) regX;
                                cycles -= 3;
                                continue;
                            // 0x88 DEY.
                            case -120:
                                nzValue = regY = regY - 1 & 0xff;
                                cycles -= 2;
                                continue;
                            // 0x89: two-byte NOP.
                            case -119:
                                hostPc++;
                                cycles -= 2;
                                continue;
                            // 0x8A TXA.
                            case -118:
                                regA = regX;
                                nzValue = regX;
                                cycles -= 2;
                                continue;
                            // 0x8C STY abs; absolute stores go through writeMemory so PPU, I/O and
                            // mapper addresses react.
                            case -116:
                                writeMemory(mem[hostPc++] & 0xff | (mem[hostPc++] & 0xff) << 8, regY);
                                cycles -= 4;
                                continue;
                            // 0x8D STA abs.
                            case -115:
                                writeMemory(mem[hostPc++] & 0xff | (mem[hostPc++] & 0xff) << 8, regA);
                                cycles -= 4;
                                continue;
                            // 0x8E STX abs.
                            case -114:
                                writeMemory(mem[hostPc++] & 0xff | (mem[hostPc++] & 0xff) << 8, regX);
                                cycles -= 4;
                                continue;
                            // 0x90 BCC: the operand is a signed offset from the next instruction;
                            // a taken branch costs 3 cycles, an untaken one 2.
                            case -112:
                                if (carry == 0) {
                                    byte offset = mem[hostPc++];
                                    hostPc += offset;
                                    cycles--;
                                } else {
                                    hostPc++;
                                }
                                cycles -= 2;
                                continue;
                            // 0x91 STA (zp),Y: 16-bit pointer read from the zero page, plus Y.
                            case -111: {
                                int pointer = mem[hostPc++] & 0xff;
                                writeMemory((mem[pointer] & 0xff | (mem[pointer + 1] & 0xff) << 8) + regY, regA);
                                cycles -= 6;
                                continue;
                            }
                            // 0x94 STY zp,X.
                            case -108:
                                mem[mem[hostPc++] + regX & 0xff] = (byte) regY;
                                cycles -= 4;
                                continue;
                            // 0x95 STA zp,X.
                            case -107:
                                mem[mem[hostPc++] + regX & 0xff] = (byte) regA;
                                cycles -= 4;
                                continue;
                            // 0x96 STX zp,Y.
                            case -106:
                                mem[mem[hostPc++] + regY & 0xff] = (byte) regX;
                                cycles -= 4;
                                continue;
                            // 0x98 TYA.
                            case -104:
                                regA = regY;
                                nzValue = regY;
                                cycles -= 2;
                                continue;
                            // 0x99 STA abs,Y.
                            case -103:
                                writeMemory((mem[hostPc++] & 0xff | (mem[hostPc++] & 0xff) << 8) + regY, regA);
                                cycles -= 5;
                                continue;
                            // 0x9A TXS, the one transfer that leaves the flags alone.
                            case -102:
                                sp = regX;
                                cycles -= 2;
                                continue;
                            // 0x9D STA abs,X.
                            case -99:
                                writeMemory((mem[hostPc++] & 0xff | (mem[hostPc++] & 0xff) << 8) + regX, regA);
                                cycles -= 5;
                                continue;
                            // 0xA0 LDY immediate.
                            case -96:
                                nzValue = regY = mem[hostPc++] & 0xff;
                                cycles -= 2;
                                continue;
                            // 0xA1 LDA (zp,X).
                            case -95: {
                                int pointer = mem[hostPc++] + regX & 0xff;
                                nzValue = regA = readMemory(mem[pointer] & 0xff | (mem[pointer + 1] & 0xff) << 8);
                                cycles -= 6;
                                continue;
                            }
                            // 0xA2 LDX immediate.
                            case -94:
                                nzValue = regX = mem[hostPc++] & 0xff;
                                cycles -= 2;
                                continue;
                            // 0xA4 LDY zp.
                            case -92:
                                nzValue = regY = mem[mem[hostPc++] & 0xff] & 0xff;
                                cycles -= 3;
                                continue;
                            // 0xA5 LDA zp.
                            case -91:
                                nzValue = regA = mem[mem[hostPc++] & 0xff] & 0xff;
                                cycles -= 3;
                                continue;
                            // 0xA6 LDX zp.
                            case -90:
                                nzValue = regX = mem[mem[hostPc++] & 0xff] & 0xff;
                                cycles -= 3;
                                continue;
                            // 0xA8 TAY.
                            case -88:
                                regY = regA;
                                nzValue = regA;
                                cycles -= 2;
                                continue;
                            // 0xA9 LDA immediate.
                            case -87:
                                nzValue = regA = mem[hostPc++] & 0xff;
                                cycles -= 2;
                                continue;
                            // 0xAA TAX.
                            case -86:
                                regX = regA;
                                nzValue = regA;
                                cycles -= 2;
                                continue;
                            // 0xAC LDY abs.
                            case -84:
                                nzValue = regY = readMemory(mem[hostPc++] & 0xff | (mem[hostPc++] & 0xff) << 8);
                                cycles -= 4;
                                continue;
                            // 0xAD LDA abs.
                            case -83:
                                nzValue = regA = readMemory(mem[hostPc++] & 0xff | (mem[hostPc++] & 0xff) << 8);
                                cycles -= 4;
                                continue;
                            // 0xAE LDX abs.
                            case -82:
                                nzValue = regX = readMemory(mem[hostPc++] & 0xff | (mem[hostPc++] & 0xff) << 8);
                                cycles -= 4;
                                continue;
                            // 0xB0 BCS: 3 cycles when taken, 2 otherwise.
                            case -80:
                                if (carry != 0) {
                                    byte offset = mem[hostPc++];
                                    hostPc += offset;
                                    cycles -= 3;
                                    continue;
                                }
                                hostPc++;
                                cycles -= 2;
                                continue;
                            // 0xB1 LDA (zp),Y.
                            case -79: {
                                int pointer = mem[hostPc++] & 0xff;
                                nzValue = regA = readMemory((mem[pointer] & 0xff | (mem[pointer + 1] & 0xff) << 8) + regY);
                                cycles -= 5;
                                continue;
                            }
                            // 0xB4 LDY zp,X.
                            case -76:
                                nzValue = regY = mem[mem[hostPc++] + regX & 0xff] & 0xff;
                                cycles -= 4;
                                continue;
                            // 0xB5 LDA zp,X.
                            case -75:
                                nzValue = regA = mem[mem[hostPc++] + regX & 0xff] & 0xff;
                                cycles -= 4;
                                continue;
                            // 0xB6 LDX zp,Y.
                            case -74:
                                nzValue = regX = mem[mem[hostPc++] + regY & 0xff] & 0xff;
                                cycles -= 4;
                                continue;
                            // 0xB8 CLV.
                            case -72:
                                overflow = 0;
                                cycles -= 2;
                                continue;
                            // 0xB9 LDA abs,Y.
                            case -71:
                                nzValue = regA = readMemory((mem[hostPc++] & 0xff | (mem[hostPc++] & 0xff) << 8) + regY);
                                cycles -= 4;
                                continue;
                            // 0xBA TSX.
                            case -70:
                                regX = sp;
                                nzValue = sp;
                                cycles -= 2;
                                continue;
                            // 0xBC LDY abs,X.
                            case -68:
                                nzValue = regY = readMemory((mem[hostPc++] & 0xff | (mem[hostPc++] & 0xff) << 8) + regX);
                                cycles -= 4;
                                continue;
                            // 0xBD LDA abs,X.
                            case -67:
                                nzValue = regA = readMemory((mem[hostPc++] & 0xff | (mem[hostPc++] & 0xff) << 8) + regX);
                                cycles -= 4;
                                continue;
                            // 0xBE LDX abs,Y.
                            case -66:
                                nzValue = regX = readMemory((mem[hostPc++] & 0xff | (mem[hostPc++] & 0xff) << 8) + regY);
                                cycles -= 4;
                                continue;
                            // 0xC0 CPY immediate. Compares set carry when the register is at least
                            // the operand, and nzValue keeps the 8-bit difference. Example: Y 0x10
                            // against 0x20 gives -16, so carry 0 and nzValue 0xF0 (N set, Z
                            // clear).
                            case -64: {
                                int diff = regY - (mem[hostPc++] & 0xff);
                                carry = diff < 0 ? 0 : 1;
                                nzValue = diff & 0xff;
                                cycles -= 2;
                                continue;
                            }
                            // 0xC1 CMP (zp,X).
                            case -63: {
                                int pointer = mem[hostPc++] + regX & 0xff;
                                int diff = regA - readMemory(mem[pointer] & 0xff | (mem[pointer + 1] & 0xff) << 8);
                                carry = diff < 0 ? 0 : 1;
                                nzValue = diff & 0xff;
                                cycles -= 6;
                                continue;
                            }
                            // 0xC2: two-byte NOP.
                            case -62:
                                hostPc++;
                                cycles -= 2;
                                continue;
                            // 0xC4 CPY zp.
                            case -60: {
                                int diff = regY - (mem[mem[hostPc++] & 0xff] & 0xff);
                                carry = diff < 0 ? 0 : 1;
                                nzValue = diff & 0xff;
                                cycles -= 3;
                                continue;
                            }
                            // 0xC5 CMP zp.
                            case -59: {
                                int diff = regA - (mem[mem[hostPc++] & 0xff] & 0xff);
                                carry = diff < 0 ? 0 : 1;
                                nzValue = diff & 0xff;
                                cycles -= 3;
                                continue;
                            }
                            // 0xC6 DEC zp, decremented in place; the byte wraps, so 0 becomes 255.
                            case -58:
                                nzValue = --mem[mem[hostPc++] & 0xff] & 0xff;
                                cycles -= 5;
                                continue;
                            // 0xC8 INY.
                            case -56:
                                nzValue = regY = regY + 1 & 0xff;
                                cycles -= 2;
                                continue;
                            // 0xC9 CMP immediate.
                            case -55: {
                                int diff = regA - (mem[hostPc++] & 0xff);
                                carry = diff < 0 ? 0 : 1;
                                nzValue = diff & 0xff;
                                cycles -= 2;
                                continue;
                            }
                            // 0xCA DEX.
                            case -54:
                                nzValue = regX = regX - 1 & 0xff;
                                cycles -= 2;
                                continue;
                            // 0xCC CPY abs.
                            case -52: {
                                int diff = regY - readMemory(mem[hostPc++] & 0xff | (mem[hostPc++] & 0xff) << 8);
                                carry = diff < 0 ? 0 : 1;
                                nzValue = diff & 0xff;
                                cycles -= 4;
                                continue;
                            }
                            // 0xCD CMP abs.
                            case -51: {
                                int diff = regA - readMemory(mem[hostPc++] & 0xff | (mem[hostPc++] & 0xff) << 8);
                                carry = diff < 0 ? 0 : 1;
                                nzValue = diff & 0xff;
                                cycles -= 4;
                                continue;
                            }
                            // 0xCE DEC abs: read-modify-write through readMemory and writeMemory
                            // so mapped addresses see the write.
                            case -50: {
                                int address = mem[hostPc++] & 0xff | (mem[hostPc++] & 0xff) << 8;
                                writeMemory(address, nzValue = readMemory(address) - 1 & 0xff);
                                cycles -= 6;
                                continue;
                            }
                            // 0xD0 BNE.
                            case -48:
                                if (nzValue != 0) {
                                    byte offset = mem[hostPc++];
                                    hostPc += offset;
                                    cycles -= 3;
                                    // short backward branches: recognise busy-wait and delay loops
                                    if (offset < 0 && offset >= -5) {
                                        byte target = mem[hostPc];
                                        // A branch to itself (offset -2) cannot change nzValue, so
                                        // the rest of the line is given up until an interrupt
                                        // moves hostPc.
                                        if (offset == -2) {
                                            cycles = 0;
                                            continue;
                                        }
                                        // LDA zp followed by this BNE back to it is a RAM poll
                                        // loop; the line's remaining cycles are dropped and
                                        // polling resumes on the next line.
                                        if (offset == -4 && target == -91) {
                                            cycles = 0;
                                            continue;
                                        }
                                        // LDA abs poll loop: the line's slice also ends here, and
                                        // the address is read again on the next line.
                                        if (offset == -5 && target == -83) {
                                            cycles = 0;
                                            continue;
                                        }
                                        // DEX; BNE delay loop at 5 cycles per pass, run as many
                                        // passes as the budget and X allow in one step. Example: X
                                        // 10 with 30 cycles left runs 6 passes, leaving X 4 and 0
                                        // cycles, so execution resumes at DEX on the next line.
                                        if (offset == -3 && target == -54) {
                                            int loops = cycles / 5;
                                            if (regX < loops) {
                                                loops = regX;
                                            }
                                            regX -= loops;
                                            cycles -= loops * 5;
                                            // When X reaches 0 the final BNE falls through:
                                            // nzValue becomes 0, the untaken branch is one cycle
                                            // cheaper, and hostPc moves back past the branch to
                                            // the following instruction.
                                            if (regX == 0) {
                                                nzValue = regX;
                                                cycles++;
                                                hostPc -= offset;
                                            }
                                            continue;
                                        }
                                        // NOP; DEX; BNE loop at 7 cycles per pass, collapsed the
                                        // same way.
                                        if (offset == -4 && target == -22 && mem[hostPc + 1] == -54) {
                                            int loops = cycles / 7;
                                            if (regX < loops) {
                                                loops = regX;
                                            }
                                            regX -= loops;
                                            cycles -= loops * 7;
                                            if (regX == 0) {
                                                nzValue = regX;
                                                cycles++;
                                                hostPc -= offset;
                                            }
                                            continue;
                                        }
                                        // DEY; BNE loop, collapsed the same way using Y.
                                        if (offset == -3 && target == -120) {
                                            int loops = cycles / 5;
                                            if (regY < loops) {
                                                loops = regY;
                                            }
                                            regY -= loops;
                                            cycles -= loops * 5;
                                            if (regY == 0) {
                                                nzValue = regY;
                                                cycles++;
                                                hostPc -= offset;
                                            }
                                        }
                                    }
                                    continue;
                                }
                                // Not taken: skip the offset byte.
                                hostPc++;
                                cycles -= 2;
                                continue;
                            // 0xD1 CMP (zp),Y.
                            case -47: {
                                int pointer = mem[hostPc++] & 0xff;
                                int diff = regA - readMemory((mem[pointer] & 0xff | (mem[pointer + 1] & 0xff) << 8) + regY);
                                carry = diff < 0 ? 0 : 1;
                                nzValue = diff & 0xff;
                                cycles -= 5;
                                continue;
                            }
                            // 0xD4: two-byte NOP.
                            case -44:
                                hostPc++;
                                cycles -= 4;
                                continue;
                            // 0xD5 CMP zp,X.
                            case -43: {
                                int diff = regA - (mem[mem[hostPc++] + regX & 0xff] & 0xff);
                                carry = diff < 0 ? 0 : 1;
                                nzValue = diff & 0xff;
                                cycles -= 4;
                                continue;
                            }
                            // 0xD6 DEC zp,X.
                            case -42:
                                nzValue = --mem[mem[hostPc++] + regX & 0xff] & 0xff;
                                cycles -= 6;
                                continue;
                            // 0xD8 CLD; decimal is kept only for save states, and ADC and SBC
                            // always work in binary.
                            case -40:
                                decimal = 0;
                                cycles -= 2;
                                continue;
                            // 0xD9 CMP abs,Y.
                            case -39: {
                                int diff = regA - readMemory((mem[hostPc++] & 0xff | (mem[hostPc++] & 0xff) << 8) + regY);
                                carry = diff < 0 ? 0 : 1;
                                nzValue = diff & 0xff;
                                cycles -= 4;
                                continue;
                            }
                            // 0xDA: one-byte NOP.
                            case -38:
                                cycles -= 2;
                                continue;
                            // 0xDC: three-byte NOP.
                            case -36:
                                hostPc += 2;
                                cycles -= 4;
                                continue;
                            // 0xDD CMP abs,X.
                            case -35: {
                                int diff = regA - readMemory((mem[hostPc++] & 0xff | (mem[hostPc++] & 0xff) << 8) + regX);
                                carry = diff < 0 ? 0 : 1;
                                nzValue = diff & 0xff;
                                cycles -= 5;
                                continue;
                            }
                            // 0xDE DEC abs,X.
                            case -34: {
                                int address = (mem[hostPc++] & 0xff | (mem[hostPc++] & 0xff) << 8) + regX;
                                writeMemory(address, nzValue = readMemory(address) - 1 & 0xff);
                                cycles -= 7;
                                continue;
                            }
                            // 0xE0 CPX immediate.
                            case -32: {
                                int diff = regX - (mem[hostPc++] & 0xff);
                                carry = diff < 0 ? 0 : 1;
                                nzValue = diff & 0xff;
                                cycles -= 2;
                                continue;
                            }
                            // 0xE1 SBC (zp,X). SBC subtracts the inverted carry. V is set when A
                            // and the operand differ in sign and the result's sign differs from A.
                            // Example: A 0x50 minus 0xB0 with carry 1 gives -96, so carry 0, A
                            // 0xA0 and V 1.
                            case -31: {
                                int pointer = mem[hostPc++] + regX & 0xff;
                                int operand = readMemory(mem[pointer] & 0xff | (mem[pointer + 1] & 0xff) << 8);
                                int result = regA - operand - (1 - carry);
                                overflow = ((regA ^ operand) & (regA ^ result)) >> 7;
                                carry = result < 0 ? 0 : 1;
                                nzValue = regA = result & 0xff;
                                cycles -= 6;
                                continue;
                            }
                            // 0xE2: two-byte NOP.
                            case -30:
                                hostPc++;
                                cycles -= 2;
                                continue;
                            // 0xE4 CPX zp.
                            case -28: {
                                int diff = regX - (mem[mem[hostPc++] & 0xff] & 0xff);
                                carry = diff < 0 ? 0 : 1;
                                nzValue = diff & 0xff;
                                cycles -= 3;
                                continue;
                            }
                            // 0xE5 SBC zp.
                            case -27: {
                                int operand = mem[mem[hostPc++] & 0xff] & 0xff;
                                int result = regA - operand - (1 - carry);
                                overflow = ((regA ^ operand) & (regA ^ result)) >> 7;
                                carry = result < 0 ? 0 : 1;
                                nzValue = regA = result & 0xff;
                                cycles -= 3;
                                continue;
                            }
                            // 0xE6 INC zp, incremented in place; 255 wraps to 0.
                            case -26:
                                nzValue = ++mem[mem[hostPc++] & 0xff] & 0xff;
                                cycles -= 5;
                                continue;
                            // 0xE8 INX.
                            case -24:
                                nzValue = regX = regX + 1 & 0xff;
                                cycles -= 2;
                                continue;
                            // 0xE9 SBC immediate.
                            case -23: {
                                int operand = mem[hostPc++] & 0xff;
                                int result = regA - operand - (1 - carry);
                                overflow = ((regA ^ operand) & (regA ^ result)) >> 7;
                                carry = result < 0 ? 0 : 1;
                                nzValue = regA = result & 0xff;
                                cycles -= 2;
                                continue;
                            }
                            // 0xEA NOP.
                            case -22:
                                cycles -= 2;
                                continue;
                            // 0xEB, handled exactly like SBC immediate.
                            case -21: {
                                int operand = mem[hostPc++] & 0xff;
                                int result = regA - operand - (1 - carry);
                                overflow = ((regA ^ operand) & (regA ^ result)) >> 7;
                                carry = result < 0 ? 0 : 1;
                                nzValue = regA = result & 0xff;
                                cycles -= 2;
                                continue;
                            }
                            // 0xEC CPX abs.
                            case -20: {
                                int diff = regX - readMemory(mem[hostPc++] & 0xff | (mem[hostPc++] & 0xff) << 8);
                                carry = diff < 0 ? 0 : 1;
                                nzValue = diff & 0xff;
                                cycles -= 4;
                                continue;
                            }
                            // 0xED SBC abs.
                            case -19: {
                                int operand = readMemory(mem[hostPc++] & 0xff | (mem[hostPc++] & 0xff) << 8);
                                int result = regA - operand - (1 - carry);
                                overflow = ((regA ^ operand) & (regA ^ result)) >> 7;
                                carry = result < 0 ? 0 : 1;
                                nzValue = regA = result & 0xff;
                                cycles -= 4;
                                continue;
                            }
                            // 0xEE INC abs.
                            case -18: {
                                int address = mem[hostPc++] & 0xff | (mem[hostPc++] & 0xff) << 8;
                                writeMemory(address, nzValue = readMemory(address) + 1 & 0xff);
                                cycles -= 6;
                                continue;
                            }
                            // 0xF0 BEQ. A 4-byte backward branch onto CMP zp or LDA zp is treated
                            // as a poll loop and ends the line's slice.
                            case -16:
                                if (nzValue == 0) {
                                    byte offset = mem[hostPc++];
                                    hostPc += offset;
                                    cycles -= 3;
                                    if (offset < 0 && offset >= -5) {
                                        byte target = mem[hostPc];
                                        if (offset == -4 && (target == -59 || target == -91)) {
                                            cycles = 0;
                                        }
                                    }
                                    continue;
                                }
                                hostPc++;
                                cycles -= 2;
                                continue;
                            // 0xF1 SBC (zp),Y.
                            case -15: {
                                int pointer = mem[hostPc++] & 0xff;
                                int operand = readMemory((mem[pointer] & 0xff | (mem[pointer + 1] & 0xff) << 8) + regY);
                                int result = regA - operand - (1 - carry);
                                overflow = ((regA ^ operand) & (regA ^ result)) >> 7;
                                carry = result < 0 ? 0 : 1;
                                nzValue = regA = result & 0xff;
                                cycles -= 5;
                                continue;
                            }
                            // 0xF4: two-byte NOP.
                            case -12:
                                hostPc++;
                                cycles -= 4;
                                continue;
                            // 0xF5 SBC zp,X.
                            case -11: {
                                int operand = mem[mem[hostPc++] + regX & 0xff] & 0xff;
                                int result = regA - operand - (1 - carry);
                                overflow = ((regA ^ operand) & (regA ^ result)) >> 7;
                                carry = result < 0 ? 0 : 1;
                                nzValue = regA = result & 0xff;
                                cycles -= 4;
                                continue;
                            }
                            // 0xF6 INC zp,X.
                            case -10:
                                nzValue = ++mem[mem[hostPc++] + regX & 0xff] & 0xff;
                                cycles -= 6;
                                continue;
                            // 0xF8 SED.
                            case -8:
                                decimal = 1;
                                cycles -= 2;
                                continue;
                            // 0xF9 SBC abs,Y.
                            case -7: {
                                int operand = readMemory((mem[hostPc++] & 0xff | (mem[hostPc++] & 0xff) << 8) + regY);
                                int result = regA - operand - (1 - carry);
                                overflow = ((regA ^ operand) & (regA ^ result)) >> 7;
                                carry = result < 0 ? 0 : 1;
                                nzValue = regA = result & 0xff;
                                cycles -= 4;
                                continue;
                            }
                            // 0xFA: one-byte NOP.
                            case -6:
                                cycles -= 2;
                                continue;
                            // 0xFC: three-byte NOP.
                            case -4:
                                hostPc += 2;
                                cycles -= 4;
                                continue;
                            // 0xFD SBC abs,X.
                            case -3: {
                                int operand = readMemory((mem[hostPc++] & 0xff | (mem[hostPc++] & 0xff) << 8) + regX);
                                int result = regA - operand - (1 - carry);
                                overflow = ((regA ^ operand) & (regA ^ result)) >> 7;
                                carry = result < 0 ? 0 : 1;
                                nzValue = regA = result & 0xff;
                                cycles -= 5;
                                continue;
                            }
                            // 0xFE INC abs,X.
                            case -2: {
                                int address = (mem[hostPc++] & 0xff | (mem[hostPc++] & 0xff) << 8) + regX;
                                writeMemory(address, nzValue = readMemory(address) + 1 & 0xff);
                                cycles -= 7;
                                continue;
                            }
                            // 0x00 BRK: pushes the address after its padding byte and the status,
                            // sets I, then jumps through 0xFFFE. breakFlag is only recorded for
                            // save states.
                            case 0: {
                                int returnAddress = hostPc - bankBase + 1;
                                mem[sp + 256] = (byte) (returnAddress >> 8);
                                sp--;
                                mem[sp + 256] = (byte) returnAddress;
                                sp--;
                                mem[sp + 256] = (byte) (carry | (nzValue == 0 ? 2 : 0) | nzValue >> 7 << 7 | overflow << 6 | irqDisable << 2);
                                sp--;
                                pc = mem[banks[7] + 65534] & 0xff | (mem[banks[7] + 65535] & 0xff) << 8;
                                hostPc = pc + (bankBase = banks[pc >> 13]);
                                breakFlag = 1;
                                irqDisable = 1;
                                cycles -= 7;
                                continue;
                            }
                            // 0x01 ORA (zp,X).
                            case 1: {
                                int pointer = mem[hostPc++] + regX & 0xff;
                                regA |= readMemory(mem[pointer] & 0xff | (mem[pointer + 1] & 0xff) << 8);
                                nzValue = regA;
                                cycles -= 6;
                                continue;
                            }
                            // 0x04: two-byte NOP.
                            case 4:
                                hostPc++;
                                cycles -= 3;
                                continue;
                            // 0x05 ORA zp.
                            case 5:
                                regA |= mem[mem[hostPc++] & 0xff] & 0xff;
                                nzValue = regA;
                                cycles -= 3;
                                continue;
                            // 0x06 ASL zp: bit 7 moves into carry.
                            case 6: {
                                int address = mem[hostPc++] & 0xff;
                                int operand = mem[address] & 0xff;
                                carry = operand >> 7;
                                mem[address] = (byte) (nzValue = operand << 1 & 0xff);
                                cycles -= 5;
                                continue;
                            }
                            // 0x08 PHP.
                            case 8:
                                mem[sp + 256] = (byte) (carry | (nzValue == 0 ? 2 : 0) | nzValue >> 7 << 7 | overflow << 6 | irqDisable << 2);
                                sp--;
                                cycles -= 3;
                                continue;
                            // 0x09 ORA immediate.
                            case 9:
                                regA |= mem[hostPc++] & 0xff;
                                nzValue = regA;
                                cycles -= 2;
                                continue;
                            // 0x0A ASL A.
                            case 10:
                                carry = regA >> 7;
                                nzValue = regA = regA << 1 & 0xff;
                                cycles -= 2;
                                continue;
                            // 0x0C: three-byte NOP.
                            case 12:
                                hostPc += 2;
                                cycles -= 4;
                                continue;
                            // 0x0D ORA abs.
                            case 13:
                                regA |= readMemory(mem[hostPc++] & 0xff | (mem[hostPc++] & 0xff) << 8);
                                nzValue = regA;
                                cycles -= 4;
                                continue;
                            // 0x0E ASL abs.
                            case 14: {
                                int address = mem[hostPc++] & 0xff | (mem[hostPc++] & 0xff) << 8;
                                int operand = readMemory(address);
                                carry = operand >> 7;
                                writeMemory(address, nzValue = operand << 1 & 0xff);
                                cycles -= 6;
                                continue;
                            }
                            // 0x10 BPL. Short backward branches onto LDA abs or BIT abs (5 bytes
                            // back) or ASL zp (4 back) are treated as wait loops and end the
                            // line's slice.
                            case 16:
                                if (nzValue >> 7 == 0) {
                                    byte offset = mem[hostPc++];
                                    hostPc += offset;
                                    cycles -= 3;
                                    if (offset < 0 && offset >= -5) {
                                        byte target = mem[hostPc];
                                        if (offset == -5 && (target == -83 || target == 44)) {
                                            cycles = 0;
                                            continue;
                                        }
                                        if (offset == -4 && target == 6) {
                                            cycles = 0;
                                        }
                                    }
                                    continue;
                                }
                                hostPc++;
                                cycles -= 2;
                                continue;
                            // 0x11 ORA (zp),Y.
                            case 17: {
                                int pointer = mem[hostPc++] & 0xff;
                                regA |= readMemory((mem[pointer] & 0xff | (mem[pointer + 1] & 0xff) << 8) + regY);
                                nzValue = regA;
                                cycles -= 5;
                                continue;
                            }
                            // 0x14: two-byte NOP.
                            case 20:
                                hostPc++;
                                cycles -= 4;
                                continue;
                            // 0x15 ORA zp,X.
                            case 21:
                                regA |= mem[mem[hostPc++] + regX & 0xff] & 0xff;
                                nzValue = regA;
                                cycles -= 4;
                                continue;
                            // 0x16 ASL zp,X.
                            case 22: {
                                int address = mem[hostPc++] + regX & 0xff;
                                int operand = mem[address] & 0xff;
                                carry = operand >> 7;
                                mem[address] = (byte) (nzValue = operand << 1 & 0xff);
                                cycles -= 6;
                                continue;
                            }
                            // 0x18 CLC.
                            case 24:
                                carry = 0;
                                cycles -= 2;
                                continue;
                            // 0x19 ORA abs,Y.
                            case 25:
                                regA |= readMemory((mem[hostPc++] & 0xff | (mem[hostPc++] & 0xff) << 8) + regY);
                                nzValue = regA;
                                cycles -= 4;
                                continue;
                            // 0x1A: one-byte NOP.
                            case 26:
                                cycles -= 2;
                                continue;
                            // 0x1C: three-byte NOP.
                            case 28:
                                hostPc += 2;
                                cycles -= 4;
                                continue;
                            // 0x1D ORA abs,X.
                            case 29:
                                regA |= readMemory((mem[hostPc++] & 0xff | (mem[hostPc++] & 0xff) << 8) + regX);
                                nzValue = regA;
                                cycles -= 5;
                                continue;
                            // 0x1E ASL abs,X.
                            case 30: {
                                int address = (mem[hostPc++] & 0xff | (mem[hostPc++] & 0xff) << 8) + regX;
                                int operand = readMemory(address);
                                carry = operand >> 7;
                                writeMemory(address, nzValue = operand << 1 & 0xff);
                                cycles -= 7;
                                continue;
                            }
                            // 0x20 JSR: pushes the address of its last operand byte (hostPc + 1
                            // while hostPc is on the low byte), high byte first; RTS adds 1 back.
                            case 32: {
                                int returnAddress = hostPc - bankBase + 1;
                                mem[sp + 256] = (byte) (returnAddress >> 8);
                                sp--;
                                mem[sp + 256] = (byte) returnAddress;
                                sp--;
                                pc = mem[hostPc] & 0xff | (mem[hostPc + 1] & 0xff) << 8;
                                hostPc = pc + (bankBase = banks[pc >> 13]);
                                cycles -= 6;
                                continue;
                            }
                            // 0x21 AND (zp,X).
                            case 33: {
                                int pointer = mem[hostPc++] + regX & 0xff;
                                regA &= readMemory(mem[pointer] & 0xff | (mem[pointer + 1] & 0xff) << 8);
                                nzValue = regA;
                                cycles -= 6;
                                continue;
                            }
                            // 0x24 BIT zp: V comes from operand bit 6. nzValue can hold only one
                            // value, so when the next opcode is BPL or BMI it takes the operand
                            // (for bit 7 as N); otherwise it takes A & operand (for Z).
                            case 36: {
                                int operand = mem[mem[hostPc++] & 0xff] & 0xff;
                                overflow = operand >> 6 & 1;
                                byte next = mem[hostPc];
                                if (next != 16 && next != 48) {
                                    nzValue = regA & operand;
                                } else {
                                    nzValue = operand;
                                }
                                cycles -= 3;
                                continue;
                            }
                            // 0x25 AND zp.
                            case 37:
                                regA &= mem[mem[hostPc++] & 0xff] & 0xff;
                                nzValue = regA;
                                cycles -= 3;
                                continue;
                            // 0x26 ROL zp: the old carry enters bit 0 and bit 7 leaves into carry.
                            case 38: {
                                int address = mem[hostPc++] & 0xff;
                                int result = (mem[address] & 0xff) << 1 | carry;
                                carry = result >> 8;
                                mem[address] = (byte) (nzValue = result & 0xff);
                                cycles -= 5;
                                continue;
                            }
                            // 0x28 PLP: restores C, V and I. nzValue is rebuilt with bit 0 set
                            // when Z was clear and bit 7 copied from N.
                            case 40: {
                                sp++;
                                int flags = mem[sp + 256] & 0xff;
                                carry = flags & 1;
                                nzValue = ((flags >> 1 & 1) == 0 ? 1 : 0) | flags >> 7 << 7;
                                overflow = flags >> 6 & 1;
                                irqDisable = flags >> 2 & 1;
                                cycles -= 4;
                                continue;
                            }
                            // 0x29 AND immediate.
                            case 41:
                                regA &= mem[hostPc++] & 0xff;
                                nzValue = regA;
                                cycles -= 2;
                                continue;
                            // 0x2A ROL A.
                            case 42: {
                                int result = regA << 1 | carry;
                                carry = result >> 8;
                                regA = result & 0xff;
                                nzValue = regA;
                                cycles -= 2;
                                continue;
                            }
                            // 0x2C BIT abs, with the same next-opcode choice as BIT zp.
                            case 44: {
                                int operand = readMemory(mem[hostPc++] & 0xff | (mem[hostPc++] & 0xff) << 8);
                                overflow = operand >> 6 & 1;
                                byte next = mem[hostPc];
                                if (next != 16 && next != 48) {
                                    nzValue = regA & operand;
                                } else {
                                    nzValue = operand;
                                }
                                cycles -= 4;
                                continue;
                            }
                            // 0x2D AND abs.
                            case 45:
                                regA &= readMemory(mem[hostPc++] & 0xff | (mem[hostPc++] & 0xff) << 8);
                                nzValue = regA;
                                cycles -= 4;
                                continue;
                            // 0x2E ROL abs.
                            case 46: {
                                int address = mem[hostPc++] & 0xff | (mem[hostPc++] & 0xff) << 8;
                                int result = readMemory(address) << 1 | carry;
                                carry = result >> 8;
                                writeMemory(address, nzValue = result & 0xff);
                                cycles -= 6;
                                continue;
                            }
                            // 0x30 BMI.
                            case 48:
                                if (nzValue >> 7 != 0) {
                                    byte offset = mem[hostPc++];
                                    hostPc += offset;
                                    cycles--;
                                } else {
                                    hostPc++;
                                }
                                cycles -= 2;
                                continue;
                            // 0x31 AND (zp),Y.
                            case 49: {
                                int pointer = mem[hostPc++] & 0xff;
                                regA &= readMemory((mem[pointer] & 0xff | (mem[pointer + 1] & 0xff) << 8) + regY);
                                nzValue = regA;
                                cycles -= 5;
                                continue;
                            }
                            // 0x34: two-byte NOP.
                            case 52:
                                hostPc++;
                                cycles -= 4;
                                continue;
                            // 0x35 AND zp,X.
                            case 53:
                                regA &= mem[mem[hostPc++] + regX & 0xff] & 0xff;
                                nzValue = regA;
                                cycles -= 4;
                                continue;
                            // 0x36 ROL zp,X.
                            case 54: {
                                int address = mem[hostPc++] + regX & 0xff;
                                int result = (mem[address] & 0xff) << 1 | carry;
                                carry = result >> 8;
                                mem[address] = (byte) (nzValue = result & 0xff);
                                cycles -= 6;
                                continue;
                            }
                            // 0x38 SEC.
                            case 56:
                                carry = 1;
                                cycles -= 2;
                                continue;
                            // 0x39 AND abs,Y.
                            case 57:
                                regA &= readMemory((mem[hostPc++] & 0xff | (mem[hostPc++] & 0xff) << 8) + regY);
                                nzValue = regA;
                                cycles -= 4;
                                continue;
                            // 0x3A: one-byte NOP.
                            case 58:
                                cycles -= 2;
                                continue;
                            // 0x3C: three-byte NOP.
                            case 60:
                                hostPc += 2;
                                cycles -= 4;
                                continue;
                            // 0x3D AND abs,X.
                            case 61:
                                regA &= readMemory((mem[hostPc++] & 0xff | (mem[hostPc++] & 0xff) << 8) + regX);
                                nzValue = regA;
                                cycles -= 5;
                                continue;
                            // 0x3E ROL abs,X.
                            case 62: {
                                int address = (mem[hostPc++] & 0xff | (mem[hostPc++] & 0xff) << 8) + regX;
                                int result = readMemory(address) << 1 | carry;
                                carry = result >> 8;
                                writeMemory(address, nzValue = result & 0xff);
                                cycles -= 7;
                                continue;
                            }
                            // 0x40 RTI: pulls the status as PLP does, then pc low and high; unlike
                            // RTS, no 1 is added.
                            case 64: {
                                sp++;
                                int flags = mem[sp + 256] & 0xff;
                                carry = flags & 1;
                                nzValue = ((flags >> 1 & 1) == 0 ? 1 : 0) | flags >> 7 << 7;
                                overflow = flags >> 6 & 1;
                                irqDisable = flags >> 2 & 1;
                                sp++;
                                pc = mem[sp + 256] & 0xff | (mem[++sp + 256] & 0xff) << 8;
                                hostPc = pc + (bankBase = banks[pc >> 13]);
                                cycles -= 6;
                                continue;
                            }
                            // 0x41 EOR (zp,X).
                            case 65: {
                                int pointer = mem[hostPc++] + regX & 0xff;
                                regA ^= readMemory(mem[pointer] & 0xff | (mem[pointer + 1] & 0xff) << 8);
                                nzValue = regA;
                                cycles -= 6;
                                continue;
                            }
                            // 0x44: two-byte NOP.
                            case 68:
                                hostPc++;
                                cycles -= 3;
                                continue;
                            // 0x45 EOR zp.
                            case 69:
                                regA ^= mem[mem[hostPc++] & 0xff] & 0xff;
                                nzValue = regA;
                                cycles -= 3;
                                continue;
                            // 0x46 LSR zp: bit 0 moves into carry and the result's bit 7 is 0.
                            case 70: {
                                int address = mem[hostPc++] & 0xff;
                                int operand = mem[address] & 0xff;
                                carry = operand & 1;
                                mem[address] = (byte) (nzValue = operand >> 1);
                                cycles -= 5;
                                continue;
                            }
                            // 0x48 PHA.
                            case 72:
                                mem[sp + 256] = (byte) regA;
                                sp--;
                                cycles -= 3;
                                continue;
                            // 0x49 EOR immediate.
                            case 73:
                                regA ^= mem[hostPc++] & 0xff;
                                nzValue = regA;
                                cycles -= 2;
                                continue;
                            // 0x4A LSR A.
                            case 74:
                                carry = regA & 1;
                                regA >>= 1;
                                nzValue = regA;
                                cycles -= 2;
                                continue;
                            // 0x4C JMP abs. A jump to itself or to the idle loop ends the line's
                            // slice; any other target is counted while profiling.
                            case 76: {
                                int jumpFrom = hostPc - 1;
                                pc = mem[hostPc] & 0xff | (mem[hostPc + 1] & 0xff) << 8;
                                hostPc = pc + (bankBase = banks[pc >> 13]);
                                cycles -= 3;
                                // jumpFrom is the JMP opcode's own index, so a JMP onto itself
                                // fails this test and ends the slice.
                                if (hostPc != idleLoopTarget && hostPc != jumpFrom) {
                                    if (profiling != 0) {
                                        // count jump targets to find the main idle loop
                                        int isNew = 1;
                                        // Linear search of the 100 slots; a target already present
                                        // gets its count increased.
                                        for (int i = 0; i < hotAddresses.length; i++) {
                                            if (hotAddresses[i] == hostPc) {
                                                hotCounts[i]++;
                                                isNew = 0;
                                                break;
                                            }
                                        }
                                        // A new target takes the first slot whose count is 0; once
                                        // all 100 slots are used, further new targets are not
                                        // recorded.
                                        if (isNew > 0) {
                                            for (int i = 0; i < hotAddresses.length; i++) {
                                                if (hotCounts[i] == 0) {
                                                    hotCounts[i]++;
                                                    hotAddresses[i] = hostPc;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    continue;
                                }
                                cycles = 0;
                                continue;
                            }
                            // 0x4D EOR abs.
                            case 77:
                                regA ^= readMemory(mem[hostPc++] & 0xff | (mem[hostPc++] & 0xff) << 8);
                                nzValue = regA;
                                cycles -= 4;
                                continue;
                            // 0x4E LSR abs.
                            case 78: {
                                int address = mem[hostPc++] & 0xff | (mem[hostPc++] & 0xff) << 8;
                                int operand = readMemory(address);
                                carry = operand & 1;
                                writeMemory(address, nzValue = operand >> 1);
                                cycles -= 6;
                                continue;
                            }
                            // 0x50 BVC. A 5-byte backward branch onto BIT abs is treated as a wait
                            // loop and ends the line's slice.
                            case 80:
                                if (overflow == 0) {
                                    byte offset = mem[hostPc++];
                                    hostPc += offset;
                                    cycles -= 3;
                                    if (offset < 0 && offset >= -5) {
                                        byte target = mem[hostPc];
                                        if (offset == -5 && target == 44) {
                                            cycles = 0;
                                        }
                                    }
                                    continue;
                                }
                                hostPc++;
                                cycles -= 2;
                                continue;
                            // 0x51 EOR (zp),Y.
                            case 81: {
                                int pointer = mem[hostPc++] & 0xff;
                                regA ^= readMemory((mem[pointer] & 0xff | (mem[pointer + 1] & 0xff) << 8) + regY);
                                nzValue = regA;
                                cycles -= 5;
                                continue;
                            }
                            // 0x54: two-byte NOP.
                            case 84:
                                hostPc++;
                                cycles -= 4;
                                continue;
                            // 0x55 EOR zp,X.
                            case 85:
                                regA ^= mem[mem[hostPc++] + regX & 0xff] & 0xff;
                                nzValue = regA;
                                cycles -= 4;
                                continue;
                            // 0x56 LSR zp,X.
                            case 86: {
                                int address = mem[hostPc++] + regX & 0xff;
                                int operand = mem[address] & 0xff;
                                carry = operand & 1;
                                mem[address] = (byte) (nzValue = operand >> 1);
                                cycles -= 6;
                                continue;
                            }
                            // 0x58 CLI; a pending mapper IRQ is checked only at the end of a line.
                            case 88:
                                irqDisable = 0;
                                cycles -= 2;
                                continue;
                            // 0x59 EOR abs,Y.
                            case 89:
                                regA ^= readMemory((mem[hostPc++] & 0xff | (mem[hostPc++] & 0xff) << 8) + regY);
                                nzValue = regA;
                                cycles -= 4;
                                continue;
                            // 0x5A: one-byte NOP.
                            case 90:
                                cycles -= 2;
                                continue;
                            // 0x5C: three-byte NOP.
                            case 92:
                                hostPc += 2;
                                cycles -= 4;
                                continue;
                            // 0x5D EOR abs,X.
                            case 93:
                                regA ^= readMemory((mem[hostPc++] & 0xff | (mem[hostPc++] & 0xff) << 8) + regX);
                                nzValue = regA;
                                cycles -= 5;
                                continue;
                            // 0x5E LSR abs,X.
                            case 94: {
                                int address = (mem[hostPc++] & 0xff | (mem[hostPc++] & 0xff) << 8) + regX;
                                int operand = readMemory(address);
                                carry = operand & 1;
                                writeMemory(address, nzValue = operand >> 1);
                                cycles -= 7;
                                continue;
                            }
                            // 0x60 RTS: pulls the address JSR pushed and adds 1.
                            case 96: {
                                sp++;
                                int low = mem[sp + 256] & 0xff;
                                sp++;
                                pc = (low | (mem[sp + 256] & 0xff) << 8) + 1;
                                hostPc = pc + (bankBase = banks[pc >> 13]);
                                cycles -= 4;
                                continue;
                            }
                            // 0x61 ADC (zp,X). ADC adds the carry; the new carry is bit 8 of the
                            // sum, and V is set when both inputs share a sign that the result
                            // lacks. Example: A 0x50 + 0x50 with carry 0 gives 0xA0, carry 0 and V
                            // 1.
                            case 97: {
                                int pointer = mem[hostPc++] + regX & 0xff;
                                int operand = readMemory(mem[pointer] & 0xff | (mem[pointer + 1] & 0xff) << 8);
                                int result = regA + operand + carry;
                                overflow = (~(regA ^ operand) & (regA ^ result)) >> 7 & 1;
                                carry = result >> 8;
                                regA = result & 0xff;
                                nzValue = regA;
                                cycles -= 6;
                                continue;
                            }
                            // 0x64: two-byte NOP.
                            case 100:
                                hostPc++;
                                cycles -= 3;
                                continue;
                            // 0x65 ADC zp.
                            case 101: {
                                int operand = mem[mem[hostPc++] & 0xff] & 0xff;
                                int result = regA + operand + carry;
                                overflow = (~(regA ^ operand) & (regA ^ result)) >> 7 & 1;
                                carry = result >> 8;
                                nzValue = regA = result & 0xff;
                                cycles -= 3;
                                continue;
                            }
                            // 0x66 ROR zp: the old carry enters bit 7 and bit 0 leaves into carry.
                            case 102: {
                                int address = mem[hostPc++] & 0xff;
                                int operand = mem[address] & 0xff;
                                int carryIn = carry << 7;
                                carry = operand & 1;
                                mem[address] = (byte) (nzValue = operand >> 1 | carryIn);
                                cycles -= 5;
                                continue;
                            }
                            // 0x68 PLA.
                            case 104:
                                sp++;
                                nzValue = regA = mem[sp + 256] & 0xff;
                                cycles -= 4;
                                continue;
                            // 0x69 ADC immediate.
                            case 105: {
                                int operand = mem[hostPc++] & 0xff;
                                int result = regA + operand + carry;
                                overflow = (~(regA ^ operand) & (regA ^ result)) >> 7 & 1;
                                carry = result >> 8;
                                nzValue = regA = result & 0xff;
                                cycles -= 2;
                                continue;
                            }
                            // 0x6A ROR A.
                            case 106: {
                                int carryIn = carry;
                                carry = regA & 1;
                                nzValue = regA = regA >> 1 | carryIn << 7;
                                cycles -= 2;
                                continue;
                            }
                            // 0x6C JMP indirect.
                            case 108: {
                                int pointer = mem[hostPc++] & 0xff | (mem[hostPc++] & 0xff) << 8;
                                // the 6502 does not carry into the high byte of an indirect pointer
                                if ((pointer & 0xff) == 255) {
                                    pc = readMemory(pointer) | readMemory(pointer & 0xff00) << 8;
                                } else {
                                    pc = readMemory(pointer) | readMemory(pointer + 1) << 8;
                                }
                                hostPc = pc + (bankBase = banks[pc >> 13]);
                                cycles -= 5;
                                continue;
                            }
                            // 0x6D ADC abs.
                            case 109: {
                                int operand = readMemory(mem[hostPc++] & 0xff | (mem[hostPc++] & 0xff) << 8);
                                int result = regA + operand + carry;
                                overflow = (~(regA ^ operand) & (regA ^ result)) >> 7 & 1;
                                carry = result >> 8;
                                nzValue = regA = result & 0xff;
                                cycles -= 4;
                                continue;
                            }
                            // 0x6E ROR abs.
                            case 110: {
                                int address = mem[hostPc++] & 0xff | (mem[hostPc++] & 0xff) << 8;
                                int operand = readMemory(address);
                                int carryIn = carry << 7;
                                carry = operand & 1;
                                writeMemory(address, nzValue = operand >> 1 | carryIn);
                                cycles -= 6;
                                continue;
                            }
                            // 0x70 BVS.
                            case 112:
                                if (overflow != 0) {
                                    byte offset = mem[hostPc++];
                                    hostPc += offset;
                                    cycles--;
                                } else {
                                    hostPc++;
                                }
                                cycles -= 2;
                                continue;
                            // 0x71 ADC (zp),Y.
                            case 113: {
                                int pointer = mem[hostPc++] & 0xff;
                                int operand = readMemory((mem[pointer] & 0xff | (mem[pointer + 1] & 0xff) << 8) + regY);
                                int result = regA + operand + carry;
                                overflow = (~(regA ^ operand) & (regA ^ result)) >> 7 & 1;
                                carry = result >> 8;
                                nzValue = regA = result & 0xff;
                                cycles -= 5;
                                continue;
                            }
                            // 0x74: two-byte NOP.
                            case 116:
                                hostPc++;
                                cycles -= 4;
                                continue;
                            // 0x75 ADC zp,X.
                            case 117: {
                                int operand = mem[mem[hostPc++] + regX & 0xff] & 0xff;
                                int result = regA + operand + carry;
                                overflow = (~(regA ^ operand) & (regA ^ result)) >> 7 & 1;
                                carry = result >> 8;
                                nzValue = regA = result & 0xff;
                                cycles -= 4;
                                continue;
                            }
                            // 0x76 ROR zp,X.
                            case 118: {
                                int address = mem[hostPc++] + regX & 0xff;
                                int operand = mem[address] & 0xff;
                                int carryIn = carry << 7;
                                carry = operand & 1;
                                mem[address] = (byte) (nzValue = operand >> 1 | carryIn);
                                cycles -= 6;
                                continue;
                            }
                            // 0x78 SEI.
                            case 120:
                                irqDisable = 1;
                                cycles -= 2;
                                continue;
                            // 0x79 ADC abs,Y.
                            case 121: {
                                int operand = readMemory((mem[hostPc++] & 0xff | (mem[hostPc++] & 0xff) << 8) + regY);
                                int result = regA + operand + carry;
                                overflow = (~(regA ^ operand) & (regA ^ result)) >> 7 & 1;
                                carry = result >> 8;
                                nzValue = regA = result & 0xff;
                                cycles -= 4;
                                continue;
                            }
                            // 0x7A: one-byte NOP.
                            case 122:
                                cycles -= 2;
                                continue;
                            // 0x7C: three-byte NOP.
                            case 124:
                                hostPc += 2;
                                cycles -= 4;
                                continue;
                            // 0x7D ADC abs,X.
                            case 125: {
                                int operand = readMemory((mem[hostPc++] & 0xff | (mem[hostPc++] & 0xff) << 8) + regX);
                                int result = regA + operand + carry;
                                overflow = (~(regA ^ operand) & (regA ^ result)) >> 7 & 1;
                                carry = result >> 8;
                                nzValue = regA = result & 0xff;
                                cycles -= 5;
                                continue;
                            }
                            // 0x7E ROR abs,X.
                            case 126: {
                                int address = (mem[hostPc++] & 0xff | (mem[hostPc++] & 0xff) << 8) + regX;
                                int operand = readMemory(address);
                                int carryIn = carry << 7;
                                carry = operand & 1;
                                writeMemory(address, nzValue = operand >> 1 | carryIn);
                                cycles -= 7;
                                continue;
                            }
                            default:
                                // unofficial opcodes are skipped at no cycle cost
                                continue;
                        }
                    }
                }
                if (irqSupported && tickIrq(line) != 0 && irqDisable == 0) {
                    int returnAddress = hostPc - bankBase;
                    mem[sp + 256] = (byte) (returnAddress >> 8);
                    sp--;
                    mem[sp + 256] = (byte) returnAddress;
                    sp--;
                    mem[sp + 256] = (byte) (carry | (nzValue == 0 ? 2 : 0) | nzValue >> 7 << 7 | overflow << 6 | irqDisable << 2);
                    sp--;
                    pc = mem[banks[7] + 65534] & 0xff | (mem[banks[7] + 65535] & 0xff) << 8;
                    hostPc = pc + (bankBase = banks[pc >> 13]);
                    irqDisable = 1;
                    cycles -= 7;
                }
                // Full-frame mode draws the whole picture once, after the CPU has finished the
                // visible lines. Time before and after is split into cpuTime and renderTime, and
                // drawing errors are swallowed so the CPU keeps running.
                if (renderThisFrame != 0 && fullFrameRender && line == 240 && (ppuMask & 0x18) != 0) {
                    long now = System.currentTimeMillis();
                    cpuTime += now - lastTime;
                    MainCanvas.frameCount = frame;
                    try {
                        renderFrame();
                    } catch (Exception ignored) {
                    }
                    lastTime = System.currentTimeMillis();
                    renderTime += lastTime - now;
                }
                // Scanline mode: each visible line with rendering on is either drawn or, on
                // skipped frames, only tested for a sprite-zero hit.
                if (!fullFrameRender && line < 240 && (ppuMask & 0x18) != 0) {
                    if (renderThisFrame != 0) {
                        // Copies coarse X and the horizontal nametable bit from tempVramAddress
                        // before each line, keeping the vertical scroll bits.
                        vramAddress &= 0xfbe0;
                        vramAddress |= tempVramAddress & 0x41f;
                        long now = System.currentTimeMillis();
                        cpuTime += now - lastTime;
                        MainCanvas.frameCount = frame;
                        // Lines that merge with the next output row are not drawn but still need
                        // the sprite-zero test.
                        if (scanlineSkip[line]) {
                            checkSpriteZeroHit(line);
                        } else {
                            try {
                                renderScanline(line);
                            } catch (Exception ignored) {
                            }
                        }
                        // The last visible line presents the picture.
                        if (line == 239) {
                            canvas.repaint();
                            canvas.serviceRepaints();
                        }
                        lastTime = System.currentTimeMillis();
                        renderTime += lastTime - now;
                        // Moves vramAddress down one line. Fine Y counts 0..7; on overflow coarse
                        // Y steps, row 29 wraps to 0 switching the vertical nametable, and row 31
                        // wraps without switching. Example: fine Y 7, coarse Y 29, nametable 0
                        // become fine Y 0, coarse Y 0, nametable 2.
                        if ((vramAddress & 0x7000) == 28672) {
                            vramAddress &= 0x8fff;
                            if ((vramAddress & 0x3e0) == 928) {
                                vramAddress ^= 0x800;
                                vramAddress &= 0xfc1f;
                            } else if ((vramAddress & 0x3e0) == 992) {
                                vramAddress &= 0xfc1f;
                            } else {
                                vramAddress += 32;
                            }
                        } else {
                            vramAddress += 4096;
                        }
                    } else {
                        checkSpriteZeroHit(line);
                    }
                }
            }
            frame++;
            // Turbo buttons follow frame parity, held on odd frames and released on even ones.
            if (turboA) {
                padState = padState & 0xfe | frame & 1;
            }
            if (turboB) {
                padState = padState & 0xfd | (frame & 1) << 1;
            }
            if (profiling != 0 && frame == 0) {
                // the most frequent jump target becomes the idle loop to skip
                int best = 0;
                profiling = 0;
                // Slot 0 is the starting candidate, and ties keep the earlier slot.
                for (int i = 1; i < hotAddresses.length; i++) {
                    if (hotCounts[i] > hotCounts[best]) {
                        best = i;
                    }
                }
                // Fewer than 16000 hits means no loop dominated; Integer.MAX_VALUE never equals a
                // host index, so idle skipping stays off.
                if (hotCounts[best] < 16000) {
                    idleLoopTarget = Integer.MAX_VALUE;
                } else {
                    idleLoopTarget = hotAddresses[best];
                }
                // Timing counters restart so they exclude the profiling frames.
                renderTime = 0L;
                cpuTime = 0L;
                lastTime = System.currentTimeMillis();
            }
            // Pause waits in 100 ms sleeps between frames; lastTime is reset afterwards, so paused
            // time is not counted as CPU time.
            if (paused) {
                long now = System.currentTimeMillis();
                cpuTime += now - lastTime;
                while (paused && !exitRequested) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException ignored) {
                    }
                }
                lastTime = System.currentTimeMillis();
            }
            // Requests from other threads are handled only here, between frames, where the CPU
            // locals are consistent. Exit wins over the others; save runs before load, and reset
            // runs last.
            if (actionPending) {
                actionPending = false;
                if (exitRequested) {
                    exitRequested = false;
                    running = false;
                    return;
                }
                // Save layout: A, X, Y, C, nzValue, I, D, B, reservedFlag, V, reservedByte, SP;
                // then pc, hostPc, bankBase and idleLoopTarget little-endian; the low byte of
                // cycles; the paused flag. writeEmulatorState and writeMapperState follow. Any
                // failure drops the save silently.
                if (saveRequested) {
                    saveRequested = false;
                    try {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        stream.write(regA & 0xff);
                        stream.write(regX & 0xff);
                        stream.write(regY & 0xff);
                        stream.write(carry & 0xff);
                        stream.write(nzValue & 0xff);
                        stream.write(irqDisable & 0xff);
                        stream.write(decimal & 0xff);
                        stream.write(breakFlag & 0xff);
                        stream.write(reservedFlag & 0xff);
                        stream.write(overflow & 0xff);
                        stream.write(reservedByte & 0xff);
                        stream.write(sp & 0xff);
                        stream.write(pc >> 0 & 0xff);
                        stream.write(pc >> 8 & 0xff);
                        stream.write(hostPc >> 0 & 0xff);
                        stream.write(hostPc >> 8 & 0xff);
                        stream.write(hostPc >> 16 & 0xff);
                        stream.write(hostPc >> 24 & 0xff);
                        stream.write(bankBase >> 0 & 0xff);
                        stream.write(bankBase >> 8 & 0xff);
                        stream.write(bankBase >> 16 & 0xff);
                        stream.write(bankBase >> 24 & 0xff);
                        stream.write(idleLoopTarget >> 0 & 0xff);
                        stream.write(idleLoopTarget >> 8 & 0xff);
                        stream.write(idleLoopTarget >> 16 & 0xff);
                        stream.write(idleLoopTarget >> 24 & 0xff);
                        stream.write(cycles & 0xff);
                        stream.write(paused ? 255 : 0);
                        writeEmulatorState(stream);
                        writeMapperState(stream);
                        stream.close();
                        // Each slot is its own record store, replaced whole by saveRecord.
                        saveRecord(romName + "save" + saveSlot, stream.toByteArray());
                    } catch (Exception ignored) {
                    }
                }
                // Reads the fields back in the order written above. If the store cannot be read,
                // readSaveRecord throws before any field changes and the request is dropped.
                if (loadStateRequested) {
                    loadStateRequested = false;
                    try {
                        byte[] data = readSaveRecord(romName + "save" + saveSlot);
                        ByteArrayInputStream stream = null;
                        if (data != null) {
                            stream = new ByteArrayInputStream(data);
                        }
                        regA = stream.read() & 0xff;
                        regX = stream.read() & 0xff;
                        regY = stream.read() & 0xff;
                        carry = stream.read() & 0xff;
                        nzValue = stream.read() & 0xff;
                        irqDisable = stream.read() & 0xff;
                        decimal = stream.read() & 0xff;
                        breakFlag = stream.read() & 0xff;
                        reservedFlag = stream.read() & 0xff;
                        overflow = stream.read() & 0xff;
                        reservedByte = stream.read() & 0xff;
                        sp = stream.read() & 0xff;
                        pc = stream.read() & 0xff;
                        pc |= (stream.read() & 0xff) << 8;
                        hostPc = stream.read() & 0xff;
                        hostPc |= (stream.read() & 0xff) << 8;
                        hostPc |= (stream.read() & 0xff) << 16;
                        hostPc |= (stream.read() & 0xff) << 24;
                        bankBase = stream.read() & 0xff;
                        bankBase |= (stream.read() & 0xff) << 8;
                        bankBase |= (stream.read() & 0xff) << 16;
                        bankBase |= (stream.read() & 0xff) << 24;
                        idleLoopTarget = stream.read() & 0xff;
                        idleLoopTarget |= (stream.read() & 0xff) << 8;
                        idleLoopTarget |= (stream.read() & 0xff) << 16;
                        idleLoopTarget |= (stream.read() & 0xff) << 24;
                        // cycles is sign-extended from its saved low byte, so a small negative
                        // carry-over survives.
                        cycles = (byte) stream.read();
                        paused = stream.read() == 255;
                        readEmulatorState(stream);
                        readMapperState(stream);
                        stream.close();
                    } catch (Exception ignored) {
                    }
                }
                // Reset clears RAM and the 8 KB at 0x6000 (memory 0..10239), puts the trainer
                // back, restores the mapper's start banks and reloads the CPU from the reset
                // vector. The idle-loop target found earlier is kept.
                if (resetPending) {
                    resetPending = false;
                    resetState();
                    for (int i = 0; i < 10240; i++) {
                        mem[i] = 0;
                    }
                    if (trainerData != null) {
                        for (int i = 0; i < 512; i++) {
                            mem[6144 + i] = trainerData[i];
                        }
                    }
                    initMapper();
                    regA = 0;
                    regX = 0;
                    regY = 0;
                    sp = 255;
                    carry = 0;
                    nzValue = 0;
                    irqDisable = 1;
                    decimal = 0;
                    breakFlag = 0;
                    reservedFlag = 0;
                    overflow = 0;
                    reservedByte = 0;
                    // Restarts from the reset vector through the freshly set bank map.
                    pc = mem[banks[7] + 65532] & 0xff | (mem[banks[7] + 65533] & 0xff) << 8;
                    hostPc = pc + (bankBase = banks[pc >> 13]);
                    clearFrameBuffer();
                    padState = 0;
                    turboB = false;
                    turboA = false;
                }
            }
        }
    }

    /**
     * Handles CPU writes to 0x8000..0xFFFF for the supported mappers; mapper 0 has no case, so its
     * writes do nothing. Bank numbers are in 8 KB PRG or 1 KB CHR units and wrap by ROM size in
     * setMemoryBank and setChrBankOffset.
     */
    private static final void writeMapperRegister(int address, int value) {
        switch (mapperNumber) {
            case 1: {
                // Address bits 13..14 pick the MMC1 register; a write to a different register in
                // mid-sequence restarts the five-write load.
                if ((address & 24576) != (mmc1Address & 24576)) {
                    mmc1ShiftCount = 0;
                    mmc1ShiftRegister = 0;
                }
                mmc1Address = address;
                // Bit 7 set resets the shift sequence without writing a register.
                if ((value & 128) != 0) {
                    mmc1ShiftCount = 0;
                    mmc1ShiftRegister = 0;
                    return;
                }
                if ((value & 1) != 0) {
                    mmc1ShiftRegister |= 1 << mmc1ShiftCount;
                }
                ++mmc1ShiftCount;
                // Example: five writes with bit 0 = 1, 0, 1, 0, 0 assemble 0b00101 = 5, the first
                // write landing in bit 0.
                if (mmc1ShiftCount < 5) {
                    return;
                }
                // 0x8000 gives register 0, 0xA000 register 1, 0xC000 register 2, 0xE000 register
                // 3.
                int registerIndex = (address & 32767) >> 13;
                mapperRegisters[registerIndex] = mmc1ShiftRegister;
                mmc1ShiftCount = 0;
                int shiftValue = mmc1ShiftRegister;
                mmc1ShiftRegister = 0;
                switch (registerIndex) {
                    case 0:
                        // Control bits 0..1 choose the mirroring: 3 horizontal (0,0,1,1), 2
                        // vertical (0,1,0,1), 1 and 0 the single screens 1 and 0.
                        if ((mapperRegisters[0] & 2) != 0) {
                            if ((mapperRegisters[0] & 1) != 0) {
                                setMirroring(0, 0, 1, 1);
                            } else {
                                setMirroring(0, 1, 0, 1);
                            }
                        } else if ((mapperRegisters[0] & 1) != 0) {
                            setMirroring(1, 1, 1, 1);
                        } else {
                            setMirroring(0, 0, 0, 0);
                        }
                        break;
                    case 1:
                        // With 1024 KB of PRG and control bit 4 set, register 1 bit 4 (plus
                        // register 2 bit 4 when control bit 3 is set) forms the outer bank,
                        // applied only on every second such load through mmc1Toggle.
                        if (mmc1PrgSize == 1024) {
                            if ((mapperRegisters[0] & 16) != 0) {
                                if (mmc1Toggle != 0) {
                                    mmc1PrgBankHigh = (mapperRegisters[1] & 16) >> 4;
                                    if ((mapperRegisters[0] & 8) != 0) {
                                        mmc1PrgBankHigh |= (mapperRegisters[2] & 16) >> 3;
                                    }
                                    applyMmc1PrgBanks();
                                    mmc1Toggle = 0;
                                } else {
                                    mmc1Toggle = 1;
                                }
                            } else {
                                // Without control bit 4, register 1 bit 4 picks outer bank 0 or 3,
                                // the first or last 256 KB.
                                mmc1PrgBankHigh = (mapperRegisters[1] & 16) != 0 ? 3 : 0;
                                applyMmc1PrgBanks();
                            }
                        } else if (mmc1PrgSize == 512 && chrBankCount == 0) {
                            mmc1PrgBankHigh = (mapperRegisters[1] & 16) >> 4;
                            applyMmc1PrgBanks();
                        } else if (chrBankCount != 0) {
                            if ((mapperRegisters[0] & 16) != 0) {
                                int bank = shiftValue << 2;
                                setChrBankOffset(0, (bank + 0) << 10);
                                setChrBankOffset(1, (bank + 1) << 10);
                                setChrBankOffset(2, (bank + 2) << 10);
                                setChrBankOffset(3, (bank + 3) << 10);
                            } else {
                                int bank = shiftValue << 2;
                                setChrBanks(bank + 0, bank + 1, bank + 2, bank + 3, bank + 4, bank + 5, bank + 6, bank + 7);
                            }
                        } else if ((mapperRegisters[0] & 16) != 0) {
                            int bank = shiftValue << 2;
                            setChrBank1k(0, bank + 0);
                            setChrBank1k(1, bank + 1);
                            setChrBank1k(2, bank + 2);
                            setChrBank1k(3, bank + 3);
                        }
                        break;
                    case 2:
                        // For 1024 KB with control bit 3 set, register 2 also feeds outer bank bit
                        // 1, on every second load.
                        if (mmc1PrgSize == 1024) {
                            if ((mapperRegisters[0] & 8) != 0) {
                                if (mmc1Toggle != 0) {
                                    mmc1PrgBankHigh = (mapperRegisters[1] & 16) >> 4;
                                    mmc1PrgBankHigh |= (mapperRegisters[2] & 16) >> 3;
                                    applyMmc1PrgBanks();
                                    mmc1Toggle = 0;
                                } else {
                                    mmc1Toggle = 1;
                                }
                            }
                        }
                        // Register 2 sets the upper 4 KB of CHR, only in 4 KB mode.
                        if (chrBankCount == 0 && (mapperRegisters[0] & 16) != 0) {
                            int bank = shiftValue << 2;
                            setChrBank1k(4, bank + 0);
                            setChrBank1k(5, bank + 1);
                            setChrBank1k(6, bank + 2);
                            setChrBank1k(7, bank + 3);
                        } else if ((mapperRegisters[0] & 16) != 0) {
                            int bank = shiftValue << 2;
                            setChrBankOffset(4, (bank + 0) << 10);
                            setChrBankOffset(5, (bank + 1) << 10);
                            setChrBankOffset(6, (bank + 2) << 10);
                            setChrBankOffset(7, (bank + 3) << 10);
                        }
                        break;
                    // Register 3 picks PRG in 16 KB steps (value * 2 in 8 KB units). Control bit 3
                    // set: bit 2 set switches 0x8000 and fixes mmc1FixedBank0/1 at 0xC000; bit 2
                    // clear (ordinary sizes only) fixes banks 0 and 1 low and switches 0xC000.
                    // Otherwise 32 KB switches. Example: value 2 in 32 KB mode maps banks 4..7.
                    case 3: {
                        int bank = shiftValue << 1;
                        if ((mapperRegisters[0] & 8) != 0) {
                            if ((mapperRegisters[0] & 4) != 0) {
                                mmc1PrgBank0 = bank;
                                mmc1PrgBank1 = bank + 1;
                                mmc1PrgBank2 = mmc1FixedBank0;
                                mmc1PrgBank3 = mmc1FixedBank1;
                            } else if (mmc1PrgSize == 1) {
                                mmc1PrgBank0 = 0;
                                mmc1PrgBank1 = 1;
                                mmc1PrgBank2 = bank;
                                mmc1PrgBank3 = bank + 1;
                            }
                        } else {
                            mmc1PrgBank0 = bank;
                            mmc1PrgBank1 = bank + 1;
                            if (mmc1PrgSize == 1) {
                                mmc1PrgBank2 = bank + 2;
                                mmc1PrgBank3 = bank + 3;
                            }
                        }
                        applyMmc1PrgBanks();
                        break;
                    }
                }
                break;
            }
            // Mapper 2: value picks a 16 KB bank for 0x8000, masked by prgBankCount - 1, while the
            // last 16 KB stays at 0xC000. Example: a 128 KB ROM (16 banks) with value 3 maps 8 KB
            // banks 6 and 7.
            case 2: {
                int bank = value & prgBankCount - 1;
                setPrgBanks(bank * 2, bank * 2 + 1, prgBankCount - 2, prgBankCount - 1);
                break;
            }
            // Mapper 3: value picks an 8 KB CHR bank as eight 1 KB banks. Example: 32 KB of CHR
            // (32 banks) masks with 15; value 3 maps banks 24..31.
            case 3: {
                int bank = (value & (chrBankCount >> 1) - 1) << 3;
                setChrBanks(bank + 0, bank + 1, bank + 2, bank + 3, bank + 4, bank + 5, bank + 6, bank + 7);
                break;
            }
            case 4: {
                // MMC3 decodes only bit 0 and bits 13..15, so each register repeats across its 8
                // KB range.
                switch (address & 57345) {
                    // Bank select: both maps are rebuilt because bits 6 and 7 change the layout.
                    case 32768:
                        mapperRegisters[0] = value;
                        applyMmc3Banks();
                        applyPrgBanks();
                        break;
                    // Bank data for the register chosen by bank select bits 0..2; R0 and R1 are 2
                    // KB banks and drop their low bit.
                    case 32769: {
                        mapperRegisters[1] = value;
                        int bank = mapperRegisters[1];
                        switch (mapperRegisters[0] & 7) {
                            case 0:
                                mmc3Bank0 = bank & 254;
                                applyMmc3Banks();
                                break;
                            case 1:
                                mmc3Bank1 = bank & 254;
                                applyMmc3Banks();
                                break;
                            case 2:
                                mmc3Bank2 = bank;
                                applyMmc3Banks();
                                break;
                            case 3:
                                mmc3Bank3 = bank;
                                applyMmc3Banks();
                                break;
                            case 4:
                                mmc3Bank4 = bank;
                                applyMmc3Banks();
                                break;
                            case 5:
                                mmc3Bank5 = bank;
                                applyMmc3Banks();
                                break;
                            case 6:
                                prgBank0 = bank;
                                applyPrgBanks();
                                break;
                            case 7:
                                prgBank1 = bank;
                                applyPrgBanks();
                        }
                        break;
                    }
                    // Mirroring: bit 0 set gives horizontal, clear gives vertical; ignored with
                    // four-screen nametables.
                    case 40960:
                        mapperRegisters[2] = value;
                        if (!fourScreenMirroring) {
                            if ((value & 1) != 0) {
                                setMirroring(0, 0, 1, 1);
                            } else {
                                setMirroring(0, 1, 0, 1);
                            }
                        }
                        break;
                    // Bit 7 enables writes to PRG RAM.
                    case 40961:
                        mapperRegisters[3] = value;
                        prgRamEnabled = (value & 128) == 128;
                        break;
                    // 0xC000 here loads irqCounter directly, while 0xC001 sets the reload value
                    // tickIrq uses.
                    case 49152:
                        mapperRegisters[4] = value;
                        irqCounter = mapperRegisters[4];
                        break;
                    case 49153:
                        mapperRegisters[5] = value;
                        irqLatch = mapperRegisters[5];
                        break;
                    // Even address disables the IRQ, odd enables it.
                    case 57344:
                        mapperRegisters[6] = value;
                        irqEnabled = false;
                        break;
                    case 57345:
                        mapperRegisters[7] = value;
                        irqEnabled = true;
                        break;
                }
                break;
            }
            // Mapper 6: bits 2..5 pick a 16 KB PRG bank at 0x8000 and bits 0..1 an 8 KB CHR RAM
            // page through setChrBank1k. Example: value 0x0D maps PRG banks 6 and 7 and CHR banks
            // 8..15.
            case 6: {
                int prgSelect = (value & 60) >> 2;
                int chrSelect = value & 3;
                setMemoryBank(0, (prgSelect * 2 + 0) << 13);
                setMemoryBank(1, (prgSelect * 2 + 1) << 13);
                setChrBank1k(0, chrSelect * 8 + 0);
                setChrBank1k(1, chrSelect * 8 + 1);
                setChrBank1k(2, chrSelect * 8 + 2);
                setChrBank1k(3, chrSelect * 8 + 3);
                setChrBank1k(4, chrSelect * 8 + 4);
                setChrBank1k(5, chrSelect * 8 + 5);
                setChrBank1k(6, chrSelect * 8 + 6);
                setChrBank1k(7, chrSelect * 8 + 7);
                break;
            }
            // Mapper 7: bits 0..2 pick a 32 KB PRG bank and bit 4 a single-screen nametable.
            case 7: {
                int bank = (value & 7) << 2;
                setPrgBanks(bank + 0, bank + 1, bank + 2, bank + 3);
                if ((value & 16) != 0) {
                    setMirroring(1, 1, 1, 1);
                } else {
                    setMirroring(0, 0, 0, 0);
                }
                break;
            }
            // Mapper 8: bits 3..7 pick a 16 KB PRG bank at 0x8000 and bits 0..2 an 8 KB CHR bank.
            case 8: {
                int prgSelect = (value & 248) >> 3;
                int chrSelect = value & 7;
                setMemoryBank(0, (prgSelect * 2 + 0) << 13);
                setMemoryBank(1, (prgSelect * 2 + 1) << 13);
                setChrBankOffset(0, (chrSelect * 8 + 0) << 10);
                setChrBankOffset(1, (chrSelect * 8 + 1) << 10);
                setChrBankOffset(2, (chrSelect * 8 + 2) << 10);
                setChrBankOffset(3, (chrSelect * 8 + 3) << 10);
                setChrBankOffset(4, (chrSelect * 8 + 4) << 10);
                setChrBankOffset(5, (chrSelect * 8 + 5) << 10);
                setChrBankOffset(6, (chrSelect * 8 + 6) << 10);
                setChrBankOffset(7, (chrSelect * 8 + 7) << 10);
                break;
            }
            // Mapper 11: bit 0 picks a 32 KB PRG bank and bits 4..6 an 8 KB CHR bank.
            case 11: {
                int prgSelect = value & 1;
                int chrSelect = (value & 112) >> 4;
                setMemoryBank(0, (prgSelect * 4 + 0) << 13);
                setMemoryBank(1, (prgSelect * 4 + 1) << 13);
                setMemoryBank(2, (prgSelect * 4 + 2) << 13);
                setMemoryBank(3, (prgSelect * 4 + 3) << 13);
                setChrBankOffset(0, (chrSelect * 8 + 0) << 10);
                setChrBankOffset(1, (chrSelect * 8 + 1) << 10);
                setChrBankOffset(2, (chrSelect * 8 + 2) << 10);
                setChrBankOffset(3, (chrSelect * 8 + 3) << 10);
                setChrBankOffset(4, (chrSelect * 8 + 4) << 10);
                setChrBankOffset(5, (chrSelect * 8 + 5) << 10);
                setChrBankOffset(6, (chrSelect * 8 + 6) << 10);
                setChrBankOffset(7, (chrSelect * 8 + 7) << 10);
                break;
            }
            // Mapper 15: the exact address chooses a mode. Value bits 0..5 name a 16 KB bank (8 KB
            // number value * 2), and bit 7 swaps the two 8 KB halves of each pair.
            case 15:
                switch (address) {
                    // 0x8000: 32 KB starting at the bank, plus mirroring from bit 6.
                    case 32768:
                        if ((value & 128) != 0) {
                            setMemoryBank(0, ((value & 63) * 2 + 1) << 13);
                            setMemoryBank(1, ((value & 63) * 2 + 0) << 13);
                            setMemoryBank(2, ((value & 63) * 2 + 3) << 13);
                            setMemoryBank(3, ((value & 63) * 2 + 2) << 13);
                        } else {
                            setMemoryBank(0, ((value & 63) * 2 + 0) << 13);
                            setMemoryBank(1, ((value & 63) * 2 + 1) << 13);
                            setMemoryBank(2, ((value & 63) * 2 + 2) << 13);
                            setMemoryBank(3, ((value & 63) * 2 + 3) << 13);
                        }
                        if ((value & 64) != 0) {
                            setMirroring(0, 0, 1, 1);
                        } else {
                            setMirroring(0, 1, 0, 1);
                        }
                        break;
                    // 0x8001: 16 KB at 0xC000 only.
                    case 32769:
                        if ((value & 128) != 0) {
                            setMemoryBank(2, ((value & 63) * 2 + 1) << 13);
                            setMemoryBank(3, ((value & 63) * 2 + 0) << 13);
                        } else {
                            setMemoryBank(2, ((value & 63) * 2 + 0) << 13);
                            setMemoryBank(3, ((value & 63) * 2 + 1) << 13);
                        }
                        break;
                    // 0x8002: one 8 KB half, chosen by bit 7, repeated in all four slots.
                    case 32770:
                        if ((value & 128) != 0) {
                            setMemoryBank(0, ((value & 63) * 2 + 1) << 13);
                            setMemoryBank(1, ((value & 63) * 2 + 1) << 13);
                            setMemoryBank(2, ((value & 63) * 2 + 1) << 13);
                            setMemoryBank(3, ((value & 63) * 2 + 1) << 13);
                        } else {
                            setMemoryBank(0, ((value & 63) * 2 + 0) << 13);
                            setMemoryBank(1, ((value & 63) * 2 + 0) << 13);
                            setMemoryBank(2, ((value & 63) * 2 + 0) << 13);
                            setMemoryBank(3, ((value & 63) * 2 + 0) << 13);
                        }
                        break;
                    // 0x8003: 16 KB at 0xC000 plus mirroring from bit 6.
                    case 32771:
                        if ((value & 128) != 0) {
                            setMemoryBank(2, ((value & 63) * 2 + 1) << 13);
                            setMemoryBank(3, ((value & 63) * 2 + 0) << 13);
                        } else {
                            setMemoryBank(2, ((value & 63) * 2 + 0) << 13);
                            setMemoryBank(3, ((value & 63) * 2 + 1) << 13);
                        }
                        if ((value & 64) != 0) {
                            setMirroring(0, 0, 1, 1);
                        } else {
                            setMirroring(0, 1, 0, 1);
                        }
                        break;
                }
        }
    }

    /**
     * Mapper 6 registers, reached by CPU writes to 0x4018..0x5FFF; other mappers ignore them.
     * 0x42FE and 0x42FF set mirroring, 0x4501 disables the IRQ, and 0x4502 and 0x4503 load the
     * counter's low and high bytes, the high write also enabling it.
     */
    private static final void writeMapper6Register(int address, int value) {
        switch (mapperNumber) {
            case 6:
                switch (address) {
                    case 17150:
                        if ((value & 16) != 0) {
                            setMirroring(1, 1, 1, 1);
                        } else {
                            setMirroring(0, 0, 0, 0);
                        }
                        break;
                    case 17151:
                        if ((value & 16) != 0) {
                            setMirroring(0, 0, 1, 1);
                        } else {
                            setMirroring(0, 1, 0, 1);
                        }
                        break;
                    case 17665:
                        irqEnabled = false;
                        break;
                    case 17666:
                        // Example: counter 0x1234 with 0x4502 = 0x56 becomes 0x1256.
                        irqCounter = irqCounter & 65280 | (value & 255);
                        break;
                    case 17667:
                        irqCounter = irqCounter & 255 | value << 8;
                        irqEnabled = true;
                        break;
                }
        }
    }

    /**
     * Maps a key press to pad bits. While the trigger is held, pad keys toggle their bit so a
     * button can be latched, and turbo keys clear their button and flip turbo. Otherwise keys set
     * bits, turbo keys start turbo, and the trigger, quick save and quick load keys act. Checks
     * run in keyCodes order, so a code bound twice acts as its first entry.
     */
    protected static final void onKeyDown(int keyCode) {
        if (turboMode) {
            if (keyCode == keyCodes[0]) {
                padState ^= 16;
            } else if (keyCode == keyCodes[1]) {
                padState ^= 32;
            } else if (keyCode == keyCodes[2]) {
                padState ^= 64;
            } else if (keyCode == keyCodes[3]) {
                padState ^= 128;
            } else if (keyCode == keyCodes[4]) {
                padState ^= 1;
            } else if (keyCode == keyCodes[5]) {
                padState ^= 2;
            } else if (keyCode == keyCodes[6]) {
                padState ^= 8;
            } else if (keyCode == keyCodes[7]) {
                padState ^= 4;
            } else if (keyCode == keyCodes[8]) {
                padState &= 254;
                turboA = !turboA;
            } else if (keyCode == keyCodes[9]) {
                padState &= 253;
                turboB = !turboB;
            }
        } else if (keyCode == keyCodes[0]) {
            padState |= 16;
        } else if (keyCode == keyCodes[1]) {
            padState |= 32;
        } else if (keyCode == keyCodes[2]) {
            padState |= 64;
        } else if (keyCode == keyCodes[3]) {
            padState |= 128;
        } else if (keyCode == keyCodes[4]) {
            padState |= 1;
        } else if (keyCode == keyCodes[5]) {
            padState |= 2;
        } else if (keyCode == keyCodes[6]) {
            padState |= 8;
        } else if (keyCode == keyCodes[7]) {
            padState |= 4;
        } else if (keyCode == keyCodes[8]) {
            turboA = true;
        } else if (keyCode == keyCodes[9]) {
            turboB = true;
        } else if (keyCode == keyCodes[10]) {
            long now = System.currentTimeMillis();
            // a double press of the trigger key releases all held buttons
            if (now - lastTriggerTime < 500L) {
                padState = 0;
                turboB = false;
                turboA = false;
            }
            lastTriggerTime = now;
            turboMode = true;
        } else if (keyCode == keyCodes[11]) {
            saveSlot = 0;
            saveRequested = true;
            actionPending = true;
        } else if (keyCode == keyCodes[12]) {
            saveSlot = 0;
            loadStateRequested = true;
            actionPending = true;
        }
    }

    /**
     * Clears the released key's bit. In turboMode only the trigger's release matters, so latched
     * buttons stay held.
     */
    protected static final void onKeyUp(int keyCode) {
        if (turboMode) {
            if (keyCode == keyCodes[10]) {
                turboMode = false;
            }
        } else if (keyCode == keyCodes[0]) {
            padState &= 239;
        } else if (keyCode == keyCodes[1]) {
            padState &= 223;
        } else if (keyCode == keyCodes[2]) {
            padState &= 191;
        } else if (keyCode == keyCodes[3]) {
            padState &= 127;
        } else if (keyCode == keyCodes[4]) {
            padState &= 254;
        } else if (keyCode == keyCodes[5]) {
            padState &= 253;
        } else if (keyCode == keyCodes[6]) {
            padState &= 247;
        } else if (keyCode == keyCodes[7]) {
            padState &= 251;
        } else if (keyCode == keyCodes[8]) {
            padState &= 254;
            turboA = false;
        } else if (keyCode == keyCodes[9]) {
            padState &= 253;
            turboB = false;
        }
    }

    /**
     * Builds the 64 colours from a hue and brightness model: each column has a hue angle and each
     * row a brightness level; column 0 is grey, 13 dark, 14 and 15 black. ppuMask emphasis bits
     * 5..7 then scale the channels. Finally paletteLookup is refreshed from paletteRam.
     */
    protected static final void buildPalette() {
        if (hue < 0) {
            hue = 0;
        }
        if (hue > 255) {
            hue = 255;
        }
        if (saturation < 0) {
            saturation = 0;
        }
        if (saturation > 255) {
            saturation = 255;
        }
        // Example: hue 128 gives an offset of 332 degrees, hue 0 gives 312 and hue 255 gives 351.
        int hueOffset = 332 + (hue - 128) * 40 / 256;
        int[] hueAngles = new int[]{0, 240, 210, 180, 150, 120, 90, 60, 30, 0, 330, 300, 270, 0, 0, 0};
        int[] grayLevels = new int[]{128, 192, 256, 256};
        int[] colorLevels = new int[]{74, 115, 187, 230};
        int[] darkLevels = new int[]{0, 61, 120, 197};
        for (int row = 0; row < 4; ++row) {
            for (int column = 0; column < 16; ++column) {
                int amplitude = 0;
                int level = 0;
                if (column == 0) {
                    level = grayLevels[row];
                } else if (column == 13) {
                    level = darkLevels[row];
                } else if (column == 14 || column == 15) {
                    amplitude = 0;
                } else {
                    amplitude = saturation;
                    level = colorLevels[row];
                }
                int angle = (hueAngles[column] + hueOffset) % 360;
                // Example: hue 128, saturation 128, column 1, row 0 gives angle (240 + 332) % 360
                // = 212. scaledCosine = -530 * 128 / 1000 = -67 and scaledSine = -848 * 128 / 1000
                // = -108, so red 7, green 74 + 54 = 128 and blue 182.
                int red = level + scaledCosine(amplitude, angle);
                int green = level - (scaledCosine(amplitude, angle) * 27 + scaledSine(amplitude, angle) * 10) / 53;
                int blue = level - scaledSine(amplitude, angle);
                if ((ppuMask & 224) != 0) {
                    // colour emphasis bits
                    switch (ppuMask & 224) {
                        case 32:
                            green = green * 8 / 10;
                            blue = blue * 73 / 100;
                            break;
                        case 64:
                            red = red * 73 / 100;
                            blue = blue * 7 / 10;
                            break;
                        case 96:
                            red = red * 76 / 100;
                            green = green * 78 / 100;
                            blue = blue * 58 / 100;
                            break;
                        case 128:
                            red = red * 86 / 100;
                            green = green * 8 / 10;
                            break;
                        case 160:
                            red = red * 83 / 100;
                            green = green * 68 / 100;
                            blue = blue * 85 / 100;
                            break;
                        case 192:
                            red = red * 67 / 100;
                            green = green * 77 / 100;
                            blue = blue * 83 / 100;
                            break;
                        case 224:
                            red = red * 68 / 100;
                            green = green * 68 / 100;
                            blue = blue * 68 / 100;
                    }
                }
                // Clamps each channel to 0..255 before packing as 0xRRGGBB.
                if (red > 255) {
                    red = 255;
                }
                if (green > 255) {
                    green = 255;
                }
                if (blue > 255) {
                    blue = 255;
                }
                if (red < 0) {
                    red = 0;
                }
                if (green < 0) {
                    green = 0;
                }
                if (blue < 0) {
                    blue = 0;
                }
                rgbPalette[(row << 4) + column] = (red << 16 | green << 8 | blue);
            }
        }
        for (int i = 0; i < 32; ++i) {
            // Tags each entry with its index's low two bits in bits 24..25; 0 marks the
            // transparent colour of each palette.
            paletteLookup[i] = rgbPalette[paletteRam[i]] | (i & 3) << 24;
        }
    }

    /**
     * Sets the sprite-zero hit flag when sprite 0 covers this line and its row has any
     * non-transparent pixel; background pixels are not checked. Scanline mode uses it for lines it
     * does not draw.
     */
    private static final void checkSpriteZeroHit(int line) {
        int height = (ppuControl & 32) != 0 ? 16 : 8;
        int row = line - ((spriteRam[0] & 255) + 1);
        if (row >= 0 && row < height) {
            int tile = spriteRam[1] & 255;
            int attributes = spriteRam[2] & 255;
            int flipV = (attributes & 128) != 0 ? 1 : 0;
            int paletteBase = (attributes & 3) << 2 | 16;
            int tileRow;
            if ((ppuControl & 32) != 0) {
                // 8x16 sprites take the pattern table from tile bit 0 and use the even tile number
                // as the top half; tile >> 6 picks the 1 KB slot within the table.
                tileRow = patternBaseOffsets[((tile & 1) << 2) + (tile >> 6)] + ((tile & 62) << 3);
            } else {
                tileRow = patternBaseOffsets[spritePatternTableSelect + (tile >> 6)] + ((tile & 63) << 3);
            }
            char bits;
            if (flipV != 0) {
                bits = decodedTiles[tileRow | height - 1 - row];
            } else {
                bits = decodedTiles[tileRow | row];
            }
            if (bits != 0) {
                ppuStatus |= 64;
            }
        }
    }

    /**
     * Calls resizeBuffers when the canvas size differs from the last call; the renderers call this
     * first so frameBuffer and the offset tables match the canvas.
     */
    private static final void checkResize() {
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        if (width != lastScreenWidth || height != lastScreenHeight) {
            resizeBuffers();
        }
        lastScreenWidth = width;
        lastScreenHeight = height;
    }

    /**
     * MMC3 bank select bit 7: swaps the 2 KB and 1 KB CHR halves.
     */
    private static final boolean isChrInversion() {
        return (mapperRegisters[0] & 128) != 0;
    }

    /**
     * Fills frameBuffer with 0, black with tag 0.
     */
    private static final void clearFrameBuffer() {
        for (int i = 0; i < frameBuffer.length; ++i) {
            frameBuffer[i] = 0;
        }
    }

    /**
     * Returns amplitude times the cosine of angle 0..359, folding the angle onto sineTable's
     * quadrant, with integer division by 1000. Example: (128, 212) gives -sineTable[58] * 128 /
     * 1000 = -108.
     */
    private static final int scaledSine(int amplitude, int angle) {
        int value;
        if (angle < 90) {
            value = sineTable[90 - angle];
        } else if (angle < 180) {
            value = -sineTable[angle - 90];
        } else if (angle < 270) {
            value = -sineTable[270 - angle];
        } else {
            value = sineTable[angle - 270];
        }
        return value * amplitude / 1000;
    }

    /**
     * Loads a ROM image from the record store named name and prepares the machine; returns false,
     * with errorMessage set, when loadRomImage fails. The low CPU slots map RAM from index 0 and
     * 0x6000 to index 2048, and initMapper then fills the ROM slots.
     */
    protected static final boolean loadRom(String name) {
        if (loadRomImage(name) != 0) {
            return false;
        }
        resetState();
        for (int i = 0; i < mapperBankOffsets.length; ++i) {
            if (i == 3) {
                mapperBankOffsets[i] = 2048 - (i << 13);
            } else {
                mapperBankOffsets[i] = -(i << 13);
            }
        }
        initMapper();
        romName = name;
        return true;
    }

    /**
     * Asks the emulation loop to return at the end of its current frame, then yields and sleeps
     * 100 ms; it does not wait for the thread to finish. Does nothing when the loop is not
     * running.
     */
    protected static final void stopEmulation() {
        if (running) {
            exitRequested = true;
            actionPending = true;
            try {
                Thread.yield();
                Thread.sleep(100L);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Deletes a record store by name; RMS errors propagate to the caller.
     */
    protected static final void deleteRecordStore(String name) throws RecordStoreException {
        RecordStore.deleteRecordStore(name);
    }

    /**
     * Draws the whole picture with the scroll in tempVramAddress: the background is walked tile
     * row by tile row, then sprites 63 down to 0 so lower-numbered sprites end up on top.
     * Mid-frame scroll or bank changes are not seen. Ends by repainting the canvas.
     */
    private static final void renderFrame() {
        checkResize();
        int[] pixels = frameBuffer;
        byte[] chr = chrMemory;
        byte[] sprites = spriteRam;
        boolean[] colSkip = columnSkip;
        boolean[] rowSkip = scanlineSkip;
        char[] tiles = decodedTiles;
        int[] palette = paletteLookup;
        int showBgLeft = (ppuMask & 2) != 0 ? 1 : 0;
        int showSpritesLeft = (ppuMask & 4) != 0 ? 1 : 0;
        int xStep = columnStep;
        int yStep = lineStep;
        vramAddress = tempVramAddress;
        if ((ppuMask & 8) != 0) {
            int line = 0;
            while (line < 240) {
                int address = vramAddress;
                // Nametable base for the address's table (bits 10..11), through the mirroring
                // slots.
                int tableBase = bankOffsets[8 + (address >> 10 & 3)];
                int nameOffset = tableBase + (address & 1023);
                int fineY = address >> 12 & 7;
                // Attribute byte covering 4x4 tiles: 960 + (coarse Y / 4) * 8 + coarse X / 4
                // within the nametable.
                int attribute = chr[tableBase + 960 + (address >> 4 & 56) + (address >> 2 & 7)] & 255;
                // Shift for the tile's 2x2 quadrant: 2 when coarse X bit 1 is set, plus 4 when
                // coarse Y bit 1 is set.
                int attributeShift = address & 2 | address >> 4 & 4;
                int paletteBase = (attribute >> attributeShift & 3) << 2;
                // x is the screen column of the tile's left pixel; the first tile starts
                // fineXScroll pixels left of the screen.
                int x = -fineXScroll;
                while (true) {
                    int tile = chr[nameOffset] & 255;
                    int tileRow = patternBaseOffsets[patternTableSelect + (tile >> 6)] + ((tile & 63) << 3) + fineY;
                    int firstX = x;
                    int rowEnd = 8 + line - fineY;
                    if (firstX < 0) {
                        firstX = 0;
                    }
                    // Drawing starts at the tile's rightmost column and moves left while the
                    // packed bits are shifted out.
                    int offset = scanlineOffsets[line] + columnOffsetsAlt[x + 7];
                    int y = line;
                    while (y < rowEnd) {
                        if (!rowSkip[y]) {
                            int bits = tiles[tileRow];
                            int pixel = offset;
                            // Columns left of 0 are not drawn; firstX clips the first partial
                            // tile.
                            for (int px = x + 7; px >= firstX; px--) {
                                if (!colSkip[px]) {
                                    if (showBgLeft != 0 || px >= 8) {
                                        pixels[pixel] = palette[paletteBase | bits & 3];
                                    }
                                    pixel -= xStep;
                                }
                                bits >>= 2;
                            }
                            offset += yStep;
                        }
                        y++;
                        tileRow++;
                    }
                    // When coarse Y is even, the tile below shares this attribute quadrant and
                    // palette, so both tile rows are drawn in one pass.
                    if ((address & 32) == 0) {
                        // continue into the tile row below
                        int nextTile = chr[nameOffset | 32] & 255;
                        int nextRow = patternBaseOffsets[patternTableSelect + (nextTile >> 6)] + ((nextTile & 63) << 3);
                        rowEnd += 8;
                        while (y < rowEnd) {
                            if (!rowSkip[y]) {
                                int bits = tiles[nextRow];
                                int pixel = offset;
                                for (int px = x + 7; px >= firstX; px--) {
                                    if (!colSkip[px]) {
                                        if (showBgLeft != 0 || px >= 8) {
                                            pixels[pixel] = palette[paletteBase | bits & 3];
                                        }
                                        pixel -= xStep;
                                    }
                                    bits >>= 2;
                                }
                                offset += yStep;
                            }
                            y++;
                            nextRow++;
                        }
                    }
                    x += 8;
                    // Once x passes 255 the row is finished: line and vramAddress move down by the
                    // lines drawn, 8 - fineY, plus 8 when two tile rows were drawn.
                    if (x >= 256) {
                        int advance = 8 - fineY;
                        if ((address & 32) == 0) {
                            advance += 8;
                        }
                        line += advance;
                        for (; advance > 0; advance--) {
                            if ((vramAddress & 28672) == 28672) {
                                vramAddress &= 36863;
                                if ((vramAddress & 992) == 928) {
                                    vramAddress ^= 2048;
                                    vramAddress &= 64543;
                                } else if ((vramAddress & 992) == 992) {
                                    vramAddress &= 64543;
                                } else {
                                    vramAddress += 32;
                                }
                            } else {
                                vramAddress += 4096;
                            }
                        }
                        break;
                    }
                    // Next tile: every second tile changes the attribute quadrant, every fourth
                    // loads a new attribute byte, and after 32 tiles the address wraps to column 0
                    // of the horizontally adjacent nametable.
                    ++address;
                    ++nameOffset;
                    if ((address & 1) == 0) {
                        if ((address & 3) == 0) {
                            if ((address & 31) == 0) {
                                address -= 32;
                                address ^= 1024;
                                tableBase = bankOffsets[8 + (address >> 10 & 3)];
                                nameOffset = tableBase + (address & 1023);
                            }
                            attribute = chr[tableBase + 960 + (address >> 4 & 56) + (address >> 2 & 7)] & 255;
                            attributeShift -= 2;
                        } else {
                            attributeShift += 2;
                        }
                        paletteBase = (attribute >> attributeShift & 3) << 2;
                    }
                }
            }
        }
        // Sprites are placed at Y + 1 over the finished background; a sprite marked behind shows
        // only where the background tag is 0.
        if ((ppuMask & 16) != 0) {
            int height = (ppuControl & 32) != 0 ? 16 : 8;
            // Drawing 63 down to 0 lets sprite 0 overwrite the others.
            for (int sprite = 252; sprite >= 0; sprite -= 4) {
                int top = (sprites[sprite] & 255) + 1;
                int tile = sprites[sprite + 1] & 255;
                int attributes = sprites[sprite + 2] & 255;
                int left = sprites[sprite + 3] & 255;
                if (top < 240) {
                    int flipV = (attributes & 128) != 0 ? 1 : 0;
                    int flipH = (attributes & 64) != 0 ? 1 : 0;
                    int behind = (attributes & 32) != 0 ? 1 : 0;
                    int paletteBase = (attributes & 3) << 2 | 16;
                    // Frame buffer offset of the sprite's first line; it moves by lineStep for
                    // each drawn line.
                    int offset = scanlineOffsets[top];
                    int tileRow;
                    if (height == 16) {
                        tileRow = patternBaseOffsets[((tile & 1) << 2) + (tile >> 6)] + ((tile & 62) << 3);
                    } else {
                        tileRow = patternBaseOffsets[spritePatternTableSelect + (tile >> 6)] + ((tile & 63) << 3);
                    }
                    int remaining = height;
                    int y = top;
                    while (remaining > 0) {
                        if (!rowSkip[y]) {
                            int bits;
                            if (flipV != 0) {
                                // Vertical flip reads rows bottom up; tileRow's low 3 bits are
                                // free, so | adds the row.
                                bits = tiles[tileRow | remaining - 1];
                            } else {
                                bits = tiles[tileRow | height - remaining];
                            }
                            int px;
                            // Horizontal flip draws left to right from the sprite's left edge;
                            // unflipped sprites draw right to left from columnOffsetsAlt so
                            // skipped columns land correctly.
                            if (flipH != 0) {
                                px = left;
                            } else {
                                px = left + 7;
                            }
                            int pixel;
                            if (flipH != 0) {
                                pixel = offset + columnOffsets[px];
                            } else {
                                pixel = offset + columnOffsetsAlt[px];
                            }
                            for (int i = 0; i < 8; ++i) {
                                if (!colSkip[px]) {
                                    int color = bits & 3;
                                    // Opaque pixel, not clipped (without left-column sprites,
                                    // columns 0..7 and 248..255 stay clear), and either in front
                                    // or over a transparent background.
                                    if (color != 0 && (showSpritesLeft != 0 || px >= 8 && px < 248) && (behind == 0 || pixels[pixel] >> 24 == 0)) {
                                        pixels[pixel] = palette[color | paletteBase];
                                    }
                                    if (flipH != 0) {
                                        pixel += xStep;
                                    } else {
                                        pixel -= xStep;
                                    }
                                }
                                bits >>= 2;
                                if (flipH != 0) {
                                    ++px;
                                } else {
                                    --px;
                                }
                            }
                            offset += yStep;
                        }
                        --remaining;
                        ++y;
                    }
                }
            }
        }
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /**
     * Draws one visible line from the current vramAddress, so mid-frame scroll and bank changes
     * are honoured; runEmulation advances vramAddress afterwards. Background is drawn first, then
     * sprites 0..63, with a tag bit keeping the first sprite drawn on a pixel. Also detects
     * sprite-zero hit against opaque background.
     */
    private static final void renderScanline(int line) {
        checkResize();
        int lineOffset = scanlineOffsets[line];
        int[] pixels = frameBuffer;
        byte[] sprites = spriteRam;
        byte[] chr = chrMemory;
        int[] palette = paletteLookup;
        int showBgLeft = (ppuMask & 2) != 0 ? 1 : 0;
        int showSpritesLeft = (ppuMask & 4) != 0 ? 1 : 0;
        if ((ppuMask & 8) != 0) {
            int address = vramAddress;
            int tableBase = bankOffsets[8 + (address >> 10 & 3)];
            int fineY = address >> 12 & 7;
            int attribute = chr[tableBase + 960 + (address >> 4 & 56) + (address >> 2 & 7)] & 255;
            int attributeShift = address & 2 | address >> 4 & 4;
            int paletteBase = (attribute >> attributeShift & 3) << 2;
            // Same tile walk as renderFrame for one line, with px < 256 clipping the last tile.
            int x = -fineXScroll;
            while (true) {
                int tile = chr[tableBase + (address & 1023)] & 255;
                int tileRow = patternBaseOffsets[patternTableSelect + (tile >> 6)] + ((tile & 63) << 3) + fineY;
                int firstX = x;
                if (8 + line - fineY > 240) {
                    int rowEnd = 240;
                }
                if (firstX < 0) {
                    firstX = 0;
                }
                int bits = decodedTiles[tileRow];
                int pixel = lineOffset + columnOffsetsAlt[x + 7];
                for (int px = x + 7; px >= firstX; --px) {
                    if (!columnSkip[px]) {
                        if (px < 256 && (px >= 8 || showBgLeft != 0)) {
                            pixels[pixel] = palette[paletteBase | bits & 3];
                        }
                        pixel -= columnStep;
                    }
                    bits >>= 2;
                }
                x += 8;
                if (x >= 256) {
                    break;
                }
                ++address;
                if ((address & 1) == 0) {
                    if ((address & 3) == 0) {
                        if ((address & 31) == 0) {
                            address -= 32;
                            address ^= 1024;
                            tableBase = bankOffsets[8 + (address >> 10 & 3)];
                        }
                        attribute = chr[tableBase + 960 + (address >> 4 & 56) + (address >> 2 & 7)] & 255;
                        attributeShift -= 2;
                    } else {
                        attributeShift += 2;
                    }
                    paletteBase = (attribute >> attributeShift & 3) << 2;
                }
            }
        }
        if ((ppuMask & 16) != 0) {
            int height = (ppuControl & 32) != 0 ? 16 : 8;
            for (int sprite = 0; sprite < 256; sprite += 4) {
                // row is the line within the sprite; only sprites covering this line are drawn.
                int row = line - ((sprites[sprite] & 255) + 1);
                int tile = sprites[sprite + 1] & 255;
                int attributes = sprites[sprite + 2] & 255;
                int left = sprites[sprite + 3] & 255;
                if (row >= 0 && row < height) {
                    int flipV = (attributes & 128) != 0 ? 1 : 0;
                    int flipH = (attributes & 64) != 0 ? 1 : 0;
                    int behind = (attributes & 32) != 0 ? 1 : 0;
                    int paletteBase = (attributes & 3) << 2 | 16;
                    int tileRow;
                    if (height == 16) {
                        tileRow = patternBaseOffsets[((tile & 1) << 2) + (tile >> 6)] + ((tile & 62) << 3);
                    } else {
                        tileRow = patternBaseOffsets[spritePatternTableSelect + (tile >> 6)] + ((tile & 63) << 3);
                    }
                    int bits;
                    if (flipV != 0) {
                        bits = decodedTiles[tileRow | height - 1 - row];
                    } else {
                        bits = decodedTiles[tileRow | row];
                    }
                    int px;
                    if (flipH != 0) {
                        px = left;
                    } else {
                        px = left + 7;
                    }
                    // Unflipped sprites start at their rightmost column; if that column is
                    // skipped, drawing starts one output step back, as columnOffsetsAlt does.
                    int pixel = lineOffset + columnOffsets[px];
                    if (flipH == 0) {
                        pixel -= columnSkip[px] ? columnStep : 0;
                    }
                    for (int i = 0; i < 8; ++i) {
                        if (!columnSkip[px]) {
                            if (px < 256) {
                                int existing = pixels[pixel] >> 24;
                                // bit 2 of the top byte marks pixels already drawn by a sprite
                                if ((existing & 4) == 0) {
                                    int color = bits & 3;
                                    if (color != 0) {
                                        // Sprite-zero hit: sprite 0 opaque over a pixel with a
                                        // nonzero tag.
                                        if (sprite == 0 && existing != 0) {
                                            ppuStatus |= 64;
                                        }
                                        if (showSpritesLeft != 0 || px >= 8 && px < 248) {
                                            // A behind-background sprite over opaque background
                                            // only adds the sprite mark, keeping the background
                                            // colour while still blocking later sprites.
                                            if (behind != 0 && existing != 0) {
                                                pixels[pixel] |= 67108864;
                                            } else {
                                                pixels[pixel] = palette[color | paletteBase] | 67108864;
                                            }
                                        }
                                    }
                                }
                            }
                            if (flipH != 0) {
                                pixel += columnStep;
                            } else {
                                pixel -= columnStep;
                            }
                        }
                        bits >>= 2;
                        if (flipH != 0) {
                            ++px;
                        } else {
                            --px;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the lines of the first list resource whose first character matches: prefix 0 selects
     * lines starting with a digit, prefix n > 0 lines starting with character n + 64 (1 gives
     * 'A'). The resource is read twice, once to count and size the array, then to fill it. Every
     * line must end with '\n'; null is returned if reading fails before the array exists.
     */
    protected static final String[] loadEntriesByPrefix(int prefix) {
        InputStream is = canvas.getClass().getResourceAsStream("/1.txt");
        String[] ret = null;
        try {
            int j = 0;
            for (int k = 0; (k = is.read()) != -1; ) {
                if (prefix == 0) {
                    if (k >= 48 && k <= 57) {
                        j++;
                    }
                } else if (prefix > 0) {
                    if (k == prefix + 64) {
                        j++;
                    }
                }
                while ((k = is.read()) != '\n') ;
            }
            ret = new String[j];

            j = 0;
            is.close();
            is = canvas.getClass().getResourceAsStream("/1.txt");
            for (int i = 0; (i = is.read()) != -1; ) {
                if (prefix == 0) {
                    if (i >= 48 && i <= 57) {
                        StringBuffer buffer = new StringBuffer();
                        buffer.append((char) i);
                        int k;
                        while ((k = is.read()) != '\n') {
                            buffer.append((char) k);
                        }
                        ret[j++] = new String(buffer);
                        continue;
                    }
                } else if (prefix > 0) {
                    if (i == prefix + 64) {
                        StringBuffer buffer = new StringBuffer();
                        buffer.append((char) i);
                        int k;
                        while ((k = is.read()) != '\n') {
                            buffer.append((char) k);
                        }
                        ret[j++] = new String(buffer);
                        continue;
                    }
                }
                while ((i = is.read()) != '\n') ;
            }
            is.close();
        } catch (IOException e) {
        }
        return ret;
    }

    /**
     * Returns every line of the second list resource without its newline, counted in a first pass
     * and collected in a second.
     */
    protected static final String[] loadEntryList() {
        InputStream is = canvas.getClass().getResourceAsStream("/2.txt");
        String[] ret = null;
        try {
            int j = 0;
            for (int i = 0; (i = is.read()) != -1; j++) {
                while ((i = is.read()) != '\n') ;
            }
            ret = new String[j];
            j = 0;
            is.close();
            is = canvas.getClass().getResourceAsStream("/2.txt");
            for (int i = 0; (i = is.read()) != -1; ) {
                StringBuffer buffer = new StringBuffer();
                buffer.append((char) i);
                int k;
                while ((k = is.read()) != '\n') {
                    buffer.append((char) k);
                }
                ret[j++] = new String(buffer);
            }
            is.close();
        } catch (IOException e) {
        }
        return ret;
    }

    /**
     * Returns the lines of the first list resource that contain keyword as a case-sensitive
     * substring, in file order, using the same count-then-fill passes.
     */
    protected static final String[] searchEntries(String keyword) {
        InputStream is = canvas.getClass().getResourceAsStream("/1.txt");
        String[] ret = null;
        try {
            int j = 0;
            for (int i = 0; (i = is.read()) != -1; ) {
                StringBuffer buffer = new StringBuffer();
                buffer.append((char) i);
                int k;
                while ((k = is.read()) != '\n') {
                    buffer.append((char) k);
                }
                String entry = new String(buffer);
                if (entry.indexOf(keyword) != -1) j++;
            }
            ret = new String[j];
            j = 0;
            is.close();
            is = canvas.getClass().getResourceAsStream("/1.txt");
            for (int i = 0; (i = is.read()) != -1; ) {
                StringBuffer buffer = new StringBuffer();
                buffer.append((char) i);
                int k;
                while ((k = is.read()) != '\n') {
                    buffer.append((char) k);
                }
                String entry = new String(buffer);
                if (entry.indexOf(keyword) != -1) ret[j++] = entry;
            }
            is.close();
        } catch (IOException e) {
        }
        return ret;
    }

    /**
     * Lists record stores holding ROM images: excludes "config" and any name whose text before its
     * last character ends in "save", which covers save slots 0..9. Example: "gamesave3" is
     * excluded and "game" kept. Returns an empty array when no stores exist.
     */
    protected static final String[] listRomStores() {
        String[] ret = RecordStore.listRecordStores();
        if (ret == null) return new String[0];
        int i = 0;
        for (int j = 0; j < ret.length; j++) {
            if (!ret[j].substring(0, ret[j].length() - 1).endsWith("save")) {
                if (!ret[j].equals("config"))
                    i++;
            }
        }
        String[] romNames = new String[i];
        int j = 0;
        for (int k = 0; k < ret.length; k++) {
            if (!ret[k].substring(0, ret[k].length() - 1).endsWith("save"))
                if (!ret[k].equals("config"))
                    romNames[j++] = ret[k];
        }
        return romNames;
    }

    /**
     * Builds labels for the ten save slots of the current ROM. With newSave every slot reads
     * Unregistered; otherwise each store's last-modified time gives an age, so 135 minutes becomes
     * "2h15m before", and a slot whose store cannot be opened reads Empty.
     */
    protected static final String[] describeSaveSlots(boolean newSave) {
        String[] ret = new String[10];
        for (int i = 0; i < 10; i++) {
            if (newSave) {
                ret[i] = "Slot " + (i + 1) + " Unregistered";
            } else {
                try {
                    RecordStore store = RecordStore.openRecordStore(romName + "save" + i, false);
                    long minutes = (System.currentTimeMillis() - store.getLastModified()) / 1000L / 60L;
                    store.closeRecordStore();
                    if (minutes >= 60L) {
                        ret[i] = "Slot " + (i + 1) + " saved " + (minutes / 60L) + "h" + (minutes % 60L) + "m before";
                    } else {
                        ret[i] = "Slot " + (i + 1) + " saved " + minutes + "m before";
                    }
                } catch (Exception e) {
                    ret[i] = "Slot " + (i + 1) + "  Empty";
                }
            }
        }
        return ret;
    }

    /**
     * Resets the PPU for power-on or reset: clears the nametable area, maps the eight pattern
     * slots to the first 8 KB of CHR, sets mirroring from the header, rebuilds decodedTiles and
     * the palette. It needs chrMemory from loadRomImage.
     */
    private static final void resetState() {
        int i;
        ppuControl = 0;
        ppuMask = 0;
        ppuStatus = 0;
        for (i = 0; i < 8192; ++i) {
            chrMemory[i] = 0;
        }
        for (i = 0; i < 12; ++i) {
            if (i < 8) {
                // Pattern slot i maps to chrMemory 8192 + 1024 * i and to decodedTiles 512 * i.
                bankOffsets[i] = 8192 + 1024 * i;
                patternBaseOffsets[i] = 512 * i;
            } else {
                bankOffsets[i] = 0;
            }
        }
        // Header mirroring: four-screen uses all four tables, vertical gives (0,1,0,1), otherwise
        // horizontal (0,0,1,1).
        if (fourScreenMirroring) {
            setMirroring(0, 1, 2, 3);
        } else if (!verticalMirroring) {
            setMirroring(0, 0, 1, 1);
        } else {
            if (verticalMirroring) {
                setMirroring(0, 1, 0, 1);
            } else {
                setMirroring(0, 1, 2, 3);
            }
        }
        // interleave the two bit planes of each tile row into one char
        decodedTiles = new char[chrMemory.length / 2 - 4096];
        for (i = 8192; i < chrMemory.length; ++i) {
            // Each 16-byte tile holds its low plane in bytes 0..7 and high plane in 8..15, so a
            // low byte's partner is i | 8, and row r goes to (i & ~15) / 2 + r, less 4096 for the
            // 8 KB prefix. Example: i 8192 writes decodedTiles[0]; low 0x80 with high 0x80 set
            // bits 14 and 15, colour 3 for the leftmost pixel.
            if ((i & 8) == 0) {
                int low = (chrMemory[i]) & 255;
                int high = (chrMemory[i | 8]) & 255;
                decodedTiles[((i & -16) >> 1 | i & 7) - 4096] =
                          (char) (low & 1 | (low & 2) << 1 | (low & 4) << 2 | (low & 8) << 3 |
                                    (low & 16) << 4 | (low & 32) << 5 | (low & 64) << 6 | (low & 128) << 7 |
                                    (high & 1) << 1 | (high & 2) << 2 | (high & 4) << 3 | (high & 8) << 4 |
                                    (high & 16) << 5 | (high & 32) << 6 | (high & 64) << 7 | (high & 128) << 8);
            }
        }
        oamAddress = 0;
        oamLowBits = 0;
        for (i = 0; i < spriteRam.length; ++i) {
            spriteRam[i] = 0;
        }
        patternTableSelect = 0;
        spritePatternTableSelect = 0;
        writeToggle = false;
        vramAddress = 0;
        tempVramAddress = 0;
        fineXScroll = 0;
        nextPpuDataBuffer = 0;
        ppuDataBuffer = 0;
        vramIncrement = 1;
        buildPalette();
    }

    /**
     * Reads a bundled resource fully into a byte array, one byte at a time.
     */
    protected static final byte[] readResource(String path) throws IOException {
        InputStream is = canvas.getClass().getResourceAsStream(path);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int b;
        while ((b = is.read()) != -1)
            baos.write(b);
        byte[] array = baos.toByteArray();
        is.close();
        baos.close();
        return array;
    }

    /**
     * Reads an iNES image from the record store named name. Returns 0 on success, 16 for a bad
     * signature, 18 for an unsupported mapper, 19 for no PRG ROM and 20 when reading throws, with
     * errorMessage describing the failure. Fills memory (trainer and PRG ROM) and chrMemory.
     */
    protected static final int loadRomImage(String name) {
        InputStream is;
        try {
            is = new ByteArrayInputStream(readSaveRecord(name));
            char[] magic = new char[]{'N', 'E', 'S', 26};
            for (int i = 0; i < 4; ++i) {
                if (is.read() != magic[i]) {
                    is.close();
                    errorMessage = "rom header error";
                    return 16;
                }
            }
            prgPageCount = is.read();
            chrPageCount = is.read();
            int flags = is.read();
            verticalMirroring = (flags & 1) != 0;
            hasBatteryRam = (flags & 2) != 0;
            hasTrainer = (flags & 4) != 0;
            fourScreenMirroring = (flags & 8) != 0;
            // Mapper number: low nibble from flag byte 6, high nibble from byte 7.
            mapperNumber = (flags >> 4 & 15) | ((is.read()) & 240);
            // If any of header bytes 8..15 is nonzero, the high nibble is dropped.
            for (int i = 0; i < 8; ++i) {
                if (is.read() != 0)
                    mapperNumber &= 15;
            }
        } catch (Exception exception) {
            errorMessage = exception.toString();
            return 20;
        }
        switch (mapperNumber) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 11:
            case 15:
                if (prgPageCount == 0) {
                    errorMessage = "no program rom found";
                    return 19;
                }
                try {
                    prgRomSize = prgPageCount * 16384;
                    // memory holds 10240 bytes of RAM and PRG RAM before the ROM. Example: two PRG
                    // pages give 32768 bytes of ROM and a 43008-byte array.
                    memory = new byte[prgRomSize + 10240];
                    if (hasTrainer) {
                        trainerData = new byte[512];
                        for (int i = 0; i < 512; ++i) {
                            // The trainer precedes the PRG data in the image and is placed at
                            // 0x7000, memory index 6144.
                            trainerData[i] = memory[i + 6144] = (byte) is.read();
                        }
                    } else {
                        trainerData = null;
                        for (int i = 0; i < 512; ++i) {
                            memory[i + 6144] = 0;
                        }
                    }
                    for (int i = 0; i < prgRomSize; ++i) {
                        memory[i + 10240] = (byte) is.read();
                    }
                    chrRomSize = chrPageCount * 8192;
                    // chrMemory keeps 8 KB for nametables in front of the CHR data; without CHR
                    // ROM it gets 8 KB of CHR RAM instead.
                    chrMemory = new byte[chrRomSize == 0 ? 16384 : chrRomSize + 8192];
                    for (int i = 0; i < chrRomSize; ++i) {
                        chrMemory[i + 8192] = (byte) is.read();
                    }
                    is.close();
                } catch (Exception exception) {
                    errorMessage = exception.toString();
                    return 20;
                }
                errorMessage = null;
                return 0;
        }
        errorMessage = "unsupported mapper " + mapperNumber;
        return 18;
    }

    /**
     * Reads the settings record written by writeState, field for field in the same order, skipping
     * four reserved bytes. imei is rebuilt from one digit per byte. Key codes come back as signed
     * bytes, so -5, stored as 251, reads back as -5.
     */
    protected static final void readState(InputStream is) throws IOException {
        MainCanvas.fullScreen = is.read() == 255;
        constrainProportion = is.read() == 255;
        rotateScreen = is.read() == 255;
        fullFrameRender = is.read() == 255;
        hideOverscan = is.read() == 255;
        scalePercent = (is.read());
        speedFactor = (is.read());
        hue = (is.read());
        saturation = (is.read());
        MainCanvas.showFps = is.read() == 255;
        is.read();
        is.read();
        is.read();
        is.read();
        canvas.downloadCount = (is.read());
        canvas.downloadCount |= is.read() << 8;
        canvas.registered = is.read() == 255;
        if (canvas.registered) {
            // A registered state replaces entry 3 of canvas.mainMenu with Help.
            canvas.mainMenu.set(3, "Help", null);
        }
        int length = (is.read());
        canvas.imei = "";
        for (int i = 0; i < length; ++i) {
            canvas.imei = canvas.imei + is.read();
        }
        for (int i = 0; i < keyCodes.length; ++i) {
            keyCodes[i] = (byte) is.read();
        }
    }

    /**
     * Allocates the register array for MMC1 or MMC3, derives the bank counts (PRG in 8 KB and CHR
     * in 1 KB units, so 32 KB of PRG gives 4 and 8 KB of CHR gives 8), and sets the start bank
     * layout.
     */
    private static final void initMapper() {
        switch (mapperNumber) {
            case 1:
                mapperRegisters = new int[4];
                break;
            case 4:
                mapperRegisters = new int[8];
        }
        prgBankCount = prgRomSize >> 13;
        chrBankCount = chrRomSize >> 10;
        initMapperBanks();
    }

    /**
     * Sets the default layout (first two and last two 8 KB PRG banks, first 8 KB of CHR), then
     * mapper-specific start values. For a 16 KB ROM the last two banks are 0 and 1, so 0xC000
     * mirrors 0x8000.
     */
    private static final void initMapperBanks() {
        setPrgBanks(0, 1, prgBankCount - 2, prgBankCount - 1);
        setChrBanks(0, 1, 2, 3, 4, 5, 6, 7);
        switch (mapperNumber) {
            case 1: {
                mmc1ShiftCount = 0;
                mmc1ShiftRegister = 0;
                // Control value 12: 16 KB PRG mode switching 0x8000 with the upper bank fixed.
                mapperRegisters[0] = 12;
                mapperRegisters[1] = 0;
                mapperRegisters[2] = 0;
                mapperRegisters[3] = 0;
                // PRG size in KB; 1024 and 512 get the outer-bank handling in writeMapperRegister.
                int size = prgBankCount * 8;
                if (size == 1024) {
                    mmc1PrgSize = 1024;
                } else if (size == 512) {
                    mmc1PrgSize = 512;
                } else {
                    mmc1PrgSize = 1;
                }
                mmc1PrgBankHigh = 0;
                mmc1Toggle = 0;
                if (mmc1PrgSize == 1) {
                    mmc1FixedBank0 = prgBankCount - 2;
                    mmc1FixedBank1 = prgBankCount - 1;
                } else {
                    mmc1FixedBank0 = 30;
                    mmc1FixedBank1 = 31;
                }
                mmc1PrgBank0 = 0;
                mmc1PrgBank1 = 1;
                mmc1PrgBank2 = mmc1FixedBank0;
                mmc1PrgBank3 = mmc1FixedBank1;
                applyMmc1PrgBanks();
                break;
            }
            case 11: {
                setMirroring(0, 1, 0, 1);
                break;
            }
            case 3: {
                if (prgBankCount > 2) {
                    setPrgBanks(0, 1, 2, 3);
                    break;
                }
                setPrgBanks(0, 1, 0, 1);
                break;
            }
            case 4: {
                scanlineIrqEnabled = true;
                for (int i = 0; i < 8; ++i) {
                    mapperRegisters[i] = 0;
                }
                prgBank0 = 0;
                prgBank1 = 1;
                applyPrgBanks();
                mmc3Bank0 = 0;
                mmc3Bank1 = 2;
                mmc3Bank2 = 4;
                mmc3Bank3 = 5;
                mmc3Bank4 = 6;
                mmc3Bank5 = 7;
                applyMmc3Banks();
                irqEnabled = false;
                irqCounter = 0;
                irqLatch = 0;
                break;
            }
            case 6: {
                scanlineIrqEnabled = true;
                setPrgBanks(0, 1, 14, 15);
                if (chrBankCount > 0) {
                    setChrBanks(0, 1, 2, 3, 4, 5, 6, 7);
                    break;
                }
                setChrBank1k(0, 0);
                setChrBank1k(1, 1);
                setChrBank1k(2, 2);
                setChrBank1k(3, 3);
                setChrBank1k(4, 4);
                setChrBank1k(5, 5);
                setChrBank1k(6, 6);
                setChrBank1k(7, 7);
            }
        }
    }

    private static final void readMapperState(InputStream is) throws IOException {
        switch (mapperNumber) {
            case 1: {
                mmc1Address = (is.read() & 255) << 8;
                mmc1Address |= is.read() & 255;
                mmc1ShiftCount = is.read() & 255;
                mmc1ShiftRegister = is.read() & 255;
                for (int i = 0; i < mapperRegisters.length; ++i) {
                    mapperRegisters[i] = is.read() & 255;
                }
                mmc1PrgBank0 = is.read() & 255;
                mmc1PrgBank1 = is.read() & 255;
                mmc1PrgBank2 = is.read() & 255;
                mmc1PrgBank3 = is.read() & 255;
                mmc1PrgSize = is.read() & 255;
                mmc1PrgBankHigh = is.read() & 255;
                mmc1Toggle = is.read() & 255;
                mmc1FixedBank0 = is.read() & 255;
                mmc1FixedBank1 = is.read() & 255;
                applyMmc1PrgBanks();
                break;
            }
            case 4: {
                irqCounter = is.read() & 255;
                irqEnabled = is.read() == 255;
                irqLatch = is.read() & 255;
                for (int i = 0; i < mapperRegisters.length; ++i) {
                    mapperRegisters[i] = is.read() & 255;
                }
                prgBank0 = is.read() & 255;
                prgBank1 = is.read() & 255;
                mmc3Bank0 = is.read() & 255;
                mmc3Bank1 = is.read() & 255;
                mmc3Bank2 = is.read() & 255;
                mmc3Bank3 = is.read() & 255;
                mmc3Bank4 = is.read() & 255;
                mmc3Bank5 = is.read() & 255;
                break;
            }
            case 6: {
                irqCounter = (is.read() << 8) + (is.read());
                irqEnabled = is.read() == 255;
            }
        }
    }

    private static final void writeMapperState(OutputStream os) throws IOException {
        switch (mapperNumber) {
            case 1: {
                os.write(mmc1Address >> 8 & 255);
                os.write(mmc1Address & 255);
                os.write(mmc1ShiftCount & 255);
                os.write(mmc1ShiftRegister & 255);
                for (int i = 0; i < mapperRegisters.length; ++i) {
                    os.write(mapperRegisters[i] & 255);
                }
                os.write(mmc1PrgBank0 & 255);
                os.write(mmc1PrgBank1 & 255);
                os.write(mmc1PrgBank2 & 255);
                os.write(mmc1PrgBank3 & 255);
                os.write(mmc1PrgSize & 255);
                os.write(mmc1PrgBankHigh & 255);
                os.write(mmc1Toggle & 255);
                os.write(mmc1FixedBank0 & 255);
                os.write(mmc1FixedBank1 & 255);
                break;
            }
            case 4: {
                os.write(irqCounter & 255);
                os.write(irqEnabled ? 255 : 0);
                os.write(irqLatch & 255);
                for (int i = 0; i < mapperRegisters.length; ++i) {
                    os.write(mapperRegisters[i] & 255);
                }
                os.write(prgBank0 & 255);
                os.write(prgBank1 & 255);
                os.write(mmc3Bank0 & 255);
                os.write(mmc3Bank1 & 255);
                os.write(mmc3Bank2 & 255);
                os.write(mmc3Bank3 & 255);
                os.write(mmc3Bank4 & 255);
                os.write(mmc3Bank5 & 255);
                break;
            }
            case 6: {
                os.write((irqCounter & 65280) >> 8);
                os.write(irqCounter & 255);
                os.write(irqEnabled ? 255 : 0);
            }
        }
    }

    private static final boolean isPrgSwapped() {
        return (mapperRegisters[0] & 64) != 0;
    }

    private static final int readMemory(int address) {
        switch (address >> 13) {
            case 0:
                return (memory[address & 2047]) & 255;
            case 1:
                switch (address & 7) {
                    case 2: {
                        writeToggle = false;
                        int status = ppuStatus;
                        ppuStatus &= 127;
                        ppuDataBuffer = status & 224 | ppuDataBuffer & 31;
                        return ppuDataBuffer;
                    }
                    case 7: {
                        ppuDataBuffer = nextPpuDataBuffer;
                        int vram = vramAddress & 16383;
                        vramAddress += vramIncrement;
                        if (vram >= 12288) {
                            vram &= 61439;
                        }
                        nextPpuDataBuffer = (chrMemory[bankOffsets[vram >> 10] + (vram & 1023)]) & 255;
                        return ppuDataBuffer;
                    }
                }
                return ppuDataBuffer;
            case 2:
                if (address == 16406) {
                    int bit = padShiftRegister & 1;
                    padShiftRegister >>= 1;
                    return bit;
                }
                if (address < 16408) {
                    return 0;
                }
                return address >> 8;
            case 3:
                return (memory[address - 22528]) & 255;
        }
        return (memory[mapperBankOffsets[address >> 13] + address]) & 255;
    }

    protected static final byte[] readSaveRecord(String name) throws RecordStoreException {
        RecordStore rs = RecordStore.openRecordStore(name, false);
        byte[] array = null;
        try {
            array = rs.getRecord(rs.getNumRecords());
        } catch (Exception exception) {
        }
        if (array == null) {
            try {
                array = rs.getRecord(rs.getNumRecords() - 1);
            } catch (Exception exception) {
            }
        }
        if (array == null) {
            try {
                array = rs.getRecord(0);
            } catch (Exception exception) {
            }
        }
        rs.closeRecordStore();
        if (array == null)
            throw new RecordStoreException();
        return array;
    }

    protected static void resizeBuffers() {
        if (rotateScreen) {
            screenHeight = canvas.getHeight() * scalePercent / 100;
            if (constrainProportion) {
                screenWidth = screenHeight * 240 / 256;
            } else {
                screenWidth = canvas.getWidth() * scalePercent / 100;
            }
            if (screenHeight > 256) {
                screenHeight = 256;
            }
            if (screenWidth > 240) {
                screenWidth = 240;
            }
            if (screenHeight < 64) {
                screenHeight = 64;
            }
            if (screenWidth < 60) {
                screenWidth = 60;
            }
            canvas.pixels = frameBuffer = null;
            System.gc();
            canvas.pixels = frameBuffer = new int[screenWidth * screenHeight];
            for (int i = 0; i < columnOffsets.length; ++i) {
                columnOffsets[i] = (256 - i - 1) * screenHeight / 256 * screenWidth;
            }
            for (int i = 0; i < scanlineOffsets.length; ++i) {
                scanlineOffsets[i] = i * screenWidth / 240;
            }
            columnStep = -screenWidth;
            lineStep = 1;
        } else {
            screenWidth = canvas.getWidth() * scalePercent / 100;
            if (constrainProportion) {
                screenHeight = screenWidth * 240 / 256;
            } else {
                screenHeight = canvas.getHeight() * scalePercent / 100;
            }
            if (screenWidth > 256) {
                screenWidth = 256;
            }
            if (screenHeight > 240) {
                screenHeight = 240;
            }
            if (screenWidth < 64) {
                screenWidth = 64;
            }
            if (screenHeight < 60) {
                screenHeight = 60;
            }
            canvas.pixels = frameBuffer = null;
            System.gc();
            canvas.pixels = frameBuffer = new int[screenWidth * screenHeight];
            for (int i = 0; i < columnOffsets.length; ++i) {
                columnOffsets[i] = i * screenWidth / 256;
            }
            for (int i = 0; i < scanlineOffsets.length; ++i) {
                scanlineOffsets[i] = i * screenHeight / 240 * screenWidth;
            }
            columnStep = 1;
            lineStep = screenWidth;
        }
        for (int i = 256; i < columnOffsets.length; ++i) {
            columnOffsets[i] = columnOffsets[255];
        }
        for (int i = 240; i < scanlineOffsets.length; ++i) {
            scanlineOffsets[i] = scanlineOffsets[239];
        }
        for (int i = 0; i < columnOffsets.length; ++i) {
            columnSkip[i] = i < columnOffsets.length - 1 && columnOffsets[i] == columnOffsets[i + 1];
            columnOffsetsAlt[i] = columnOffsets[i] - (columnSkip[i] ? columnStep : 0);
        }
        for (int i = 0; i < scanlineOffsets.length; ++i) {
            scanlineSkip[i] = i < scanlineOffsets.length - 1 && scanlineOffsets[i] == scanlineOffsets[i + 1];
        }
        canvas.frameWidth = screenWidth;
        canvas.frameHeight = screenHeight;
        canvas.repaintNeeded = true;
    }

    public final void run() {
        runEmulation();
    }

    protected static final void writeState(OutputStream os) throws IOException {
        os.write(MainCanvas.fullScreen ? 255 : 0);
        os.write(constrainProportion ? 255 : 0);
        os.write(rotateScreen ? 255 : 0);
        os.write(fullFrameRender ? 255 : 0);
        os.write(hideOverscan ? 255 : 0);
        os.write(scalePercent);
        os.write(speedFactor);
        os.write(hue);
        os.write(saturation);
        os.write(MainCanvas.showFps ? 255 : 0);
        os.write(0);
        os.write(0);
        os.write(0);
        os.write(0);
        os.write(canvas.downloadCount & 255);
        os.write(canvas.downloadCount >> 8 & 255);
        os.write(canvas.registered ? 255 : 0);
        os.write(canvas.imei.length());
        for (int i = 0; i < canvas.imei.length(); i++) {
            os.write(canvas.imei.charAt(i) - '0');
        }
        for (int i = 0; i < keyCodes.length; i++) {
            os.write(keyCodes[i]);
        }
    }

    protected static final void setMemoryBank(int slot, int offset) {
        offset %= prgRomSize;
        mapperBankOffsets[slot + 4] = offset - (slot + 4 << 13) + 10240;
    }

    private static final void setPrgBanks(int bank0, int bank1, int bank2, int bank3) {
        setMemoryBank(0, bank0 << 13);
        setMemoryBank(1, bank1 << 13);
        setMemoryBank(2, bank2 << 13);
        setMemoryBank(3, bank3 << 13);
    }

    protected static final void setMirroring(int table0, int table1, int table2, int table3) {
        table0 &= 3;
        table1 &= 3;
        table2 &= 3;
        table3 &= 3;
        bankOffsets[8] = 0 + (table0 << 10);
        bankOffsets[9] = 0 + (table1 << 10);
        bankOffsets[10] = 0 + (table2 << 10);
        bankOffsets[11] = 0 + (table3 << 10);
    }

    protected static final void setChrBankOffset(int slot, int offset) {
        if (chrRomSize == 0) {
            return;
        }
        offset %= chrRomSize;
        bankOffsets[slot & 7] = offset + 8192;
        patternBaseOffsets[slot & 7] = offset >> 1;
    }

    private static final void setChrBanks(int bank0, int bank1, int bank2, int bank3, int bank4, int bank5, int bank6, int bank7) {
        setChrBankOffset(0, bank0 << 10);
        setChrBankOffset(1, bank1 << 10);
        setChrBankOffset(2, bank2 << 10);
        setChrBankOffset(3, bank3 << 10);
        setChrBankOffset(4, bank4 << 10);
        setChrBankOffset(5, bank5 << 10);
        setChrBankOffset(6, bank6 << 10);
        setChrBankOffset(7, bank7 << 10);
    }

    protected static final void setChrBank1k(int slot, int bank) {
        if (slot < 8) {
            bankOffsets[slot] = 8192 + ((bank & 15) << 10);
            patternBaseOffsets[slot] = (bank & 15) << 9;
        } else if (slot < 12) {
            bankOffsets[slot] = 0 + ((bank & 3) << 10);
        }
    }

    private static final int scaledCosine(int amplitude, int angle) {
        int value;
        if (angle < 90) {
            value = sineTable[angle];
        } else if (angle < 180) {
            value = sineTable[180 - angle];
        } else if (angle < 270) {
            value = -sineTable[angle - 180];
        } else {
            value = -sineTable[360 - angle];
        }
        return value * amplitude / 1000;
    }

    private static final void readEmulatorState(InputStream is) throws IOException {
        for (int i = 0; i < 10240; ++i) {
            memory[i] = (byte) is.read();
        }
        for (int i = 0; i < mapperBankOffsets.length; ++i) {
            mapperBankOffsets[i] = (is.read() & 255) << 0;
            mapperBankOffsets[i] |= (is.read() & 255) << 8;
            mapperBankOffsets[i] |= (is.read() & 255) << 16;
            mapperBankOffsets[i] |= (is.read() & 255) << 24;
        }
        prgRamEnabled = is.read() == 255;
        padShiftRegister = (is.read());
        for (int i = 0; i < paletteRam.length; ++i) {
            paletteRam[i] = is.read() & 255;
        }
        ppuControl = is.read() & 255;
        ppuMask = is.read() & 255;
        ppuStatus = is.read() & 255;
        patternTableSelect = is.read() & 255;
        spritePatternTableSelect = is.read() & 255;
        vramAddress = (is.read() & 255) << 0;
        vramAddress |= (is.read() & 255) << 8;
        vramAddress |= (is.read() & 255) << 16;
        vramAddress |= (is.read() & 255) << 24;
        tempVramAddress = (is.read() & 255) << 0;
        tempVramAddress |= (is.read() & 255) << 8;
        tempVramAddress |= (is.read() & 255) << 16;
        tempVramAddress |= (is.read() & 255) << 24;
        fineXScroll = is.read() & 255;
        oamLowBits = is.read() & 255;
        nextPpuDataBuffer = is.read() & 255;
        ppuDataBuffer = is.read() & 255;
        for (int i = 0; i < bankOffsets.length; ++i) {
            bankOffsets[i] = (is.read() & 255) << 0;
            bankOffsets[i] |= (is.read() & 255) << 8;
            bankOffsets[i] |= (is.read() & 255) << 16;
            bankOffsets[i] |= (is.read() & 255) << 24;
        }
        for (int i = 0; i < patternBaseOffsets.length; ++i) {
            patternBaseOffsets[i] = (is.read() & 255) << 0;
            patternBaseOffsets[i] |= (is.read() & 255) << 8;
            patternBaseOffsets[i] |= (is.read() & 255) << 16;
            patternBaseOffsets[i] |= (is.read() & 255) << 24;
        }
        int count = 8192;
        if (chrRomSize == 0) {
            count = 16384;
        }
        for (int i = 0; i < count; ++i) {
            chrMemory[i] = (byte) is.read();
            if ((i & 8) != 0 && i >= 8192) {
                int low = (chrMemory[i ^ 8]) & 255;
                int high = (chrMemory[i]) & 255;
                decodedTiles[((i & -16) >> 1 | i & 7) - 4096] =
                          (char) (low & 1 | (low & 2) << 1 | (low & 4) << 2 | (low & 8) << 3 |
                                    (low & 16) << 4 | (low & 32) << 5 | (low & 64) << 6 | (low & 128) << 7 |
                                    (high & 1) << 1 | (high & 2) << 2 | (high & 4) << 3 | (high & 8) << 4 |
                                    (high & 16) << 5 | (high & 32) << 6 | (high & 64) << 7 | (high & 128) << 8);
            }
        }
        writeToggle = is.read() == 255;
        vramIncrement = is.read() & 255;
        for (int i = 0; i < spriteRam.length; ++i) {
            spriteRam[i] = (byte) is.read();
        }
        scrollY = (spriteRam[0]) & 255;
        oamAddress = is.read() & 255;
        buildPalette();
    }

    private static final void writeEmulatorState(OutputStream os) throws IOException {
        for (int i = 0; i < 10240; ++i) {
            os.write(memory[i] & 255);
        }
        for (int i = 0; i < mapperBankOffsets.length; ++i) {
            os.write(mapperBankOffsets[i] >> 0 & 255);
            os.write(mapperBankOffsets[i] >> 8 & 255);
            os.write(mapperBankOffsets[i] >> 16 & 255);
            os.write(mapperBankOffsets[i] >> 24 & 255);
        }
        os.write(prgRamEnabled ? 255 : 0);
        os.write(padShiftRegister & 255);
        for (int i = 0; i < paletteRam.length; ++i) {
            os.write(paletteRam[i] & 255);
        }
        os.write(ppuControl & 255);
        os.write(ppuMask & 255);
        os.write(ppuStatus & 255);
        os.write(patternTableSelect & 255);
        os.write(spritePatternTableSelect & 255);
        os.write(vramAddress >> 0 & 255);
        os.write(vramAddress >> 8 & 255);
        os.write(vramAddress >> 16 & 255);
        os.write(vramAddress >> 24 & 255);
        os.write(tempVramAddress >> 0 & 255);
        os.write(tempVramAddress >> 8 & 255);
        os.write(tempVramAddress >> 16 & 255);
        os.write(tempVramAddress >> 24 & 255);
        os.write(fineXScroll & 255);
        os.write(oamLowBits & 255);
        os.write(nextPpuDataBuffer & 255);
        os.write(ppuDataBuffer & 255);
        for (int i = 0; i < bankOffsets.length; ++i) {
            os.write(bankOffsets[i] >> 0 & 255);
            os.write(bankOffsets[i] >> 8 & 255);
            os.write(bankOffsets[i] >> 16 & 255);
            os.write(bankOffsets[i] >> 24 & 255);
        }
        for (int i = 0; i < patternBaseOffsets.length; ++i) {
            os.write(patternBaseOffsets[i] >> 0 & 255);
            os.write(patternBaseOffsets[i] >> 8 & 255);
            os.write(patternBaseOffsets[i] >> 16 & 255);
            os.write(patternBaseOffsets[i] >> 24 & 255);
        }
        int count = 8192;
        if (chrRomSize == 0) {
            count = 16384;
        }
        for (int i = 0; i < count; ++i) {
            os.write(chrMemory[i] & 255);
        }
        os.write(writeToggle ? 255 : 0);
        os.write(vramIncrement & 255);
        for (int i = 0; i < spriteRam.length; ++i) {
            os.write(spriteRam[i] & 255);
        }
        os.write(oamAddress & 255);
    }

    private static final int tickIrq(int line) {
        int result;
        result = 0;
        switch (mapperNumber) {
            case 4:
                if (irqEnabled && line >= 0 && line < 240 && (ppuMask & 24) != 0 && --irqCounter < 0) {
                    irqCounter = irqLatch;
                    result = 3;
                }
                break;
            case 6:
                if (irqEnabled) {
                    irqCounter += 133;
                    if (irqCounter >= 65535) {
                        irqCounter = 0;
                        return 3;
                    }
                }
        }
        return result;
    }

    private static final void writeMemory(int address, int value) {
        switch (address >> 13) {
            case 0:
                memory[address & 2047] = (byte) value;
                return;
            case 1:
                ppuDataBuffer = value;
                switch (address & 7) {
                    case 0: {
                        ppuControl = value;
                        patternTableSelect = (value & 16) != 0 ? 4 : 0;
                        spritePatternTableSelect = (value & 8) != 0 ? 4 : 0;
                        vramIncrement = (value & 4) != 0 ? 32 : 1;
                        tempVramAddress &= 62463;
                        tempVramAddress |= (value & 3) << 10;
                        break;
                    }
                    case 1: {
                        int previous = ppuMask;
                        ppuMask = value;
                        if ((previous & 224) != (value & 224)) {
                            buildPalette();
                        }
                        break;
                    }
                    case 3:
                        oamAddress = value;
                        oamLowBits = value & 7;
                        break;
                    case 4:
                        if (oamLowBits >= 8) {
                            if (oamAddress >= 8) {
                                spriteRam[oamAddress] = (byte) value;
                            }
                        } else {
                            spriteRam[oamLowBits] = (byte) value;
                            if (oamLowBits == 0) {
                                scrollY = value;
                            }
                        }
                        oamAddress = oamAddress + 1 & 255;
                        oamLowBits = oamLowBits + 1 & 255;
                        break;
                    case 5:
                        writeToggle = !writeToggle;
                        if (writeToggle) {
                            tempVramAddress &= 65504;
                            tempVramAddress |= value >> 3;
                            fineXScroll = value & 7;
                        } else {
                            tempVramAddress &= 35871;
                            tempVramAddress |= (value & 248) << 2;
                            tempVramAddress &= 36863;
                            tempVramAddress |= (value & 7) << 12;
                        }
                        break;
                    case 6:
                        writeToggle = !writeToggle;
                        if (writeToggle) {
                            tempVramAddress &= 255;
                            tempVramAddress |= (value & 63) << 8;
                        } else {
                            tempVramAddress &= 65280;
                            tempVramAddress |= value;
                            vramAddress = tempVramAddress;
                        }
                        break;
                    case 7: {
                        int vram = vramAddress & 16383;
                        vramAddress += vramIncrement;
                        if (vram >= 16128) {
                            int colorIndex = value & 63;
                            int entry = vram & 31;
                            if ((entry & 15) == 0) {
                                for (int i = 0; i < 5; ++i) {
                                    paletteRam[i << 2] = colorIndex;
                                    paletteLookup[i << 2] = rgbPalette[colorIndex];
                                }
                            } else {
                                if ((entry & 3) != 0) {
                                    paletteRam[entry] = colorIndex;
                                    paletteLookup[entry] = rgbPalette[colorIndex] | (entry & 3) << 24;
                                }
                            }
                        } else {
                            if (vram >= 12288) {
                                vram &= 61439;
                            }
                            int offset = bankOffsets[vram >> 10] + (vram & 1023);
                            if (offset < 8192) {
                                chrMemory[offset] = (byte) value;
                            } else if (chrRomSize == 0) {
                                chrMemory[offset] = (byte) value;
                                if ((offset & 8) != 0) {
                                    int low = (chrMemory[offset ^ 8]) & 255;
                                    int high = value;
                                    decodedTiles[((offset & -16) >> 1 | offset & 7) - 4096] =
                                              (char) (low & 1 | (low & 2) << 1 | (low & 4) << 2 | (low & 8) << 3 |
                                                        (low & 16) << 4 | (low & 32) << 5 | (low & 64) << 6 | (low & 128) << 7 |
                                                        (high & 1) << 1 | (high & 2) << 2 | (high & 4) << 3 | (high & 8) << 4 |
                                                        (high & 16) << 5 | (high & 32) << 6 | (high & 64) << 7 | (high & 128) << 8);
                                }
                            }
                        }
                    }
                }
                return;
            case 2:
                if (address < 16408) {
                    switch (address & 255) {
                        case 20: {
                            // sprite DMA
                            int source = value << 8;
                            switch (value >> 5) {
                                case 0:
                                    source &= 2047;
                                    break;
                                case 3:
                                    source -= 22528;
                                    break;
                                case 1:
                                case 2:
                                    return;
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                    source += mapperBankOffsets[source >> 13];
                            }
                            System.arraycopy(memory, source, spriteRam, 0, 256);
                            scrollY = (spriteRam[0]) & 255;
                            break;
                        }
                        case 22:
                            if ((value & 1) == 0) {
                                padShiftRegister = padState;
                                // opposite directions cannot be held together
                                if ((padShiftRegister & 48) == 48) {
                                    padShiftRegister &= 207;
                                }
                                if ((padShiftRegister & 192) == 192) {
                                    padShiftRegister &= 63;
                                }
                            }
                    }
                } else {
                    writeMapper6Register(address, value);
                }
                return;
            case 3:
                if (prgRamEnabled) {
                    memory[address - 22528] = (byte) value;
                }
                return;
        }
        writeMapperRegister(address, value);
    }

    protected static final void saveRecord(String name, byte[] array) throws RecordStoreException {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception exception) {
        }
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            store.addRecord(array, 0, array.length);
        } finally {
            store.closeRecordStore();
        }
    }
}
