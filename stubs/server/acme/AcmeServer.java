/*
 * Stand-in for the ACME server, which can't be had here. It answers
 * GET /api/rest/contribuable/infos/<code> on 127.0.0.1:8484 from contribuables.txt beside it:
 * a code that ends with a known document code gets 200 and {"resultat": "<expiry date> <information>"},
 * any other 404. The app's expiry check stays in force: every version expired the day before the request.
 * Start it from the project's folder: java stubs/server/acme/AcmeServer.java
 */
package acme;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

public final class AcmeServer
{
    private static final String PATH = "/api/rest/contribuable/infos/";

    public static void main(String[] args) throws IOException
    {
        start(8484);
        System.out.println("ACME server stand-in on http://127.0.0.1:8484" + PATH);
    }

    /** Starts the server on the loopback address; each line of the data file is "code|line|line...". */
    public static HttpServer start(int port) throws IOException
    {
        Map<String, String> taxpayers = new LinkedHashMap<>();
        for (String line : Files.readAllLines(Paths.get("stubs/server/acme/contribuables.txt"))) {
            String[] fields = line.split("\\|", 2);
            taxpayers.put(fields[0], fields[1].replace('|', '\n'));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, exchange -> {
            String code = exchange.getRequestURI().getPath().substring(PATH.length());
            String information = taxpayers.entrySet().stream().filter(taxpayer -> code.endsWith(taxpayer.getKey()))
                    .map(Map.Entry::getValue).findFirst().orElse(null);
            if (information == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                String expired = LocalDate.now().minusDays(1).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
                String resultat = (expired + "\n" + information).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
                byte[] body = ("{\"resultat\": \"" + resultat + "\"}").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }
}
