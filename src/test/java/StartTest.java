/*
 * Starts the phone fresh and checks that the first run stores the bundled resource /1.png as the
 * only record store, named for the ROM. A key press or a pointer tap on the intro screen must then
 * lead to the main menu.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstStartStoresTheBundledRomAndAKeyOpensTheMainMenu() throws Exception {
        Phone.start();
        assertEquals(Arrays.asList("Battle City (J)"), Arrays.asList(RecordStore.listRecordStores()));
        // The resource's bytes are stored unchanged as the ROM image.
        assertArrayEquals(NesEmulator.readResource("/1.png"), NesEmulator.readSaveRecord("Battle City (J)"));
        Phone.key('5');
        assertEquals("vNes Main Menu", Phone.showing("vNes Main Menu").getTitle());
    }

    @Test
    public void aTapOnTheIntroOpensTheMainMenu() throws Exception {
        Phone.start();
        Phone.display().pointerPressed(10, 10);
        Phone.showing("vNes Main Menu");
    }
}
