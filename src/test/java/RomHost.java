/*
 * Starts the ROM stub as a child Java process on a free local port and waits until it accepts
 * connections. It then routes this JVM's HTTP through the stub by setting the proxy properties.
 * requests() reads back the stub's log, and stop() ends the process. start must run first, since
 * the other two use the log and the process it sets.
 */
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

/** Test helper: runs stubs/RomServer.java as its README says and points the phone's HTTP at it. */
final class RomHost {

    static Path roms;
    private static Path log;
    private static Process server;

    static void start() throws Exception {
        roms = Files.createTempDirectory("roms");
        int port;
        // Binding port 0 and closing the socket again yields a port number that the stub then
        // binds.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        log = Files.createTempFile("romserver", ".log");
        // Runs the source file directly with this JDK's own java launcher, and sends stderr and
        // stdout together into the log.
        server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "stubs/RomServer.java", "" + port, roms.toString()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // Polls every 100 ms for up to 30 s; a successful connect shows the server is listening,
        // and on timeout the last connect error is rethrown.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        // Set only once the server answers, so HTTP calls made afterwards reach a listening port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
    }

    /** What the stub printed: a line for each request it was asked. */
    static String requests() throws Exception {
        return new String(Files.readAllBytes(log), "UTF-8");
    }

    static void stop() {
        server.destroy();
    }
}
