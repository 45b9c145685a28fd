/*
 * Stand-in for the signage service (api.signage-service.example, the tenant hosts and
 * signage.example), which can't be had here. JDK only. It keeps players (code, device id, tenant
 * URL, playlist) read from service-data.txt and serves the files of media/ beside it. The app
 * reaches it through the JVM's proxy setting (http.proxyHost / http.proxyPort): requests arrive
 * with absolute URIs and are routed by path.
 *
 * Run alone: java stubs/SignageService.java [port] [data folder]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SignageService {

    static class Item {
        String id, type, file, extension, duration, name;
    }

    static class Player {
        String code, deviceId = "", tenantUrl = "";
        final List<Item> playlist = new ArrayList<>();
    }

    private final Map<String, Player> players = new LinkedHashMap<>();
    private final File media;
    private final String loadedAt =
            LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    private final HttpServer server;

    private SignageService(int port, File dataDir) throws IOException {
        media = new File(dataDir, "media");
        for (String line : Files.readAllLines(new File(dataDir, "service-data.txt").toPath())) {
            String[] f = line.split("\t");
            if (f[0].equals("player")) {
                Player p = new Player();
                p.code = f[1];
                p.deviceId = f[2].equals("-") ? "" : f[2];
                p.tenantUrl = f[3].equals("-") ? "" : f[3];
                players.put(p.code, p);
            } else if (f[0].equals("item")) {
                Item item = new Item();
                item.id = f[2];
                item.type = f[3];
                item.file = f[4];
                item.extension = f[5];
                item.duration = f[6];
                item.name = f[7];
                players.get(f[1]).playlist.add(item);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/device/", this::device);
        server.createContext("/api/device/playlist/", this::playlist);
        server.createContext("/media/", this::media);
        server.start();
    }

    /** Starts the service on the port (0: any free one) with the data of the given folder. */
    public static SignageService start(int port, File dataDir) throws IOException {
        return new SignageService(port, dataDir);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void device(HttpExchange ex) throws IOException {
        String rest = ex.getRequestURI().getPath().substring("/device/".length());
        if (rest.equals("assign") && ex.getRequestMethod().equals("POST")) {
            String deviceId = formValue(ex.getRequestBody(), "device_id");
            Player player = byDevice(deviceId);
            if (player == null) {
                player = players.values().stream().filter(p -> p.deviceId.isEmpty()).findFirst()
                        .orElseGet(this::newPlayer);
                player.deviceId = deviceId;
            }
            send(ex, 200, "{\"code\":" + quote(player.code) + "}");
        } else if (rest.startsWith("check_assignment/")) {
            Player player = byDevice(rest.substring("check_assignment/".length()));
            if (player == null) {
                send(ex, 401, "{\"error\":\"unassigned\"}");
            } else {
                send(ex, 200, playerJson(player));
            }
        } else {
            Player player = players.get(rest);
            if (player == null) {
                send(ex, 404, "{\"error\":\"unknown player\"}");
            } else {
                send(ex, 200, playerJson(player));
            }
        }
    }

    private synchronized void playlist(HttpExchange ex) throws IOException {
        Player player = byDevice(ex.getRequestURI().getPath().substring("/api/device/playlist/".length()));
        if (player == null) {
            send(ex, 404, "{\"error\":\"unknown device\"}");
            return;
        }
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/media/";
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < player.playlist.size(); i++) {
            Item item = player.playlist.get(i);
            File file = new File(media, item.file);
            json.append(i == 0 ? "{" : ",{")
                    .append("\"id\":").append(quote(item.id))
                    .append(",\"location\":").append(quote(base + item.file))
                    .append(",\"type\":").append(quote(item.type))
                    .append(",\"name\":").append(quote(item.name))
                    .append(",\"created_at\":").append(quote(loadedAt))
                    .append(",\"updated_at\":").append(quote(loadedAt))
                    .append(",\"start_time\":\"\",\"end_time\":\"\"")
                    .append(",\"length\":").append(quote(String.valueOf(file.length())))
                    .append(",\"position\":").append(quote(String.valueOf(i + 1)))
                    .append(",\"extension\":").append(quote(item.extension))
                    .append(",\"duration_seconds\":").append(quote(item.duration))
                    .append("}");
        }
        send(ex, 200, json.append("]").toString());
    }

    private void media(HttpExchange ex) throws IOException {
        File file = new File(media, new File(ex.getRequestURI().getPath()).getName());
        if (!file.isFile()) {
            send(ex, 404, "not found");
            return;
        }
        ex.sendResponseHeaders(200, file.length());
        try (OutputStream out = ex.getResponseBody(); InputStream in = Files.newInputStream(file.toPath())) {
            byte[] chunk = new byte[64 * 1024];
            for (int n; (n = in.read(chunk)) > 0; ) {
                out.write(chunk, 0, n);
                out.flush();
                Thread.sleep(20); // paced like a link of about 3 MB/s
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private static String playerJson(Player player) {
        return "{\"code\":" + quote(player.code) + ",\"device_id\":" + quote(player.deviceId)
                + ",\"tenant_url\":" + quote(player.tenantUrl) + "}";
    }

    private Player byDevice(String deviceId) {
        if (deviceId.isEmpty())
            return null;
        return players.values().stream().filter(p -> p.deviceId.equals(deviceId)).findFirst().orElse(null);
    }

    private Player newPlayer() {
        Player player = new Player();
        int code = 1000;
        while (players.containsKey(String.valueOf(code)))
            code++;
        player.code = String.valueOf(code);
        players.put(player.code, player);
        return player;
    }

    private static String formValue(InputStream body, String key) throws IOException {
        String form = new String(body.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && URLDecoder.decode(kv[0], StandardCharsets.UTF_8).equals(key))
                return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
        }
        return "";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        SignageService service = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                new File(args.length > 1 ? args[1] : "stubs"));
        System.out.println("Signage service stand-in on port " + service.port()
                + "; point http.proxyHost/http.proxyPort at it");
    }
}
