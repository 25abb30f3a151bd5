// Stand-in for the ride backend's native-updates and GPS telemetry endpoints: a small local HTTPS server for runs and tests.
// Usage: java stubs/BackendStub.java <leases.json> [port]

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.*;
import javax.net.ssl.*;

public class BackendStub {
    static final String PASSWORD = "changeit";
    static final Map<String, String> ENDPOINTS = Map.of(
            "/api/native-updates/state", "GET",
            "/api/native-updates/revoke", "POST",
            "/api/native-gps/telemetry", "POST");
    static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
    static final Set<String> revoked = ConcurrentHashMap.newKeySet();
    static Path leasesFile, telemetryFile;

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args.length > 2) { System.err.println("usage: java BackendStub.java <leases.json> [port]"); System.exit(2); }
        leasesFile = Path.of(args[0]).toAbsolutePath();
        telemetryFile = leasesFile.resolveSibling("telemetry.jsonl");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        Path dir = Files.createTempDirectory("backend-stub");
        Path store = dir.resolve("stub.p12");
        dir.toFile().deleteOnExit();
        store.toFile().deleteOnExit();
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-alias", "stub",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", store.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        String keytoolOutput = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + keytoolOutput);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) { ks.load(in, PASSWORD.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", BackendStub::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        OUT.println("port=" + server.getAddress().getPort());
        OUT.println("truststore=" + store.toAbsolutePath());
        OUT.println("truststore_password=" + PASSWORD);
        OUT.println("telemetry=" + telemetryFile);
        OUT.flush();
    }

    static void handle(HttpExchange ex) {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        int status = 500;
        String text = "", type = "text/plain; charset=utf-8";
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String want = ENDPOINTS.get(path);
            if (want == null) status = 404;
            else if (!want.equals(method)) status = 405;
            else {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
                Map<?, ?> leases;
                try {
                    leases = (Map<?, ?>) new Json(Files.readString(leasesFile, StandardCharsets.UTF_8)).parse();
                } catch (Exception e) {
                    leases = null;
                    text = "cannot read leases file: " + e;
                }
                if (leases == null) status = 500;
                else if (path.endsWith("/revoke")) {
                    if (leases.containsKey(token)) { revoked.add(token); status = 204; } else status = 401;
                } else if (revoked.contains(token)) status = 410;
                else {
                    Map<?, ?> lease = (Map<?, ?>) leases.get(token);
                    if (lease == null || !Instant.parse((String) lease.get("expires_at")).isAfter(Instant.now())) status = 401;
                    else if (path.endsWith("/state")) {
                        Map<?, ?> ride = (Map<?, ?>) lease.get("ride");
                        Object state = lease.get("state") != null ? lease.get("state") : ride != null ? ride.get("status") : "idle";
                        Map<String, Object> m = new LinkedHashMap<>();
                        m.put("protocol_version", 1L);
                        m.put("lease_id", lease.get("lease_id"));
                        m.put("app_role", lease.get("app_role"));
                        m.put("state", state);
                        m.put("server_time", Instant.now().toString());
                        m.put("poll_after_ms", lease.get("poll_after_ms") != null ? lease.get("poll_after_ms") : 3000L);
                        m.put("ride", ride);
                        status = 200;
                        text = Json.write(m);
                        type = "application/json; charset=utf-8";
                    } else {
                        Object fix;
                        try { fix = new Json(new String(body, StandardCharsets.UTF_8)).parse(); } catch (RuntimeException e) { fix = null; }
                        if (!(fix instanceof Map)) { status = 400; text = "body must be a JSON object"; }
                        else {
                            String line = Json.write(fix);
                            synchronized (BackendStub.class) {
                                Files.writeString(telemetryFile, line + "\n", StandardCharsets.UTF_8,
                                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                                OUT.println("telemetry " + lease.get("lease_id") + " " + line);
                            }
                            status = 204;
                        }
                    }
                }
            }
        } catch (Exception e) {
            status = 500;
            text = "stub error: " + e;
        } finally {
            try {
                byte[] out = text.getBytes(StandardCharsets.UTF_8);
                if (out.length > 0) ex.getResponseHeaders().set("Content-Type", type);
                ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
                if (out.length > 0) ex.getResponseBody().write(out);
            } catch (IOException ignored) { /* client gone */ }
            ex.close();
            OUT.println(method + " " + path + " " + status);
        }
    }

    static final class Json {
        final String s;
        int i;
        Json(String s) { this.s = s; }

        Object parse() {
            Object v = value();
            ws();
            if (i != s.length()) throw err();
            return v;
        }

        RuntimeException err() { return new IllegalArgumentException("bad JSON at " + i); }
        /**
         * The JSON standard allows only space, tab, CR and LF between tokens, but this parser also
         * skips U+FEFF wherever whitespace may appear.
         */
        void ws() { while (i < s.length() && " \t\r\n\uFEFF".indexOf(s.charAt(i)) >= 0) i++; }

        boolean eat(char c) { ws(); if (i < s.length() && s.charAt(i) == c) { i++; return true; } return false; }
        void expect(char c) { if (!eat(c)) throw err(); }

        Object value() {
            ws();
            if (i >= s.length()) throw err();
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do { ws(); String k = string(); expect(':'); m.put(k, value()); } while (eat(','));
                expect('}');
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do l.add(value()); while (eat(','));
                expect(']');
                return l;
            }
            if (c == '"') return string();
            for (String w : new String[] {"true", "false", "null"})
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
            // Looser than the JSON standard: any run of sign, digit, dot and exponent characters
            // is handed to Java's number parsers, so forms such as +5, 01, 1. and .5 are accepted
            // where the standard rejects them.
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw err();
            if (n.matches("-?\\d+")) try { return Long.parseLong(n); } catch (NumberFormatException e) { /* too big: fall through */ }
            try { return Double.parseDouble(n); } catch (NumberFormatException e) { throw err(); }
        }

        String string() {
            if (i >= s.length() || s.charAt(i++) != '"') throw err();
            StringBuilder b = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw err();
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c < 0x20) throw err();
                if (c != '\\') { b.append(c); continue; }
                if (i >= s.length()) throw err();
                char e = s.charAt(i++);
                switch (e) {
                    case '"', '\\', '/' -> b.append(e);
                    case 'b' -> b.append('\b');
                    case 'f' -> b.append('\f');
                    case 'n' -> b.append('\n');
                    case 'r' -> b.append('\r');
                    case 't' -> b.append('\t');
                    case 'u' -> {
                        if (i + 4 > s.length() || !s.substring(i, i + 4).matches("[0-9a-fA-F]{4}")) throw err();
                        b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                    }
                    default -> throw err();
                }
            }
        }

        static String write(Object v) { StringBuilder b = new StringBuilder(); write(v, b); return b.toString(); }

        static void write(Object v, StringBuilder b) {
            if (v == null || v instanceof Boolean || v instanceof Number) b.append(v);
            else if (v instanceof Map<?, ?> m) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : m.entrySet()) { b.append(sep); write(String.valueOf(e.getKey()), b); b.append(':'); write(e.getValue(), b); sep = ","; }
                b.append('}');
            } else if (v instanceof List<?> l) {
                b.append('[');
                for (int k = 0; k < l.size(); k++) { if (k > 0) b.append(','); write(l.get(k), b); }
                b.append(']');
            } else {
                b.append('"');
                for (char c : v.toString().toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            }
        }
    }
}
