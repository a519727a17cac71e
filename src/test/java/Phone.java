import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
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

    interface Check {
        boolean holds() throws Exception;
    }

    /** Starts the MIDlet in a new host with an empty record store and waits for the intro. */
    static void start() throws Exception {
        if (MIDletBridge.getCurrentMIDlet() instanceof vNES) {
            // a test before this one left vNES running: it ends into its own host's record store
            MIDletBridge.getCurrentMIDlet().notifyDestroyed();
        }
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
        key('5');
        waitFor("main menu", () -> current() == NesEmulator.canvas.mainMenu);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        DisplayAccess d = display();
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
        Thread.sleep(100);
    }

    /** Invokes the command of the current screen that carries this label. */
    static void command(String label) throws Exception {
        Displayable d = current();
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector<?> commands = (Vector<?>) m.invoke(d);
        for (Object c : commands) {
            if (((Command) c).getLabel().equals(label)) {
                display().commandAction((Command) c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d.getTitle());
    }

    /** Picks an entry of the current list, as the select key does. */
    static void select(String entry) throws Exception {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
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
            b.append(list.getString(i)).append('|');
        }
        return b.toString();
    }

    /** The text of a form: its string items and its text fields. */
    static String text(Form form) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof StringItem) {
                b.append(((StringItem) form.get(i)).getText());
            }
        }
        return b.toString();
    }

    /** Waits until the paused emulation has stopped at the end of a frame and returns that frame. */
    static long pausedFrames() throws Exception {
        long frame;
        do {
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

    static void waitFor(String what, Check check) throws Exception {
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
