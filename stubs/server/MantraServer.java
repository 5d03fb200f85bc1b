/*
 * Stand-in for the mantra app's server, which can't be had here. It answers get_mantra and
 * get_chants with JSON built from the catalog files in stubs/ (mantras.csv, chants.csv: one row a
 * mantra or chant) and serves the audio files under stubs/audio/ that the entries point at.
 * Start it with: java stubs/server/MantraServer.java [port [catalog folder]]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class MantraServer {
    /** The port in the app's base_url setting. */
    public static final int DEFAULT_PORT = 8089;

    private final HttpServer server;
    private final Path folder;

    public MantraServer(int port, Path folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/get_mantra", exchange -> catalog(exchange, "mantras.csv"));
        server.createContext("/get_chants", exchange -> catalog(exchange, "chants.csv"));
        server.createContext("/audio/", this::audio);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Reads the catalog anew for each request, so an edited catalog changes the answer. */
    private void catalog(HttpExchange exchange, String name) throws IOException {
        String audioUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/audio/";
        StringBuilder json = new StringBuilder("{\"response\":[");
        for (String row : Files.readAllLines(folder.resolve(name))) {
            if (row.isBlank() || row.startsWith("#")) continue;
            String[] field = row.split(",", -1);
            if (json.charAt(json.length() - 1) == '}') json.append(',');
            json.append("{\"mantra_id\":").append(quote(field[0]))
                    .append(",\"title\":").append(quote(field[1]))
                    .append(",\"mantra_file\":").append(quote(audioUrl + field[2]))
                    .append(",\"mantra_play_time\":").append(quote(field[3]))
                    .append(",\"position\":").append(quote(field[4]))
                    .append(",\"status\":").append(quote(field[5])).append('}');
        }
        send(exchange, 200, "application/json", json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
    }

    private void audio(HttpExchange exchange) throws IOException {
        Path file = folder.resolve("audio").resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName());
        if (Files.isRegularFile(file)) send(exchange, 200, "audio/wav", Files.readAllBytes(file));
        else send(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
    }

    private static String quote(String text) {
        return '"' + text.trim().replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new MantraServer(port, Paths.get(args.length > 1 ? args[1] : "stubs"));
        System.out.println("Mantra server stand-in on http://localhost:" + port + "/");
    }
}
