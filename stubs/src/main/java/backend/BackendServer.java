// Stands in for the app's own backend (readiness, peer-event pushes, LiveKit joins), which can't be had here.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Serves exactly the requests of the plug-in's CallApi, on 127.0.0.1 only. */
public final class BackendServer {
  private final HttpServer http;
  private final String bearer;
  private final String livekitUrl;
  private final long readyTtlMs;
  private final Map<String, Long> readyUntil = new ConcurrentHashMap<>();
  /** Rooms opened by callers, keyed "caller>callee". */
  private final Map<String, String> rooms = new ConcurrentHashMap<>();
  /** Each push as its JSON text, keyed by the extension it is for. */
  private final Map<String, List<String>> pushes = new ConcurrentHashMap<>();
  private final AtomicInteger roomSeq = new AtomicInteger();

  private BackendServer(int port, String bearer, String livekitUrl, int readyTtlSeconds)
      throws IOException {
    this.bearer = bearer;
    this.livekitUrl = livekitUrl;
    this.readyTtlMs = readyTtlSeconds * 1000L;
    http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
    http.createContext("/", this::handle);
    http.start();
  }

  public static BackendServer start(int port, String bearer, String livekitUrl,
      int readyTtlSeconds) throws IOException {
    return new BackendServer(port, bearer, livekitUrl, readyTtlSeconds);
  }

  /** Pushes logged so far for extension {@code to}, each as JSON text, oldest first. */
  private List<String> pushesTo(String to) {
    List<String> list = pushes.getOrDefault(to, List.of());
    synchronized (list) {
      return new ArrayList<>(list);
    }
  }

  private void handle(HttpExchange ex) throws IOException {
    try (ex) {
      String path = ex.getRequestURI().getPath();
      String method = ex.getRequestMethod();
      String body;
      try (InputStream in = ex.getRequestBody()) {
        body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
      if (path.startsWith("/api/")
          && !("Bearer " + bearer).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
        reply(ex, 401, "{\"error\":\"unauthorized\"}");
      } else if (method.equals("POST") && path.equals("/api/v1/calls/ready")) {
        readyUntil.put(field(body, "extension"), System.currentTimeMillis() + readyTtlMs);
        reply(ex, 200, "{\"ok\":true}");
      } else if (method.equals("GET") && path.startsWith("/api/v1/calls/ready/")) {
        Long until = readyUntil.get(path.substring("/api/v1/calls/ready/".length()));
        boolean ready = until != null && until > System.currentTimeMillis();
        reply(ex, 200, "{\"ready\":" + ready + "}");
      } else if (method.equals("POST") && path.equals("/api/v1/calls/peer-event")) {
        String to = field(body, "peer");
        String push = "{\"type\":" + str("sip_call_" + field(body, "event")) + ",\"to\":" + str(to)
            + ",\"from\":" + str(field(body, "extension")) + "}";
        List<String> list = pushes.computeIfAbsent(to, k -> new ArrayList<>());
        synchronized (list) {
          list.add(push);
        }
        System.out.println("push " + push);
        reply(ex, 200, "{\"ok\":true}");
      } else if (method.equals("GET") && path.equals("/api/v1/calls/pushes")) {
        String q = ex.getRequestURI().getQuery();
        String to = q != null && q.startsWith("to=") ? q.substring(3) : "";
        reply(ex, 200, "[" + String.join(",", pushesTo(to)) + "]");
      } else if (method.equals("POST") && path.equals("/api/v1/calls/livekit-token")) {
        reply(ex, 200, join(field(body, "extension"), field(body, "peer"), field(body, "role"),
            field(body, "room")));
      } else {
        reply(ex, 404, "{\"error\":\"not found\"}");
      }
    }
  }

  private String join(String ext, String peer, String role, String room) {
    if (room.isEmpty() && role.equals("callee")) room = rooms.getOrDefault(peer + ">" + ext, "");
    if (room.isEmpty()) room = "room-" + roomSeq.incrementAndGet();
    if (role.equals("caller")) rooms.put(ext + ">" + peer, room);
    String payload = "{\"sub\":" + str(ext) + ",\"name\":" + str(ext) + ",\"video\":{\"room\":"
        + str(room) + ",\"roomJoin\":true}}";
    // The header declares alg none and the last part is no signature, whereas LiveKit access
    // tokens are HMAC-signed JWTs that a LiveKit server verifies with the API secret.
    String token = b64("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + b64(payload) + "."
        + b64("stand-in");
    return "{\"url\":" + str(livekitUrl) + ",\"token\":" + str(token) + ",\"room\":" + str(room)
        + "}";
  }

  private static void reply(HttpExchange ex, int code, String json) throws IOException {
    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    ex.sendResponseHeaders(code, bytes.length);
    ex.getResponseBody().write(bytes);
  }

  /** A flat string field of a JSON object; "" when absent. */
  private static String field(String json, String name) {
    Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
    return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : "";
  }

  private static String str(String s) {
    return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  private static String b64(String s) {
    return Base64.getUrlEncoder().withoutPadding()
        .encodeToString(s.getBytes(StandardCharsets.UTF_8));
  }

  /** Environment variable, else stubs/settings.properties (from the working directory), else def. */
  private static String setting(String name, String def) throws IOException {
    String env = System.getenv(name);
    if (env != null && !env.isEmpty()) return env;
    for (Path p : List.of(Path.of("stubs/settings.properties"), Path.of("settings.properties"))) {
      if (Files.isRegularFile(p)) {
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(p)) {
          props.load(in);
        }
        return props.getProperty(name, def);
      }
    }
    return def;
  }

  public static void main(String[] args) throws IOException {
    int port = Integer.parseInt(args.length > 0 ? args[0] : setting("BACKEND_PORT", "8089"));
    start(port, setting("BACKEND_TOKEN", "test-bearer-token"),
        setting("LIVEKIT_URL", "ws://127.0.0.1:7880"),
        Integer.parseInt(setting("READY_TTL_SECONDS", "120")));
    System.out.println("backend stand-in on http://127.0.0.1:" + port);
  }
}
