/*
 * Runs the Activate screen against the local ROM host, once with a number the host refuses and
 * once with nothing typed, and checks that the canvas stays unregistered both times. The host is
 * started once for the class and stopped after it.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ActivateTest {

    @BeforeClass
    public static void host() throws Exception {
        RomHost.start();
    }

    @AfterClass
    public static void unhost() {
        RomHost.stop();
    }

    @Test
    public void theLicenceServerRefusesSoHelpStaysBehindTheLicence() throws Exception {
        Phone.toMainMenu();
        Phone.select("Activate");
        Form form = (Form) Phone.showing("Activate");
        ((TextField) form.get(1)).setString("123456789012345");
        Phone.command("Activate");
        Phone.waitFor("the answer", () -> Phone.text(form).startsWith("Activation Failed"));
        // The request carries the typed number as its i parameter, so the number reached the host
        // unchanged.
        assertTrue(RomHost.requests().contains("GET http://emulator-host.example/act.php?v=1.2&i=123456789012345\n"));
        assertFalse(NesEmulator.canvas.registered);
        Phone.command("Back");
        Phone.showing("vNes Main Menu");
        // The fourth main-menu entry still reads Activate after a failed activation.
        assertEquals("item 3 is not Help", "Activate", NesEmulator.canvas.mainMenu.getString(3));
    }

    @Test
    public void anEmptyImeiFailsAtOnce() throws Exception {
        Phone.toMainMenu();
        Phone.select("Activate");
        Form form = (Form) Phone.showing("Activate");
        Phone.command("Activate");
        // With nothing typed the failure text appears at once, so this case needs no wait.
        assertEquals("Activation failed", Phone.text(form));
        assertFalse(NesEmulator.canvas.registered);
    }
}
