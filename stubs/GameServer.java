// Stand-in for the game's server (studio.example), which can't be had here. A small HTTP server
// (the JDK's com.sun.net.httpserver) that the game reaches as its HTTP proxy
// (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>). It keeps the bug reports and scores it is
// sent, the news posted to /news and the maps in the directory it is given, and answers from them
// in the formats ScoreUploader reads. It never sends licence bits (script op 3).
// Start: java -cp target/classes GameServer <port> <map directory>
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class GameServer {
    // GameScreen.encodeBase64's alphabet
    private static final byte[] ALPHABET = {72, 100, 50, 95, 98, 99, 71, 114, 86, 69, 68, 82, 102, 117, 122, 80, 73, 87, 66, 56, 78, 89, 45, 113, 81, 54, 109, 120, 76, 75, 90, 106, 52, 108, 79, 110, 53, 121, 74, 105, 77, 65, 116, 115, 97, 85, 88, 67, 84, 57, 112, 111, 119, 70, 49, 104, 103, 83, 48, 101, 51, 107, 118, 55};

    static final class StoredMap {
        final int id;
        final String name;
        final byte[] data;

        StoredMap(int id, String name, byte[] data) {
            this.id = id;
            this.name = name;
            this.data = data;
        }
    }

    static final class Bug {
        final int player;
        final String model;
        final String description;
        final byte[] data;

        Bug(int player, String model, String description, byte[] data) {
            this.player = player;
            this.model = model;
            this.description = description;
            this.data = data;
        }
    }

    // name, score, map id, player id
    final List<String[]> scores = new ArrayList<>();
    final List<Bug> bugs = new ArrayList<>();
    final TreeMap<Integer, StoredMap> maps = new TreeMap<>();
    private String news;
    private String newsLink;
    private final Set<String> newsSeen = new HashSet<>();
    private final HttpServer http;

    GameServer(int port, File mapDir) throws IOException {
        File[] files = mapDir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            // <id>-<name>.map, '_' for a space in the name
            String f = files[i].getName();
            if (f.matches("[0-9]+-.+\\.map")) {
                int id = Integer.parseInt(f.substring(0, f.indexOf('-')));
                maps.put(id, new StoredMap(id, f.substring(f.indexOf('-') + 1, f.length() - 4).replace('_', ' '), Files.readAllBytes(files[i].toPath())));
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    int port() {
        return http.getAddress().getPort();
    }

    void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        GameServer server = new GameServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("GameServer on 127.0.0.1:" + server.port() + ", maps " + server.maps.keySet());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        String path = ex.getRequestURI().getPath();
        byte[] answer;
        try {
            if (path.equals("/mantis/submit.php")) {
                answer = bugReport(new String(body, "ISO-8859-1"));
            } else if (path.equals("/service.php")) {
                URI uri = ex.getRequestURI();
                String url = uri.isAbsolute() ? uri.toString() : "http://" + ex.getRequestHeaders().getFirst("Host") + uri;
                answer = service(url, query(uri.getRawQuery()));
            } else if (path.equals("/news") && ex.getRequestMethod().equals("POST")) {
                String[] lines = new String(body, "UTF-8").trim().split("\n", 2);
                news = lines[0];
                newsLink = lines.length > 1 ? lines[1].trim() : null;
                newsSeen.clear();
                answer = new byte[0];
            } else if (path.equals("/scores")) {
                StringBuilder table = new StringBuilder();
                for (String[] s : scores) {
                    table.append(s[1]).append('\t').append(s[0]).append("\tmap ").append(s[2]).append('\n');
                }
                answer = table.toString().getBytes("UTF-8");
            } else {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
        ex.getResponseBody().write(answer);
        ex.close();
    }

    // Body "d=" + the packet of GameScreen.sendLoginPacket/sendSyncPacket, encoded; answer: 1 and
    // the bug number, or 2 when the packet does not check.
    private byte[] bugReport(String form) {
        byte[] p = decode(form.substring(form.indexOf('=') + 1));
        int x = 0;
        for (int i = 0; p != null && i < p.length; i++) {
            x ^= p[i];
        }
        if (p == null || p.length < 24 || x != 0 || p[0] != 2 || int32(p, p.length - 5) != p.length - 5) {
            return new byte[] {2, 0, 0};
        }
        int pos = 13 + (p[12] & 0xFF);
        int len = (p[pos] & 0xFF) << 8 | p[pos + 1] & 0xFF;
        pos += 2 + len;
        Bug bug = new Bug(int32(p, 3), text(p, 13, p[12] & 0xFF), text(p, pos - len, len), Arrays.copyOfRange(p, pos + 4, pos + 4 + int32(p, pos)));
        bugs.add(bug);
        int n = bugs.size();
        System.out.println("bug " + n + " from player " + bug.player + " (" + bug.model + "): " + bug.description + " [" + bug.data.length + " bytes of game data]");
        return new byte[] {1, (byte) (n >> 8), (byte) n};
    }

    // A service request of ScoreUploader.submitScore: t type, p player id, did map id, score the
    // encoded score packet. The answer is a script for GameScreen.runScript of one command (each of
    // these shows a screen), XORed with the key the game derives from the URL and the player id.
    private byte[] service(String url, Map<String, String> q) throws IOException {
        int type = Integer.parseInt(q.get("t"));
        String player = q.get("p");
        ByteArrayOutputStream op = new ByteArrayOutputStream();
        int code = 5;
        if (type == 1 && news != null && newsSeen.add(player)) {
            // news a player has not seen yet take the place of the first map list he asks for
            if (newsLink == null) {
                message(op, news);
            } else {
                code = 1;
                op.write(news.length());
                op.write(bytes(news));
                str(op, newsLink);
            }
        } else if (type == 1) {
            code = 20;
            // the game takes up to 50
            List<StoredMap> list = new ArrayList<>(maps.values()).subList(0, Math.min(maps.size(), 50));
            str(op, "Maps on the server: " + maps.size());
            op.write(list.size());
            for (StoredMap m : list) {
                op.write(m.id >> 8);
                op.write(m.id);
                op.write(1);
                str(op, m.name);
                str(op, m.data.length + " bytes");
                str(op, "");
            }
        } else if (type == 2 && maps.containsKey(Integer.parseInt(q.get("did")))) {
            StoredMap m = maps.get(Integer.parseInt(q.get("did")));
            code = 21;
            op.write(m.id >> 8);
            op.write(m.id);
            str(op, m.name);
            op.write(int32(m.data.length));
            op.write(m.data);
        } else if (type == 4 && score(player, q.get("score"))) {
            code = 6;
            str(op, url.substring(0, url.indexOf('/', 7)) + "/scores");
        } else {
            message(op, type == 2 ? "No such map on the server." : type == 4 ? "The score did not check." : "Not available.");
        }
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        plain.write(1);
        plain.write(int32(op.size() + 1));
        plain.write(code);
        op.writeTo(plain);
        byte[] p = plain.toByteArray();
        int id = Integer.parseInt(player);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(int32(p.length));
        for (int i = 0; i < p.length; i++) {
            out.write(p[i] ^ url.charAt(i % 14 + 7) ^ id >> 8 * (i % 14 % 4) & 0xFF);
        }
        return out.toByteArray();
    }

    // The packet of GameScreen's name entry (screen 46): 0, map id, score (4 bytes), name length,
    // name, misses, XOR check.
    private boolean score(String player, String encoded) {
        byte[] p = encoded == null ? null : decode(encoded);
        int x = 0;
        for (int i = 0; p != null && i < p.length; i++) {
            x ^= p[i];
        }
        if (p == null || p.length < 9 || x != 0 || p.length != 9 + p[6]) {
            return false;
        }
        String name = text(p, 7, p[6]);
        scores.add(new String[] {name, "" + int32(p, 2), "" + (p[1] & 0xFF), player});
        System.out.println("score " + int32(p, 2) + " of " + name + " (player " + player + ", map " + (p[1] & 0xFF) + ")");
        return true;
    }

    // The text of script op 5 (message box, screen 49).
    private static void message(ByteArrayOutputStream op, String text) throws IOException {
        op.write(0);
        op.write(text.length() >> 8);
        op.write(text.length());
        op.write(bytes(text));
    }

    private static void str(ByteArrayOutputStream out, String s) throws IOException {
        out.write(s.length());
        out.write(bytes(s));
    }

    // The game's one-byte characters: Cyrillic letters 848 below their code, the rest as they are.
    private static byte[] bytes(String s) {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) (s.charAt(i) > 127 ? s.charAt(i) - 848 : s.charAt(i));
        }
        return b;
    }

    private static String text(byte[] p, int from, int length) {
        StringBuilder s = new StringBuilder();
        for (int i = from; i < from + length; i++) {
            s.append((char) ((p[i] & 0xFF) > 127 ? (p[i] & 0xFF) + 848 : p[i] & 0xFF));
        }
        return s.toString();
    }

    // Reverses GameScreen.encodeBase64: four symbols to three bytes, a last group of n+1 symbols to n.
    static byte[] decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int g = 0; g < s.length(); g += 4) {
            int n = Math.min(4, s.length() - g);
            int bits = 0;
            for (int j = 0; j < n; j++) {
                int v = 0;
                while (v < 64 && ALPHABET[v] != s.charAt(g + j)) {
                    v++;
                }
                if (v == 64 || n == 1) {
                    return null;
                }
                bits |= v << 18 - j * 6;
            }
            for (int j = 0; j < n - 1; j++) {
                out.write(bits >> 16 - j * 8);
            }
        }
        return out.toByteArray();
    }

    private static int int32(byte[] p, int at) {
        return (p[at] & 0xFF) << 24 | (p[at + 1] & 0xFF) << 16 | (p[at + 2] & 0xFF) << 8 | p[at + 3] & 0xFF;
    }

    private static byte[] int32(int v) {
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            q.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
