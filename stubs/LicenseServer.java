// Stand-in for the app's licence server, which can't be had here: a small HTTP server on
// 127.0.0.1 that answers FppLicenseClient's JSON requests. It refuses every activation and
// verification, answers the update check against the version it was started with, and writes
// each problem report to a file. Run: java stubs/LicenseServer.java PORT [VERSION] [REPORT_DIR]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LicenseServer {
    static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"((?:\\\\.|[^\"\\\\])*)\"|\\{[^}]*}|[^,}\\s]+)");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String version = args.length > 1 ? args[1] : "1.0";
        Path reports = Path.of(args.length > 2 ? args[2] : "reports");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> request = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath();
            String sent = "installation " + request.get("installationId") + ", key \"" + request.getOrDefault("key", "") + "\"";
            if (path.endsWith("/activate")) {
                answer(exchange, "{\"status\":\"refused\",\"successful\":false,\"detail\":" + quote("Activation refused: this server grants no licence (" + sent + ")")
                    + ",\"technicalDetail\":" + quote("stand-in licence server refused activate for " + sent) + "}");
            } else if (path.endsWith("/verify")) {
                answer(exchange, "{\"status\":\"refused\",\"successful\":false,\"detail\":" + quote("Licence not valid: this server grants no licence (" + sent + ")")
                    + ",\"technicalDetail\":" + quote("stand-in licence server refused verify for " + sent) + "}");
            } else if (path.endsWith("/update")) {
                boolean newer = compare(request.getOrDefault("version", "0"), version) < 0;
                answer(exchange, "{\"updateAvailable\":" + newer + ",\"latestVersion\":" + quote(version)
                    + ",\"url\":" + quote("http://127.0.0.1:" + port + "/download/" + version) + "}");
            } else if (path.endsWith("/report")) {
                if (request.getOrDefault("title", "").isBlank()) {
                    answer(exchange, "{\"status\":\"refused\",\"successful\":false,\"detail\":\"a report needs a title\"}");
                } else {
                    String id = UUID.randomUUID().toString().substring(0, 8);
                    Files.createDirectories(reports);
                    StringBuilder text = new StringBuilder();
                    request.forEach((k, v) -> text.append(k).append(": ").append(v).append('\n'));
                    Files.writeString(reports.resolve(id + ".txt"), text);
                    answer(exchange, "{\"status\":\"received\",\"successful\":true,\"detail\":" + quote(id) + "}");
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        System.out.println("licence stand-in listening on http://127.0.0.1:" + port + "/");
    }

    // The client sends flat JSON objects; nested device information is kept as its JSON text.
    static Map<String, String> parse(String json) {
        Map<String, String> values = new HashMap<>();
        Matcher m = FIELD.matcher(json);
        while (m.find()) {
            if (values.containsKey(m.group(1))) continue;
            String raw = m.group(3) != null ? m.group(3) : m.group(2);
            values.put(m.group(1), raw.replace("\\/", "/").replace("\\n", "\n").replace("\\\"", "\"").replace("\\\\", "\\"));
        }
        return values;
    }

    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
