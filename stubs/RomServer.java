/*
 * Stand-in for emulator-host.example, the ROM and licence server that vNES calls and that cannot
 * be had here. It is no part of vNES. Start it with
 *     java stubs/RomServer.java PORT ROM_FOLDER
 * and point the phone's HTTP at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 * GET /a.php?v=1.2&i=IMEI&d=NAME answers the file NAME of ROM_FOLDER (404 where there is none);
 * GET /act.php?v=1.2&i=IMEI is the licence server, which refuses every IMEI.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class RomServer {

    public static void main(String[] args) throws IOException {
        Path folder = Paths.get(args[1]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/a.php", exchange -> {
            System.out.println("GET " + exchange.getRequestURI());
            Path rom = folder.resolve(parameter(exchange, "d")).normalize();
            if (rom.getParent().equals(folder) && Files.isRegularFile(rom)) {
                answer(exchange, 200, Files.readAllBytes(rom));
            } else {
                answer(exchange, 404, "no such ROM".getBytes("UTF-8"));
            }
        });
        server.createContext("/act.php", exchange -> {
            System.out.println("GET " + exchange.getRequestURI());
            answer(exchange, 200, "REFUSED".getBytes("UTF-8"));
        });
        server.start();
        System.out.println("RomServer on 127.0.0.1:" + args[0] + " serving " + folder);
    }

    private static String parameter(HttpExchange exchange, String name) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : (query == null ? "" : query).split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        return "";
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
