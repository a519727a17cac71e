/*
 * Drives the Download menus, the URL download and the unregistered download limit against the
 * local ROM host. It checks the screens shown, the requests the host logs and the records the
 * emulator saves. The class-wide setup places two files on the host: arbitrary bytes named Contra
 * (U) and a minimal iNES image named Tetris (U). One test puts its own socket in as the HTTP proxy
 * to cut a transfer short.
 */
import static org.junit.Assert.*;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DownloadTest {

    /**
     * These are the bytes served as Contra (U), kept to compare with what the emulator saves and
     * to size the cut-short reply.
     */
    private static byte[] contra;

    @BeforeClass
    public static void host() throws Exception {
        RomHost.start();
        // Any file serves as the body here, because the tests only compare bytes.
        contra = Files.readAllBytes(Paths.get("src/main/resources/1.png"));
        Files.write(RomHost.roms.resolve("Contra (U)"), contra);
        // Roms.ines(0, 1, 1, 0) gives a mapper 0 image with one PRG page, one CHR page and no
        // trainer.
        Files.write(RomHost.roms.resolve("Tetris (U)"), Roms.ines(0, 1, 1, 0));
    }

    @AfterClass
    public static void unhost() {
        RomHost.stop();
    }

    @Test
    public void aRecommendedRomIsDownloadedNamedSavedAndPlayed() throws Exception {
        Phone.toMainMenu();
        Phone.select("Download");
        Phone.showing("Select the First Letter");
        Phone.select("Recommended");
        List list = (List) Phone.showing("Select a Rom to Download");
        // The entries helper ends each name with a bar, so the expected string is the whole list
        // in order.
        assertEquals("Battle City (J)|Contra (U)|Super Mario Bros (JU)|", Phone.entries(list));
        Phone.select("Contra (U)");
        Phone.showing("Download");
        Phone.command("Download");
        Form form = (Form) Phone.showing("Download Finished");
        // The download request carries the canvas's imei and the percent-encoded name, with a
        // space as %20 and the brackets as %28 and %29.
        assertTrue(RomHost.requests().contains("GET http://emulator-host.example/a.php?v=1.2&i="
                + NesEmulator.canvas.imei + "&d=Contra%20%28U%29\n"));
        assertEquals("Give a Name", form.get(0).getLabel());
        assertEquals("Contra (U)", ((TextField) form.get(0)).getString());
        Phone.command("Save");
        // Save returns to the very same list object, so the next ROM can be picked from it.
        assertSame(list, Phone.showing("Select a Rom to Download"));
        assertArrayEquals(contra, NesEmulator.readSaveRecord("Contra (U)"));
        assertEquals(1, NesEmulator.canvas.downloadCount);

        Phone.command("Back");
        Phone.showing("Select the First Letter");
        Phone.command("Back");
        Phone.showing("vNes Main Menu");
        // The saved record is offered in the Play list under the name given on the form.
        Phone.select("Play");
        Phone.showing("Select a Rom to Play");
        Phone.select("Contra (U)");
        Phone.waitFor("the game", () -> Phone.current() == NesEmulator.canvas && NesEmulator.running);
    }

    @Test
    public void theLetterListsPickCatalogueNamesByTheirFirstCharacter() throws Exception {
        Phone.toMainMenu();
        Phone.select("Download");
        Phone.showing("Select the First Letter");
        // The 0-9 entry collects the names whose first character is a digit.
        Phone.select("0-9");
        assertEquals("10-Yard Fight (U)|", Phone.entries((List) Phone.showing("Select a Rom to Download")));
        Phone.command("Back");
        Phone.showing("Select the First Letter");
        Phone.select("T");
        assertEquals("Tetris (U)|", Phone.entries((List) Phone.showing("Select a Rom to Download")));
        Phone.command("Back");
        Phone.showing("Select the First Letter");
        Phone.select("Q");
        // A letter with no names still shows the list, only empty.
        assertEquals("", Phone.entries((List) Phone.showing("Select a Rom to Download")));
    }

    /**
     * Runs one search from the letter list, returns the listed names, then goes Back so the next
     * call starts from the letter list again.
     */
    private static String search(String text) throws Exception {
        Phone.showing("Select the First Letter");
        Phone.select("Search");
        ((TextBox) Phone.showing("Input the text to search ROM")).setString(text);
        Phone.command("OK");
        String found = Phone.entries((List) Phone.showing("Select a Rom to Download"));
        Phone.command("Back");
        return found;
    }

    @Test
    public void searchListsTheNamesHoldingTheTextAndEmptyTextGoesBack() throws Exception {
        Phone.toMainMenu();
        Phone.select("Download");
        // Both names holding Mario are listed, not only the one that begins with it.
        assertEquals("Mario Bros (JU)|Super Mario Bros (JU)|", search("Mario"));
        assertEquals("", search("Zzz"));

        Phone.showing("Select the First Letter");
        Phone.select("Search");
        Phone.showing("Input the text to search ROM");
        // OK on empty text skips the result list and returns straight to the letters.
        Phone.command("OK");
        Phone.showing("Select the First Letter");
    }

    @Test
    public void aUrlIsFetchedAndSavedAndAMissingNameFails() throws Exception {
        Phone.toMainMenu();
        Phone.select("Download from URL");
        ((TextBox) Phone.showing("Input the URL to download ROM")).setString("http://emulator-host.example/a.php?v=1.2&i=1&d=Tetris%20%28U%29");
        Phone.command("OK");
        Form form = (Form) Phone.showing("Download Finished");
        String name = ((TextField) form.get(0)).getString();
        // The proposed name differs from the catalogue name that the URL asks for.
        assertEquals("http3A2F2Femulator2Dh", name);
        Phone.command("Save");
        // Saving a URL download returns to the main menu, unlike the catalogue flow.
        Phone.showing("vNes Main Menu");
        assertArrayEquals(Roms.ines(0, 1, 1, 0), NesEmulator.readSaveRecord(name));

        Phone.select("Download from URL");
        Phone.showing("Input the URL to download ROM");
        // OK with an empty URL goes back to the main menu without a download.
        Phone.command("OK");
        Phone.showing("vNes Main Menu");

        Phone.select("Download from URL");
        ((TextBox) Phone.showing("Input the URL to download ROM")).setString("http://emulator-host.example/a.php?v=1.2&i=1&d=Zelda");
        Phone.command("OK");
        // A name the host does not have yields a failure form that carries the HTTP status.
        assertTrue(Phone.text((Form) Phone.showing("Download Failed")).contains("404"));
        Phone.command("Back");
        Phone.showing("vNes Main Menu");

        Phone.select("Download from URL");
        ((TextBox) Phone.showing("Input the URL to download ROM")).setString("http://\u0440\u043e\u043c/a.nes");
        Phone.command("OK");
        Phone.showing("Download Failed");
        Phone.command("Back");
        Phone.showing("vNes Main Menu");
        // Only the one saved download counts; the failures leave the count at 1.
        assertEquals(1, NesEmulator.canvas.downloadCount);
    }

    @Test
    public void aConnectionClosedBeforeTheAnnouncedLengthFails() throws Exception {
        // Port 0 lets the system pick a free port.
        try (ServerSocket cut = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket s = cut.accept()) {
                    // Consumes the request, then announces the full Content-Length but sends only
                    // half of the body and closes the socket.
                    s.getInputStream().read(new byte[4096]);
                    s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + contra.length + "\r\n\r\n").getBytes("US-ASCII"));
                    s.getOutputStream().write(contra, 0, contra.length / 2);
                } catch (IOException e) {
                }
            }).start();
            String port = System.getProperty("http.proxyPort");
            // Pointing the proxy port at this socket routes the emulator's HTTP request here; the
            // finally block puts the old value back so later tests reach the ROM host again.
            System.setProperty("http.proxyPort", "" + cut.getLocalPort());
            try {
                Phone.toMainMenu();
                Phone.select("Download from URL");
                ((TextBox) Phone.showing("Input the URL to download ROM")).setString("http://emulator-host.example/a.php?v=1.2&i=1&d=Contra%20%28U%29");
                Phone.command("OK");
                // The short body is reported as a connection closed before the announced length.
                assertTrue(Phone.text((Form) Phone.showing("Download Failed")).contains("closed after"));
            } finally {
                System.setProperty("http.proxyPort", port);
            }
        }
    }

    @Test
    public void aSixthDownloadWhileUnregisteredShowsTheLimitation() throws Exception {
        Phone.toMainMenu();
        Phone.select("Download");
        Phone.showing("Select the First Letter");
        Phone.select("Recommended");
        // Five saves are allowed while unregistered.
        for (int i = 0; i < 5; i++) {
            Phone.showing("Select a Rom to Download");
            Phone.select("Contra (U)");
            Phone.showing("Download");
            Phone.command("Download");
            Phone.showing("Download Finished");
            Phone.command("Save");
        }
        Phone.showing("Select a Rom to Download");
        Phone.select("Contra (U)");
        // The sixth pick shows the Unregistered form before any download screen.
        assertTrue(Phone.text((Form) Phone.showing("Unregistered")).contains("3. Limited downloads"));
        Phone.command("Cancel");
        Phone.showing("vNes Main Menu");
        Phone.select("Download from URL");
        // The URL route is blocked by the same limit.
        Phone.showing("Unregistered");
    }
}
