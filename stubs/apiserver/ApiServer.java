// Stand-in for the app's API server (Constant.API_ENDPOINT), which can't be had here: a small
// working replacement on this machine that keeps accounts, codes and playlists in memory and
// answers every action the app posts. Its "mail" (verification and reset codes) is printed on the
// console and kept as each user's last mail.
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dev.velsalio.lumawiptv.utils.Security;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Run alone: java apiserver.ApiServer PORT (0 takes any free port); the app posts to
 * http://127.0.0.1:PORT/api.php.
 */
public class ApiServer {

    static class User {
        String password, displayName, fromFb, verifyCode, resetCode, mail;
        boolean verified, resetVerified;
        int lastSyncId;
        final Map<Integer, JsonObject> playlists = new LinkedHashMap<>();
        final Map<Integer, JsonObject> channels = new LinkedHashMap<>();
    }

    private final Map<String, User> users = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    private ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    public static void main(String[] args) throws IOException {
        ApiServer api = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("API server at " + api.endpoint());
    }

    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api.php";
    }

    public void stop() {
        server.stop(0);
    }

    /** The last mail sent to that user, or null. */
    public synchronized String lastMail(String username) {
        User user = users.get(username);
        return user == null ? null : user.mail;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        if (!Security.hashApiKey().equals(exchange.getRequestHeaders().getFirst("Bearer"))) {
            status = 401;
            body = "Unauthorized";
        } else {
            Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (this) {
                body = answer(form);
            }
            if (body == null) {
                status = 400;
                body = "Unknown action";
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    /** The answer to one posted form, or null for an unknown action. */
    private String answer(Map<String, String> form) {
        String action = String.valueOf(form.get("action"));
        String username = form.get("username");
        User user = users.get(username);
        switch (action) {
            case "register":
                if (user != null) return user.verified ? "3" : "2";
                user = new User();
                user.password = form.get("password");
                user.displayName = form.get("display_name");
                user.fromFb = form.get("from_fb");
                users.put(username, user);
                return "1";
            case "send_verification_code":
                if (user == null) return "0";
                user.verifyCode = mail(username, user, "verification");
                return "1";
            case "verify_email":
                if (user == null || user.verifyCode == null || !user.verifyCode.equals(form.get("verification_code"))) return "0";
                user.verified = true;
                return "1";
            case "login":
                if (user == null || !user.password.equals(form.get("password"))) return "0";
                if (!user.verified) return "2";
                JsonObject account = new JsonObject();
                account.addProperty("username", username);
                account.addProperty("displayName", user.displayName);
                account.addProperty("fromFb", user.fromFb);
                return account.toString();
            case "ue":
                return user == null ? "0" : "1";
            case "reset_password":
                if (user == null) return "0";
                user.resetVerified = false;
                user.resetCode = mail(username, user, "password reset");
                return "1";
            case "verify_reset_password_code":
                if (user == null || user.resetCode == null || !user.resetCode.equals(form.get("rpcode"))) return "0";
                user.resetVerified = true;
                return "1";
            case "save_info":
                if (user == null || !user.resetVerified) return "0";
                user.password = form.get("password");
                user.resetVerified = false;
                user.resetCode = null;
                return "1";
            case "save_playlist": {
                if (user == null) return "0";
                JsonObject playlist = JsonParser.parseString(form.get("data")).getAsJsonObject();
                int syncId = playlist.has("syncId") ? playlist.get("syncId").getAsInt() : 0;
                if (syncId == 0) syncId = ++user.lastSyncId;
                playlist.addProperty("syncId", syncId);
                user.playlists.put(syncId, playlist);
                return String.valueOf(syncId);
            }
            case "delete_playlist": {
                JsonObject playlist = user == null ? null : user.playlists.remove(Integer.parseInt(form.get("id")));
                if (playlist == null) return "0";
                user.channels.values().removeIf(c -> c.get("playlistId").getAsInt() == playlist.get("id").getAsInt());
                return "1";
            }
            case "update_channel": {
                if (user == null) return "0";
                JsonObject channel = JsonParser.parseString(form.get("data")).getAsJsonObject();
                user.channels.put(channel.get("id").getAsInt(), channel);
                return "1";
            }
            case "get_user_data":
                // The app reads an empty answer as "no playlists"
                if (user == null || user.playlists.isEmpty()) return "";
                JsonArray rows = new JsonArray();
                for (JsonObject playlist : user.playlists.values()) {
                    JsonObject row = new JsonObject();
                    row.addProperty("title", text(playlist, "title"));
                    row.addProperty("playlistUrl", text(playlist, "playlistUrl"));
                    row.addProperty("password", text(playlist, "password"));
                    row.addProperty("syncId", playlist.get("syncId").getAsInt());
                    row.addProperty("justUpdated", playlist.has("justUpdated") && playlist.get("justUpdated").getAsBoolean());
                    row.addProperty("timestamp", text(playlist, "timestamp"));
                    JsonArray channels = new JsonArray();
                    for (JsonObject channel : user.channels.values()) {
                        if (channel.get("playlistId").getAsInt() == playlist.get("id").getAsInt()) channels.add(channel);
                    }
                    row.add("channels", channels);
                    rows.add(row);
                }
                return rows.toString();
            default:
                return null;
        }
    }

    private static String text(JsonObject object, String field) {
        return object.has(field) ? object.get(field).getAsString() : "";
    }

    // A six-digit code, the length of the app's code inputs
    private String mail(String username, User user, String kind) {
        String code = String.format("%06d", random.nextInt(1000000));
        user.mail = "To " + username + ": your " + kind + " code is " + code;
        System.out.println("[api mail] " + user.mail);
        return code;
    }
}
