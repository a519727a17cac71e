/*
 * Changes four settings and exits, then resets them by hand as a new VM would find them. It
 * restarts in the same host and checks that the config record store brought them back, together
 * with the same imei.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitWritesConfigAndTheNextStartReadsItBack() throws Exception {
        Phone.toMainMenu();
        NesEmulator.speedFactor = 3;
        NesEmulator.hue = 100;
        NesEmulator.keyCodes[11] = 35;
        MainCanvas.showFps = true;
        String imei = NesEmulator.canvas.imei;

        Phone.select("Exit");
        // Exit has finished once neither a game canvas nor the main menu is showing.
        Phone.waitFor("the launcher", () -> !(Phone.current() instanceof MainCanvas) && Phone.current() != NesEmulator.canvas.mainMenu);
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("config"));

        // a new start has a new VM: the settings are back to their defaults until config is read
        NesEmulator.speedFactor = 5;
        NesEmulator.hue = 128;
        NesEmulator.keyCodes[11] = 0;
        MainCanvas.showFps = false;
        Phone.restart();
        assertEquals(3, NesEmulator.speedFactor);
        assertEquals(100, NesEmulator.hue);
        assertEquals(35, NesEmulator.keyCodes[11]);
        assertTrue(MainCanvas.showFps);
        assertEquals(imei, NesEmulator.canvas.imei);
        // After the restart the store holds only the bundled ROM's record and config.
        assertEquals(new HashSet<String>(Arrays.asList("Battle City (J)", "config")), new HashSet<String>(Arrays.asList(RecordStore.listRecordStores())));
    }
}
