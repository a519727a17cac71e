import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Test helper: starts vNES in MicroEmulator's headless host and drives it as the phone's user does. */
final class Phone {

    /**
     * A condition that may throw, so checks can use reflection or the host directly.
     */
    interface Check {
        boolean holds() throws Exception;
    }

    /** Starts the MIDlet in a new host with an empty record store and waits for the intro. */
    static void start() throws Exception {
        if (MIDletBridge.getCurrentMIDlet() instanceof vNES) {
            // a test before this one left vNES running: it ends into its own host's record store
            MIDletBridge.getCurrentMIDlet().notifyDestroyed();
        }
        MainCanvas.frameCount = 0; // a start is a new VM: no frames played yet
        // The system class loader makes the MIDlet's NesEmulator and MainCanvas the same classes
        // the tests read and write.
        Headless.main(new String[] {"--usesystemclassloader", "vNES"});
        waitFor("intro", () -> current() instanceof IntroCanvas);
    }

    /** Starts vNES again in the same host, as its launcher does after Exit: the record store is kept. */
    static void restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor("intro", () -> current() instanceof IntroCanvas);
    }

    /** Starts vNES and passes the intro to the main menu. */
    static void toMainMenu() throws Exception {
        start();
        // Key 5 leaves the intro.
        key('5');
        waitFor("main menu", () -> current() == NesEmulator.canvas.mainMenu);
    }

    /** Starts vNES, plays the bundled ROM and pauses it once it shows a frame. */
    static void play() throws Exception {
        toMainMenu();
        select("Play");
        showing("Select a Rom to Play");
        select("Battle City (J)");
        // Pausing only after a frame has been shown leaves the canvas a picture to compare.
        waitFor("the game", () -> current() == NesEmulator.canvas && MainCanvas.frameCount > 0);
        command("Pause");
        pausedFrames();
    }

    /** Resumes the paused game for some frames and pauses it again. */
    static void runFrames() throws Exception {
        long from = MainCanvas.frameCount;
        command("Resume");
        // More than 20 frames, so a held key has time to act.
        waitFor("frames", () -> MainCanvas.frameCount > from + 20);
        command("Pause");
        pausedFrames();
        // Past 5000 frames the canvas paints the trial notice, which would spoil picture
        // comparisons.
        if (MainCanvas.frameCount > 5000) {
            throw new AssertionError("the trial limit was reached");
        }
    }

    /** Holds a pad key down for some frames of the paused game, then lets the game settle. */
    static void move(char key) throws Exception {
        press(key);
        runFrames();
        release(key);
        runFrames();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        DisplayAccess d = display();
        // Before the MIDlet has a display there is no current screen, so this returns null.
        return d == null ? null : d.getCurrent();
    }

    static void key(int code) throws Exception {
        press(code);
        release(code);
    }

    static void press(int code) throws Exception {
        display().keyPressed(code);
        settle();
    }

    static void release(int code) throws Exception {
        display().keyReleased(code);
        settle();
    }

    /** Gives the host's event thread time to deliver what was queued. */
    static void settle() throws Exception {
        // The host gives no signal when its events are done; 100 ms is taken as enough.
        Thread.sleep(100);
    }

    /** The commands of the current screen, as the host holds them. */
    private static Vector<?> commands() throws Exception {
        // getCommands is not public, so it is reached by reflection.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector<?>) m.invoke(current());
    }

    /** Invokes the command of the current screen that carries this label. */
    static void command(String label) throws Exception {
        // The screen is read once, so the command goes to the screen it was found on.
        Displayable d = current();
        for (Object c : commands()) {
            if (((Command) c).getLabel().equals(label)) {
                display().commandAction((Command) c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d.getTitle());
    }

    static java.util.List<String> commandLabels() throws Exception {
        java.util.List<String> labels = new ArrayList<String>();
        for (Object c : commands()) {
            labels.add(((Command) c).getLabel());
        }
        return labels;
    }

    static void select(String entry) throws Exception {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                // Setting the selection and then firing SELECT_COMMAND does what pressing select
                // on the entry does.
                list.setSelectedIndex(i, true);
                display().commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError("no entry " + entry + " in " + entries(list));
    }

    static String entries(List list) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            // Each entry is followed by '|': no entries give "", and one gives "X|".
            b.append(list.getString(i)).append('|');
        }
        return b.toString();
    }

    /** The text of a form: its string items and its text fields. */
    static String text(Form form) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof StringItem) {
                // Items are joined with no separator.
                b.append(((StringItem) form.get(i)).getText());
            }
        }
        return b.toString();
    }

    /** Waits until the paused emulation has stopped at the end of a frame and returns that frame. */
    static long pausedFrames() throws Exception {
        long frame;
        do {
            // Two equal counts 50 ms apart mean that no frame ran in between.
            frame = MainCanvas.frameCount;
            Thread.sleep(50);
        } while (frame != MainCanvas.frameCount);
        return frame;
    }

    /** What the game canvas paints, as RGB pixels. */
    static int[] paintCanvas() {
        MainCanvas canvas = NesEmulator.canvas;
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        Graphics g = image.getGraphics();
        // Painted into an image the size of the canvas rather than on the display.
        canvas.paint(g);
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    /** Waits until the phone shows the screen with this title and returns it. */
    static Displayable showing(String title) throws Exception {
        waitFor(title, () -> current() != null && title.equals(current().getTitle()));
        return current();
    }

    /** The strings the game canvas draws when it paints. */
    static java.util.List<String> paintedText() {
        final java.util.List<String> text = new ArrayList<String>();
        // Only drawn strings are kept and other drawing is dropped; the default font lets text
        // measuring work.
        NesEmulator.canvas.paint(new Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                text.add(s);
            }

            public void drawRGB(int[] rgb, int offset, int scanlength, int x, int y, int width, int height, boolean alpha) {
            }

            public void setColor(int rgb) {
            }

            public void fillRect(int x, int y, int width, int height) {
            }

            public Font getFont() {
                return Font.getDefaultFont();
            }
        });
        return text;
    }

    /** A private static field of the emulator: its registers are not open to the phone's user. */
    static int nes(String name) throws Exception {
        // A static field, so the null receiver reads the class's value.
        Field f = NesEmulator.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(null);
    }

    /** A read by the 6502 from its address space. */
    static int cpuRead(int address) throws Exception {
        // readMemory is private and static, so it is invoked with no receiver.
        Method m = NesEmulator.class.getDeclaredMethod("readMemory", int.class);
        m.setAccessible(true);
        return (Integer) m.invoke(null, address);
    }

    /** A write by the 6502 to its address space. */
    static void cpuWrite(int address, int value) throws Exception {
        Method m = NesEmulator.class.getDeclaredMethod("writeMemory", int.class, int.class);
        m.setAccessible(true);
        m.invoke(null, address, value);
    }

    static void waitFor(String what, Check check) throws Exception {
        // The check gets ten seconds, tested every 20 ms; a failure names the screen showing at
        // the time.
        long end = System.currentTimeMillis() + 10000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; showing " + current()
                        + (current() == null ? "" : " " + current().getTitle()));
            }
            Thread.sleep(20);
        }
    }
}
