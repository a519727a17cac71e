/*
 * Saves two records that cannot be played, a text and a mapper 5 image. Picking each from the Play
 * list shows the Load Rom Error form with the loader's message and leaves the emulation stopped.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class LoadErrorTest {

    @Test
    public void aRecordThatIsNoGoodRomShowsTheLoadRomErrorForm() throws Exception {
        Phone.toMainMenu();
        NesEmulator.saveRecord("Notes", "hello, no rom".getBytes());
        NesEmulator.saveRecord("Mapper Five", Roms.ines(5, 1, 1, 0));

        Phone.select("Play");
        Phone.showing("Select a Rom to Play");
        Phone.select("Notes");
        assertTrue(Phone.text((Form) Phone.showing("Load Rom Error")).contains("Error Info:\nrom header error\n"));
        Phone.command("Back");
        Phone.showing("vNes Main Menu");

        Phone.select("Play");
        Phone.showing("Select a Rom to Play");
        Phone.select("Mapper Five");
        assertTrue(Phone.text((Form) Phone.showing("Load Rom Error")).contains("unsupported mapper 5"));
        assertFalse(NesEmulator.running);
    }
}
