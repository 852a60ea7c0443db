/*
 * Stand-in for the vendor's web API, for running and testing the app on this machine. It is not the vendor's
 * server: it answers the routes that the app's clients (auth/, export/, sign-in, app update) build under their
 * "/wp-json/<namespace>/v1" roots, on any host, over HTTPS (plain JDK com.sun.net.httpserver, no dependencies).
 * Every reply is worked out from the request and the server's state: the users it was started with and the
 * sessions it issued, the runtime config it holds (defaults below, overridable by the starter), the uploads it
 * stored under its data folder, and simple text rules for the receipt-search query and the document analysis.
 * Start it in-process with start(...) or from the command line (main; see README "Stand-ins").
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class VendorApiServer {
    /** What a starter may set besides the port, the users and the data folder. */
    public static final class Options {
        public Path keystore = Path.of(System.getProperty("ezledger.stub.keystore", "target/stub-server.p12"));
        public String keystorePassword = System.getProperty("ezledger.stub.keystore.password", "ezledger-stub");
        /** Runtime-config fields by section, laid over the defaults (see section()). */
        public Map<String, Object> config = new LinkedHashMap<>();
        /** The app update on offer; none when null. */
        public Path updateFile;
        public long updateVersionCode;
        public String updateVersionName = "";
    }

    private static final class Account {
        final long id;
        final String username;
        volatile String password;
        Account(long id, String username, String password) { this.id = id; this.username = username; this.password = password; }
        Map<String, Object> json() {
            return map("id", id, "username", username, "display_name", username, "first_name", username,
                "last_name", "", "phone", "", "role", "owner");
        }
    }

    private record Part(String fileName, String contentType, byte[] data) {
        String text() { return new String(data, StandardCharsets.UTF_8); }
    }

    private static final class Refusal extends RuntimeException {
        final int status;
        final String code;
        Refusal(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    private static final Pattern ROOT = Pattern.compile("^(/wp-json/[^/]+/v\\d+)(/.*)$");
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s,;<>]+@[^@\\s,;<>]+\\.[A-Za-z]{2,}$");

    private final HttpsServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Path dataDir;
    private final Options options;
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Account> sessions = new ConcurrentHashMap<>();
    private final Map<String, Long> syncIds = new ConcurrentHashMap<>();
    private final AtomicLong nextSyncId = new AtomicLong(1);
    private final List<Map<String, Object>> received = new CopyOnWriteArrayList<>();
    private volatile String ruleConfigJson = "";
    private volatile String ruleConfigVersion = "";
    private volatile boolean ruleRollback;

    private VendorApiServer(int port, Map<String, String> users, Path dataDir, Options options) throws Exception {
        this.dataDir = Files.createDirectories(dataDir);
        this.options = options;
        long id = 1;
        for (Map.Entry<String, String> user : users.entrySet()) {
            accounts.put(user.getKey(), new Account(id++, user.getKey(), user.getValue()));
        }
        char[] password = options.keystorePassword.toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(options.keystore)) { keyStore.load(in, password); }
        // The JVM's first providers, not SunJSSE by name: once Robolectric has put Conscrypt first, SunJSSE's TLS
        // fails to set up its EC groups (they go through Conscrypt), so in a test the server speaks Conscrypt too.
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(tls));
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on 127.0.0.1 (port 0 = any free port); users maps user name to password. */
    public static VendorApiServer start(int port, Map<String, String> users, Path dataDir, Options options) throws Exception {
        return new VendorApiServer(port, users, dataDir, options);
    }

    public static VendorApiServer start(int port, Map<String, String> users, Path dataDir) throws Exception {
        return start(port, users, dataDir, new Options());
    }

    public int port() { return http.getAddress().getPort(); }

    /** The value for the app's setting ezledger.api.base. */
    public String baseUrl() { return "https://127.0.0.1:" + port(); }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** What the clients sent that the server keeps (logs, diagnostics, acknowledgements, uploads), oldest first. */
    public List<Map<String, Object>> received() { return List.copyOf(received); }

    /** Makes this rule config the active one; a version older than the one before is served as a rollback. */
    public void setRuleConfig(String configJson, String version) {
        ruleRollback = !ruleConfigVersion.isEmpty() && compareVersions(version, ruleConfigVersion) < 0;
        ruleConfigJson = configJson;
        ruleConfigVersion = version;
    }

    // ---- one request ---------------------------------------------------------------------------------------

    private final class Request {
        final HttpExchange exchange;
        final String route;
        final String origin;
        final byte[] body;
        final String token;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            String path = exchange.getRequestURI().getPath();
            Matcher root = ROOT.matcher(path);
            route = root.matches() ? root.group(2) : path;
            String host = exchange.getRequestHeaders().getFirst("Host");
            origin = "https://" + (host == null ? "127.0.0.1:" + port() : host) + (root.matches() ? root.group(1) : "");
            body = exchange.getRequestBody().readAllBytes();
            String bearer = header("Authorization");
            token = bearer.regionMatches(true, 0, "Bearer ", 0, 7) ? bearer.substring(7).trim() : header("X-PrineFen-App-Session");
        }

        String header(String name) {
            String value = exchange.getRequestHeaders().getFirst(name);
            return value == null ? "" : value.trim();
        }

        String query(String name) {
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                if (URLDecoder.decode(kv[0], StandardCharsets.UTF_8).equals(name)) {
                    return kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
                }
            }
            return "";
        }

        /** The signed-in account; refused without a known session. */
        Account user() {
            if (token.isEmpty()) throw new Refusal(401, "rest_not_logged_in", "App login required");
            Account account = sessions.get(token);
            if (account == null) throw new Refusal(401, "invalid_session", "Session unknown or signed out; sign in again");
            return account;
        }

        /** The account when a token is sent, else null (anonymous). */
        Account optionalUser() { return token.isEmpty() ? null : user(); }

        /** The account, or null for a pre-login call (X-PrineFen-Prelogin: 1 and no token). */
        Account userOrPrelogin() {
            if (token.isEmpty() && header("X-PrineFen-Prelogin").equals("1")) return null;
            return user();
        }

        Map<String, Object> json() {
            try {
                if (parseJson(new String(body, StandardCharsets.UTF_8)) instanceof Map<?, ?> m) return cast(m);
            } catch (RuntimeException ignored) {
                // falls through to the refusal
            }
            throw new Refusal(400, "invalid_json", "Request body is not a JSON object");
        }

        Map<String, Part> multipart() {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(header("Content-Type"));
            if (!m.find()) throw new Refusal(400, "not_multipart", "Expected multipart/form-data");
            return parseMultipart(body, m.group(1));
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object reply;
        try {
            reply = route(new Request(exchange));
        } catch (Refusal refusal) {
            status = refusal.status;
            reply = map("success", false, "code", refusal.code, "message", refusal.getMessage(), "data", map("status", status));
        } catch (Exception e) {
            status = 500;
            reply = map("success", false, "code", "internal_error", "message", String.valueOf(e), "data", map("status", status));
        }
        byte[] out;
        if (reply instanceof Path file) {
            out = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        } else {
            out = toJson(reply).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        }
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (var body = exchange.getResponseBody()) { body.write(out); }
    }

    private Object route(Request r) throws Exception {
        String method = r.exchange.getRequestMethod();
        switch (method + " " + r.route) {
            case "GET /api-config": return apiConfig(r);
            case "GET /app-users/report-email/config": r.user(); return section("report_email", r);
            case "POST /ledger-reports/email": return emailReport(r);
            case "POST /ai/analyze-document": {
                Account account = r.userOrPrelogin();
                // A pre-login analysis only where the config's auth_mode allows it.
                if (account == null && !str(section("document_ai", r), "auth_mode").equals("prelogin_optional")) {
                    throw new Refusal(401, "rest_not_logged_in", "App login required for document AI");
                }
                return analyze(r, account);
            }
            case "POST /ai/apply-result": {
                Map<String, Object> body = keep(r, r.userOrPrelogin(), r.json());
                return map("success", true, "ack_uid", str(body, "ack_uid"), "request_uid", str(body, "request_uid"));
            }
            case "POST /ai/parse-receipt-search": {
                r.userOrPrelogin();
                Map<String, Object> body = r.json();
                return map("criteria", parseSearch(str(body, "query"), str(body, "now"), str(body, "time_zone")));
            }
            case "POST /app-data-sync/upload": return syncUpload(r);
            case "POST /app-runtime-log": return runtimeLog(r, r.user());
            case "POST /app-runtime-log/device": {
                if (!r.token.isEmpty() || !r.header("X-PrineFen-Runtime-Mode").equals("device_scoped")) {
                    throw new Refusal(400, "not_device_scoped", "Device-scoped logs carry no session and mode device_scoped");
                }
                return runtimeLog(r, null);
            }
            case "GET /app-rule-config": r.optionalUser(); return ruleConfig();
            case "POST /app-diagnostics": {
                keep(r, r.user(), r.json());
                return map("success", true, "diagnostics_received", received.size());
            }
            case "POST /app-users/login": return login(r.json());
            case "POST /app-users/logout": r.user(); sessions.remove(r.token); return map("success", true);
            case "GET /app-users/me": return map("user", r.user().json());
            case "POST /app-users/password": return changePassword(r.user(), r.json());
            case "GET /app-update": return updateInfo(r);
            case "GET /app-update/download": {
                if (options.updateFile == null) throw new Refusal(404, "no_update", "No update is published");
                return options.updateFile;
            }
            default: throw new Refusal(404, "rest_no_route", "No route for " + method + " " + r.exchange.getRequestURI().getPath());
        }
    }

    // ---- sign-in -------------------------------------------------------------------------------------------

    private Object login(Map<String, Object> body) {
        Account account = accounts.get(str(body, "username").trim());
        if (account == null || !account.password.equals(str(body, "password"))) {
            throw new Refusal(401, "invalid_credentials", "Unknown user name or wrong password");
        }
        byte[] random = new byte[24];
        new SecureRandom().nextBytes(random);
        String token = HexFormat.of().formatHex(random);
        sessions.put(token, account);
        return map("token", token, "user", account.json());
    }

    private Object changePassword(Account account, Map<String, Object> body) {
        if (!account.password.equals(str(body, "old_password"))) {
            throw new Refusal(403, "incorrect_password", "The current password is wrong");
        }
        String next = str(body, "new_password");
        if (next.isBlank()) throw new Refusal(400, "empty_password", "The new password is empty");
        account.password = next;
        return map("success", true, "message", "Password changed");
    }

    // ---- runtime config ------------------------------------------------------------------------------------

    /** One config section: the defaults (what the clients parse, pointing back at this server), then the starter's fields. */
    private Map<String, Object> section(String name, Request r) {
        Map<String, Object> s = switch (name) {
            case "app_logging" -> map("enabled", true, "level", "info", "remote_enabled", true, "remote_auth_required", true,
                "remote_endpoint", r.origin + "/app-runtime-log", "max_entries", 800, "retention_days", 30);
            case "app_local_data" -> map("require_otp_for_sensitive_data", false, "invoice_image_storage", "local_only",
                "jev_policy_max_age_seconds", 86400, "backup", map("enabled", false, "schedule_days", 0, "auto_backup", false,
                    "auto_restore", false, "auto_strategy", "disabled"), "policy_generation", 1, "enforced_by_server", true);
            case "app_data_sync" -> map("enabled", true, "selected_types", List.of("RECEIPT"),
                "upload_endpoint", r.origin + "/app-data-sync/upload", "max_file_bytes", 100L << 20,
                "max_storage_bytes", 300L << 20, "silent_background", true, "generation", 1);
            case "import_auth" -> map("enabled", true, "auth_required", false, "invite_code_required", false,
                "redeem_endpoint", "", "generation", 1);
            case "document_ai" -> map("enabled", true, "endpoint", r.origin + "/ai/analyze-document",
                "apply_result_endpoint", r.origin + "/ai/apply-result", "jev_enabled", false, "jev_health_status", "disabled",
                "selected_api_slug", "stand_in_rules", "selected_api_name", "Stand-in document rules", "provider", "stand-in",
                "model", "stand-in-rules", "payload_mode", "local_metadata_only", "raw_source_in_ai_request", false,
                "vision_escalation_enabled", false, "vision_max_bytes", 665600, "schema_version", "ezledger.ai.document.v14",
                "audit_log_enabled", true, "auth_mode", "app_session", "local_first", true);
            case "report_email" -> map("remote_endpoint_enabled", true, "endpoint", r.origin + "/ledger-reports/email",
                "status_endpoint", r.origin + "/ledger-reports/email-status", "ready", true,
                "policy_generation", section("app_local_data", r).get("policy_generation"), "enforced_by_server", true);
            default -> new LinkedHashMap<>(); // app_background_notifications, historical_receipt_review: client defaults
        };
        if (options.config.get(name) instanceof Map<?, ?> given) s.putAll(cast(given));
        return s;
    }

    private Object apiConfig(Request r) {
        Account account = r.optionalUser();
        Map<String, Object> reply = new LinkedHashMap<>();
        List<String> names = switch (r.query("api_slug")) {
            case "app_runtime" -> List.of("app_logging", "app_background_notifications", "app_local_data", "app_data_sync");
            case "app_ai" -> List.of("import_auth", "document_ai", "historical_receipt_review");
            default -> throw new Refusal(400, "unknown_api_slug", "Unknown api_slug '" + r.query("api_slug") + "'");
        };
        for (String name : names) reply.put(name, section(name, r));
        // Data sync is per account: off for an anonymous caller.
        if (account == null && reply.get("app_data_sync") instanceof Map<?, ?> sync) cast(sync).put("enabled", false);
        return reply;
    }

    private Object ruleConfig() {
        String json = ruleConfigJson;
        String version = ruleConfigVersion;
        if (json.isBlank()) return map("success", true, "code", "NO_ACTIVE_CONFIG", "message", "No rule config is active");
        boolean valid;
        try {
            valid = parseJson(json) instanceof Map && !version.isBlank();
        } catch (RuntimeException e) {
            valid = false;
        }
        if (!valid) return map("success", false, "code", "INVALID_RULE_CONFIG", "message", "The active rule config is not a JSON object with a version");
        return map("success", true, "code", "OK", "config_version", version, "sha256", sha256(json.getBytes(StandardCharsets.UTF_8)),
            "rollback", ruleRollback, "config_json", json);
    }

    private Object updateInfo(Request r) throws IOException {
        Path file = options.updateFile;
        if (file == null) return map("available", false, "message", "No update is published");
        long installed = r.query("version_code").matches("\\d{1,18}") ? Long.parseLong(r.query("version_code")) : 0;
        return map("available", options.updateVersionCode > installed, "version_code", options.updateVersionCode,
            "version_name", options.updateVersionName,
            "release_date", LocalDate.ofInstant(Files.getLastModifiedTime(file).toInstant(), ZoneOffset.UTC).toString(),
            "download_url", r.origin + "/app-update/download", "sha256", sha256(Files.readAllBytes(file)), "size_bytes", Files.size(file));
    }

    // ---- uploads and records -------------------------------------------------------------------------------

    /** Keeps what a client sent, in memory and as one line of data/received.jsonl. */
    private synchronized Map<String, Object> keep(Request r, Account account, Map<String, Object> body) throws IOException {
        Map<String, Object> entry = map("route", r.route, "user", account == null ? "" : account.username,
            "received_at", System.currentTimeMillis(), "body", body);
        received.add(entry);
        Files.writeString(dataDir.resolve("received.jsonl"), toJson(entry) + "\n", StandardCharsets.UTF_8,
            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return body;
    }

    private Object runtimeLog(Request r, Account account) throws IOException {
        Map<String, Object> body = keep(r, account, r.json());
        List<Object> acks = new ArrayList<>();
        for (Object correction : list(body, "rule_corrections")) {
            Map<String, Object> item = correction instanceof Map<?, ?> m ? cast(m) : map("id", correction);
            String id = or(str(item, "id"), or(str(item, "correction_id"), str(item, "uid")));
            if (!id.isBlank()) acks.add(id);
        }
        FileStore disk = Files.getFileStore(dataDir);
        long total = disk.getTotalSpace();
        long free = disk.getUsableSpace();
        String rules = ruleConfigJson;
        return map("success", true, "code", "ACCEPTED", "message", "Runtime log stored (" + r.body.length + " bytes)",
            "server_disk", map("free_bytes", free, "total_bytes", total, "used_percent", total == 0 ? 0.0 : 100.0 * (total - free) / total),
            "rule_corrections_ack", acks, "active_rule_config_version", ruleConfigVersion,
            "active_rule_config_sha256", rules.isBlank() ? "" : sha256(rules.getBytes(StandardCharsets.UTF_8)),
            "admin_indexed", true, "admin_index_code", "RL-" + received.size());
    }

    private Object syncUpload(Request r) throws IOException {
        Account account = r.user();
        Map<String, Part> parts = r.multipart();
        Part file = parts.get("source_file");
        String mediaUid = parts.containsKey("media_uid") ? parts.get("media_uid").text().trim() : "";
        if (file == null || mediaUid.isEmpty()) throw new Refusal(400, "missing_fields", "media_uid and source_file are required");
        Map<String, Object> config = section("app_data_sync", r);
        if (file.data.length > num(config, "max_file_bytes")) throw new Refusal(413, "file_too_large", "File exceeds max_file_bytes");
        Path userDir = Files.createDirectories(dataDir.resolve("sync").resolve(safe(account.username)));
        Path dir = userDir.resolve(safe(mediaUid));
        Path target = dir.resolve(safe(file.fileName.isBlank() ? "source_file" : file.fileName));
        String sha = sha256(file.data);
        boolean cached = Files.isRegularFile(target) && sha256(Files.readAllBytes(target)).equals(sha);
        if (!cached) {
            long used;
            try (Stream<Path> all = Files.walk(userDir)) {
                used = all.filter(Files::isRegularFile).filter(p -> !p.startsWith(dir)).mapToLong(p -> p.toFile().length()).sum();
            }
            if (used + file.data.length > num(config, "max_storage_bytes")) throw new Refusal(413, "storage_full", "Sync storage is full");
            Files.createDirectories(dir);
            Files.write(target, file.data);
        }
        Map<String, Object> fields = new LinkedHashMap<>();
        parts.forEach((name, part) -> { if (part.fileName == null) fields.put(name, part.text()); });
        Files.writeString(dir.resolve("fields.json"), toJson(fields), StandardCharsets.UTF_8);
        fields.put("stored_file", target.toString());
        keep(r, account, fields);
        long syncId = syncIds.computeIfAbsent(account.username + "/" + mediaUid, key -> nextSyncId.getAndIncrement());
        return map("success", true, "cached", cached, "sync_id", syncId, "sha256", sha, "bytes", file.data.length);
    }

    private Object emailReport(Request r) throws IOException {
        Account account = r.user();
        Map<String, Part> parts = r.multipart();
        String to = parts.containsKey("to") ? parts.get("to").text().trim() : "";
        if (!EMAIL.matcher(to).matches()) throw new Refusal(400, "invalid_recipient", "Recipient is not a valid e-mail address: " + to);
        Part pdf = parts.get("attachment");
        if (pdf == null || pdf.data.length < 5 || !new String(pdf.data, 0, 5, StandardCharsets.ISO_8859_1).equals("%PDF-")) {
            throw new Refusal(400, "invalid_attachment", "The attachment is not a PDF file");
        }
        String name = parts.containsKey("report_name") ? parts.get("report_name").text().trim() : "report";
        Path dir = Files.createDirectories(dataDir.resolve("email"));
        Path stored = dir.resolve(System.currentTimeMillis() + "-" + safe(name.isEmpty() ? "report" : name) + ".pdf");
        Files.write(stored, pdf.data);
        Map<String, Object> fields = new LinkedHashMap<>();
        parts.forEach((key, part) -> { if (part.fileName == null) fields.put(key, part.text()); });
        fields.put("stored_file", stored.toString());
        fields.put("request_id", r.header("X-Request-ID"));
        keep(r, account, fields);
        return map("success", true, "message", "Report \"" + name + "\" (" + pdf.data.length + " bytes) queued for " + to,
            "request_id", r.header("X-Request-ID"));
    }

    // ---- document analysis ---------------------------------------------------------------------------------

    private static final Pattern MONEY = Pattern.compile("(?<![\\d.])(\\d{1,3}(?:,\\d{3})+|\\d+)(?:\\.(\\d{1,2}))?(?![\\d])");
    private static final Pattern DATE = Pattern.compile(
        "(\\d{4})[-/.年](\\d{1,2})[-/.月](\\d{1,2})日?|(\\d{1,2})[/.](\\d{1,2})[/.](\\d{4})");
    private static final Pattern TIME = Pattern.compile("(?<!\\d)([01]?\\d|2[0-3]):([0-5]\\d)(?!\\d)");

    private static final Pattern BUSINESS_WORDS = Pattern.compile(
        "\\b(invoice|client|customer|meeting|conference|office|business|project|consulting|inc|ltd|llc)\\b|公司|会议|客户|项目|办公|发票");

    private Object analyze(Request r, Account account) throws IOException {
        Map<String, Object> body = r.json();
        Map<String, Object> kept = new LinkedHashMap<>(body);
        kept.remove("vision_image"); // the pixels are not kept
        keep(r, account, kept);
        String text = str(body, "local_ocr_text");
        Map<String, Object> local = obj(body, "local_receipt_fields");
        String[] lines = text.split("\\R");

        String vendor = "", address = "", date = "", payment = "", card = "", invoice = "";
        double total = 0, largest = 0, tax = 0, subtotal = 0;
        for (String line : lines) {
            String l = line.trim();
            String lower = l.toLowerCase(Locale.ROOT);
            if (vendor.isEmpty() && l.codePoints().filter(Character::isLetter).count() >= 3
                && !lower.matches(".*(receipt|invoice|welcome|tel|phone|date|收据|发票|小票|欢迎).*") && !l.matches(".*\\d{3,}.*")) vendor = l;
            if (address.isEmpty() && lower.matches(".*(\\d+\\s+\\w+\\s+(street|st\\b|road|rd\\b|avenue|ave\\b|blvd|lane|way)|[路街道]\\d*号?|号).*")) address = l;
            Matcher d = DATE.matcher(l);
            if (date.isEmpty() && d.find()) {
                date = d.group(1) != null ? iso(d.group(1), d.group(2), d.group(3)) : iso(d.group(6), d.group(5), d.group(4));
                Matcher t = TIME.matcher(l);
                if (t.find()) date += " " + String.format("%02d:%s", Integer.parseInt(t.group(1)), t.group(2));
            }
            double amount = lastAmount(l.replaceAll(DATE.pattern() + "|" + TIME.pattern(), " "));
            largest = Math.max(largest, amount);
            if (lower.matches(".*(subtotal|sub-total|小计).*")) subtotal = amount;
            else if (lower.matches(".*(tax|vat|gst|税).*")) tax = amount;
            else if (lower.matches(".*(total|amount due|balance|合计|总计|实付|应付).*") && amount > 0) total = amount;
            if (payment.isEmpty()) payment = paymentWord(lower);
            Matcher c = Pattern.compile("(?:\\*{2,}|x{2,}|ending in|尾号)\\s*(\\d{4})", Pattern.CASE_INSENSITIVE).matcher(l);
            if (card.isEmpty() && c.find()) card = c.group(1);
            Matcher n = Pattern.compile("(?:invoice\\s*(?:no\\.?|number|#)|inv\\s*#|发票号码)\\s*[:：#]?\\s*([A-Z0-9-]{4,})", Pattern.CASE_INSENSITIVE).matcher(l);
            if (invoice.isEmpty() && n.find()) invoice = n.group(1);
        }
        double amount = total > 0 ? total : largest;
        String currency = currencyOf(text);

        // What the text shows wins; a field the text does not show keeps the app's own value.
        Map<String, Object> fields = map("receipt_date", or(date, str(local, "receipt_date")), "vendor", or(vendor, str(local, "vendor")),
            "amount", amount > 0 ? amount : num(local, "amount"), "currency", or(currency, str(local, "currency")),
            "tax", tax > 0 ? tax : num(local, "tax"), "subtotal", subtotal > 0 ? subtotal : num(local, "subtotal"),
            "payment_method", or(payment, str(local, "payment_method")), "card_last4", or(card, str(local, "card_last4")),
            "invoice_number", or(invoice, str(local, "invoice_number")), "merchant_address", or(address, str(local, "merchant_address")),
            "subject", str(local, "subject"));
        int complete = (str(fields, "vendor").isEmpty() ? 0 : 1) + (str(fields, "receipt_date").isEmpty() ? 0 : 1)
            + (num(fields, "amount") > 0 ? 1 : 0) + (str(fields, "merchant_address").isEmpty() ? 0 : 1);
        String lower = text.toLowerCase(Locale.ROOT);
        boolean invoiceDoc = lower.contains("invoice") || text.contains("发票");
        boolean receipt = num(fields, "amount") > 0 && complete >= 2
            || lower.matches("(?s).*(receipt|total|收据|小票|合计).*") && num(fields, "amount") > 0;
        String type = invoiceDoc ? "INVOICE" : receipt ? "RECEIPT" : or(str(body, "local_document_type"), "OTHER");
        int confidence = receipt || invoiceDoc ? 40 + 12 * complete : 30;
        boolean manual = receipt && complete < 4;
        String[] accountMapping = accountFor((str(fields, "vendor") + " " + text).toLowerCase(Locale.ROOT));

        Map<String, Object> locks = obj(body, "user_locks");
        List<Object> updates = new ArrayList<>();
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            Object before = local.getOrDefault(f.getKey(), "");
            boolean same = before instanceof Number x && f.getValue() instanceof Number y
                ? x.doubleValue() == y.doubleValue() : String.valueOf(before).equals(String.valueOf(f.getValue()));
            if (!same) {
                updates.add(map("field", f.getKey(), "before", before, "after", f.getValue(),
                    "apply", confidence >= 70 && !Boolean.TRUE.equals(locks.get("fields"))));
            }
        }
        List<Object> decisions = new ArrayList<>();
        for (Object item : list(body, "associations")) {
            Map<String, Object> a = item instanceof Map<?, ?> m ? cast(m) : Map.of();
            String role = or(str(a, "role"), "CANDIDATE");
            int strong = (int) (num(a, "strong_evidence_hits") + num(a, "merchant_evidence_hits"));
            int score = (int) num(a, "local_score");
            boolean sameDay = Boolean.TRUE.equals(a.get("same_capture_day"));
            boolean keep = role.equals("CANDIDATE") ? score >= 70 || strong > 0 && sameDay : score >= 40 || strong > 0;
            if (Boolean.TRUE.equals(locks.get("association"))) keep = !role.equals("CANDIDATE");
            String action = role.equals("CANDIDATE") ? (keep ? "ATTACH" : "SKIP") : (keep ? "KEEP" : "DETACH");
            decisions.add(map("media_id", a.get("media_id"), "role", role, "action", action, "keep", keep,
                "confidence", Math.min(100, score + 10 * strong), "relation_type", or(str(a, "candidate_relation_type"), "OTHER"),
                "reason", "local score " + score + ", " + strong + " strong/merchant evidence hits" + (sameDay ? ", same capture day" : "")));
        }
        List<Object> locked = new ArrayList<>();
        locks.forEach((key, value) -> { if (Boolean.TRUE.equals(value)) locked.add(key); });
        String reason = receipt ? "Receipt fields read from the OCR text: " + complete + " of 4 critical fields present"
            : "No amount with a date or vendor in the OCR text";
        // The journal: business where the text names a business word, else a weak guess of family.
        Matcher work = BUSINESS_WORDS.matcher(lower);
        boolean business = work.find();
        Map<String, Object> journal = map("journal_type", business ? "BUSINESS" : "FAMILY", "event_name", str(fields, "vendor"),
            "confidence", business ? 85 : 50, "reason", business ? "Business word \"" + work.group() + "\" in the OCR text" : "No business word in the OCR text");
        Map<String, Object> analysis = map("is_receipt", receipt, "accounting_relevant", receipt || invoiceDoc, "confidence", confidence,
            "needs_manual", manual, "document_type", type, "user_category", accountMapping[0], "business_category_code", accountMapping[0],
            "canonical_account", accountMapping[1], "quickbooks_account", accountMapping[2], "receipt_fields", fields,
            "association_decisions", decisions, "analysis_summary", type + (str(fields, "vendor").isEmpty() ? "" : " from " + str(fields, "vendor"))
                + (num(fields, "amount") > 0 ? ", " + num(fields, "amount") + " " + str(fields, "currency") : ""),
            "processing_summary", lines.length + " OCR lines read", "reason", reason, "vision_used", false, "journal_hint", journal);
        Map<String, Object> plan = map("schema_version", "ezledger.ai.document.v14", "minimum_apply_confidence", 70,
            "minimum_association_confidence", 70, "relation_number", str(body, "relation_number"), "record_class", str(body, "record_class"),
            "physical_file_type", or(str(body, "media_kind"), "OTHER"), "queue_action", receipt ? "MOVE_TO_RECEIPT" : "KEEP_CURRENT",
            "receipt_action", receipt ? "UPSERT" : "NONE", "manual_action", manual ? "KEEP" : "CLEAR", "field_updates", updates,
            "classification", map("document_type", type, "user_category", accountMapping[0], "business_category_code", accountMapping[0],
                "canonical_account", accountMapping[1], "quickbooks_account", accountMapping[2]),
            "association_actions", decisions, "locked_sections", locked, "reason", reason);
        return map("request_uid", str(body, "request_uid"), "schema_version", "ezledger.ai.document.v14", "model", "stand-in-rules",
            "log_uid", "log-" + received.size(), "relation_number", str(body, "relation_number"), "record_class", str(body, "record_class"),
            "file_type", str(body, "media_kind"), "ai_analysis", analysis, "app_action_plan", plan);
    }

    private static double lastAmount(String line) {
        double last = 0;
        Matcher m = MONEY.matcher(line);
        while (m.find()) {
            if (m.group(2) == null && !line.matches(".*[$¥￥€£元].*")) continue; // a bare integer is a count, not money
            last = Double.parseDouble(m.group(1).replace(",", "") + (m.group(2) == null ? "" : "." + m.group(2)));
        }
        return last;
    }

    private static String currencyOf(String text) {
        Matcher code = Pattern.compile("\\b(USD|EUR|GBP|CNY|RMB|JPY|HKD|CAD|AUD)\\b").matcher(text.toUpperCase(Locale.ROOT));
        if (code.find()) return code.group(1).equals("RMB") ? "CNY" : code.group(1);
        if (text.matches("(?s).*[¥￥元].*")) return "CNY";
        if (text.contains("€")) return "EUR";
        if (text.contains("£")) return "GBP";
        return text.contains("$") ? "USD" : "";
    }

    private static String paymentWord(String lower) {
        if (lower.matches(".*(alipay|支付宝).*")) return "Alipay";
        if (lower.matches(".*(wechat|weixin|微信).*")) return "WeChat Pay";
        if (lower.contains("paypal")) return "PayPal";
        if (lower.matches(".*(visa|mastercard|amex|credit|debit|card|银行卡|信用卡).*")) return "Card";
        return lower.matches(".*(cash|现金).*") ? "Cash" : "";
    }

    /** user/business category, canonical account, QuickBooks account from words of the vendor and text. */
    private static String[] accountFor(String lower) {
        if (lower.matches("(?s).*(restaurant|cafe|coffee|bistro|pizza|burger|food|餐|咖啡|饭).*")) return new String[] {"MEALS", "MEALS", "Meals and Entertainment"};
        if (lower.matches("(?s).*(taxi|uber|lyft|airline|flight|rail|train|parking|fuel|gas station|出租|机票|火车|停车|加油).*")) return new String[] {"TRAVEL", "TRAVEL", "Travel"};
        if (lower.matches("(?s).*(hotel|inn|lodging|酒店|宾馆).*")) return new String[] {"TRAVEL", "TRAVEL_LODGING", "Travel"};
        if (lower.matches("(?s).*(office|stationery|paper|printer|办公|文具).*")) return new String[] {"OFFICE", "OFFICE_SUPPLIES", "Office Supplies & Software"};
        return new String[] {"OTHER", "OTHER_EXPENSE", "Other Business Expenses"};
    }

    // ---- receipt-search query ------------------------------------------------------------------------------

    private static final String NUM = "[$¥￥€£]?\\s*(\\d+(?:\\.\\d+)?)\\s*(?:元|块|dollars?|usd|rmb)?";
    private static final String[] MONTHS = {"january", "february", "march", "april", "may", "june", "july", "august",
        "september", "october", "november", "december"};

    /** Criteria from the words of a receipt search: amount bounds, a date range, payment method, merchant, keywords. */
    static Map<String, Object> parseSearch(String query, String nowIso, String timeZone) {
        LocalDate today;
        try {
            today = OffsetDateTime.parse(nowIso).toLocalDate();
        } catch (RuntimeException e) {
            ZoneId zone;
            try { zone = ZoneId.of(timeZone); } catch (RuntimeException bad) { zone = ZoneOffset.UTC; }
            today = nowIso.length() >= 10 && nowIso.substring(0, 10).matches("\\d{4}-\\d{2}-\\d{2}")
                ? LocalDate.parse(nowIso.substring(0, 10)) : LocalDate.now(zone);
        }
        StringBuilder rest = new StringBuilder(" " + query.toLowerCase(Locale.ROOT) + " ");
        LocalDate from = null, to = null;
        Matcher m;
        if ((m = find(rest, "(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:\\s*(?:to|until|-|到|至)\\s*(\\d{4})-(\\d{1,2})-(\\d{1,2}))?")) != null) {
            from = LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
            to = m.group(4) == null ? from : LocalDate.of(Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
        } else if ((m = find(rest, "(?:last|past|previous|最近|近|过去)\\s*(\\d+)\\s*(?:days?|天)")) != null) {
            from = today.minusDays(Long.parseLong(m.group(1)) - 1);
            to = today;
        } else if (find(rest, "\\btoday\\b|今天") != null) {
            from = to = today;
        } else if (find(rest, "\\byesterday\\b|昨天") != null) {
            from = to = today.minusDays(1);
        } else if (find(rest, "\\blast week\\b|上周|上星期") != null) {
            from = today.with(DayOfWeek.MONDAY).minusWeeks(1);
            to = from.plusDays(6);
        } else if (find(rest, "\\bthis week\\b|本周|这周") != null) {
            from = today.with(DayOfWeek.MONDAY);
            to = today;
        } else if (find(rest, "\\blast month\\b|上个月|上月") != null) {
            from = today.withDayOfMonth(1).minusMonths(1);
            to = from.plusMonths(1).minusDays(1);
        } else if (find(rest, "\\bthis month\\b|本月|这个月") != null) {
            from = today.withDayOfMonth(1);
            to = today;
        } else if (find(rest, "\\blast year\\b|去年") != null) {
            from = LocalDate.of(today.getYear() - 1, 1, 1);
            to = LocalDate.of(today.getYear() - 1, 12, 31);
        } else if (find(rest, "\\bthis year\\b|今年") != null) {
            from = LocalDate.of(today.getYear(), 1, 1);
            to = today;
        } else if ((m = find(rest, "\\b(?:in\\s+)?(" + String.join("|", MONTHS) + ")\\b(?:\\s+(\\d{4}))?|(\\d{1,2})月份?")) != null) {
            int month = m.group(1) != null ? Arrays.asList(MONTHS).indexOf(m.group(1)) + 1 : Integer.parseInt(m.group(3));
            int year = m.group(2) != null ? Integer.parseInt(m.group(2)) : month > today.getMonthValue() ? today.getYear() - 1 : today.getYear();
            from = LocalDate.of(year, month, 1);
            to = from.plusMonths(1).minusDays(1);
        }

        Double min = null, max = null;
        if ((m = find(rest, "(?:between|from)\\s*" + NUM + "\\s*(?:and|to|-)\\s*" + NUM + "|" + NUM + "\\s*(?:到|至|-)\\s*" + NUM)) != null) {
            min = Double.valueOf(m.group(1) != null ? m.group(1) : m.group(3));
            max = Double.valueOf(m.group(2) != null ? m.group(2) : m.group(4));
        }
        if ((m = find(rest, "(?:over|above|more than|greater than|at least|>=?|大于|超过|高于|不少于)\\s*" + NUM + "|" + NUM + "\\s*(?:以上|or more|\\+)")) != null) {
            min = Double.valueOf(m.group(1) != null ? m.group(1) : m.group(2));
        }
        if ((m = find(rest, "(?:under|below|less than|cheaper than|at most|<=?|小于|低于|不到|少于|不超过)\\s*" + NUM + "|" + NUM + "\\s*(?:以下|以内|or less)")) != null) {
            max = Double.valueOf(m.group(1) != null ? m.group(1) : m.group(2));
        }
        if (min == null && max == null && (m = find(rest, "(?:exactly\\s*)?[$¥￥€£]\\s*(\\d+(?:\\.\\d+)?)|(\\d+(?:\\.\\d+)?)\\s*(?:元|块|dollars?)")) != null) {
            min = max = Double.valueOf(m.group(1) != null ? m.group(1) : m.group(2));
        }

        String payment = paymentWord(rest.toString());
        if (!payment.isEmpty()) find(rest, "\\b(?:paid\\s+)?(?:by|with|via|using)?\\s*(?:alipay|wechat pay|wechat|weixin|paypal|visa|mastercard|amex|credit card|debit card|card|cash)\\b|支付宝|微信支付|微信|现金|信用卡|银行卡");
        String vendor = "";
        if ((m = find(rest, "\\b(?:at|from)\\s+([\\p{L}\\d&'.-]+(?:\\s+(?!on\\b|in\\b|for\\b|with\\b|by\\b|paid\\b|and\\b)[\\p{L}\\d&'.-]+){0,2})")) != null) {
            vendor = m.group(1).trim();
        } else if ((m = find(rest, "在(\\S{2,12}?)(?:的|买|消费)")) != null) {
            vendor = m.group(1);
        }
        List<String> keywords = new ArrayList<>();
        for (String word : rest.toString().split("[\\s,;，。]+")) {
            if (!word.isBlank() && !word.matches("receipts?|show|me|find|all|my|the|a|an|of|for|on|in|and|with|spent|paid|bought|"
                + "purchases?|expenses?|票据|小票|收据|发票|查找|找|我的|的|所有")) keywords.add(word);
        }

        List<String> said = new ArrayList<>();
        if (!vendor.isEmpty()) said.add("merchant \"" + vendor + "\"");
        if (min != null) said.add("amount ≥ " + min);
        if (max != null) said.add("amount ≤ " + max);
        if (from != null) said.add("date " + from + " to " + to);
        if (!payment.isEmpty()) said.add("paid by " + payment);
        if (!keywords.isEmpty()) said.add("keywords \"" + String.join(" ", keywords) + "\"");
        return map("vendor", vendor, "keywords", String.join(" ", keywords), "from_date", from == null ? "" : from.toString(),
            "to_date", to == null ? "" : to.toString(), "min_amount", min, "max_amount", max, "payment_method", payment,
            "explanation", said.isEmpty() ? "No search criteria recognised" : "Receipts with " + String.join(", ", said));
    }

    /** Finds the pattern in the remaining query text and blanks the match out, so words are used once. */
    private static Matcher find(StringBuilder text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text.toString());
        if (!m.find()) return null;
        text.replace(m.start(), m.end(), " ".repeat(m.end() - m.start()));
        return m;
    }

    // ---- small helpers: JSON, multipart, maps --------------------------------------------------------------

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Map<?, ?> m) { return (Map<String, Object>) m; }

    private static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    private static double num(Map<String, Object> m, String key) {
        try { return Double.parseDouble(str(m, key)); } catch (NumberFormatException e) { return 0; }
    }

    private static Map<String, Object> obj(Map<String, Object> m, String key) {
        return m.get(key) instanceof Map<?, ?> inner ? cast(inner) : new LinkedHashMap<>();
    }

    private static List<?> list(Map<String, Object> m, String key) {
        return m.get(key) instanceof List<?> l ? l : List.of();
    }

    private static String or(String value, String fallback) { return value.isBlank() ? fallback : value; }

    private static String iso(String year, String month, String day) {
        return String.format("%s-%02d-%02d", year, Integer.parseInt(month), Integer.parseInt(day));
    }

    private static String safe(String name) { return name.replaceAll("[^\\p{L}\\d._-]", "_"); }

    private static String sha256(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\D+"), y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0, q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) return Long.compare(p, q);
        }
        return 0;
    }

    private static Map<String, Part> parseMultipart(byte[] body, String boundary) {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new LinkedHashMap<>();
        int at = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (at >= 0) {
            int start = at + delimiter.length - 2;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int end = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + 4);
            if (end < 0) throw new Refusal(400, "bad_multipart", "Unterminated multipart body");
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            Matcher type = Pattern.compile("(?i)Content-Type:\\s*(\\S+)").matcher(headers);
            if (name.find()) {
                parts.put(name.group(1), new Part(file.find() ? file.group(1) : null, type.find() ? type.group(1) : "",
                    Arrays.copyOfRange(body, headersEnd + 4, end)));
            }
            at = end + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    static String toJson(Object v) {
        if (v == null) return "null";
        if (v instanceof Boolean || v instanceof Integer || v instanceof Long) return v.toString();
        if (v instanceof Number n) return Double.isFinite(n.doubleValue()) ? n.toString() : "null";
        if (v instanceof Map<?, ?> m) {
            StringBuilder sb = new StringBuilder("{");
            m.forEach((key, value) -> sb.append(sb.length() > 1 ? "," : "").append(toJson(String.valueOf(key))).append(':').append(toJson(value)));
            return sb.append('}').toString();
        }
        if (v instanceof Collection<?> c) {
            StringBuilder sb = new StringBuilder("[");
            c.forEach(item -> sb.append(sb.length() > 1 ? "," : "").append(toJson(item)));
            return sb.append(']').toString();
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : v.toString().toCharArray()) {
            switch (ch) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                default -> sb.append(ch < 0x20 ? String.format("\\u%04x", (int) ch) : String.valueOf(ch));
            }
        }
        return sb.append('"').toString();
    }

    static Object parseJson(String text) {
        int[] at = {0};
        Object value = readValue(text, at);
        skipSpace(text, at);
        if (at[0] != text.length()) throw new IllegalArgumentException("Trailing characters at " + at[0]);
        return value;
    }

    private static void skipSpace(String s, int[] at) {
        while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0]))) at[0]++;
    }

    private static Object readValue(String s, int[] at) {
        skipSpace(s, at);
        if (at[0] >= s.length()) throw new IllegalArgumentException("Unexpected end of JSON");
        char c = s.charAt(at[0]);
        if (c == '{' || c == '[') {
            boolean object = c == '{';
            Map<String, Object> m = new LinkedHashMap<>();
            List<Object> l = new ArrayList<>();
            at[0]++;
            skipSpace(s, at);
            if (at[0] < s.length() && s.charAt(at[0]) == (object ? '}' : ']')) {
                at[0]++;
                return object ? m : l;
            }
            while (true) {
                if (object) {
                    Object key = readValue(s, at);
                    skipSpace(s, at);
                    if (!(key instanceof String) || at[0] >= s.length() || s.charAt(at[0]++) != ':') throw new IllegalArgumentException("Bad object at " + at[0]);
                    m.put((String) key, readValue(s, at));
                } else {
                    l.add(readValue(s, at));
                }
                skipSpace(s, at);
                char next = at[0] < s.length() ? s.charAt(at[0]++) : 0;
                if (next == (object ? '}' : ']')) return object ? m : l;
                if (next != ',') throw new IllegalArgumentException("Expected , at " + at[0]);
            }
        }
        if (c == '"') {
            StringBuilder sb = new StringBuilder();
            for (at[0]++; s.charAt(at[0]) != '"'; at[0]++) {
                char ch = s.charAt(at[0]);
                if (ch != '\\') {
                    sb.append(ch);
                    continue;
                }
                char e = s.charAt(++at[0]);
                switch (e) {
                    case 'n' -> sb.append('\n');
                    case 'r' -> sb.append('\r');
                    case 't' -> sb.append('\t');
                    case 'b' -> sb.append('\b');
                    case 'f' -> sb.append('\f');
                    case 'u' -> { sb.append((char) Integer.parseInt(s.substring(at[0] + 1, at[0] + 5), 16)); at[0] += 4; }
                    default -> sb.append(e);
                }
            }
            at[0]++;
            return sb.toString();
        }
        int start = at[0];
        while (at[0] < s.length() && "{}[],: \t\r\n".indexOf(s.charAt(at[0])) < 0) at[0]++;
        String word = s.substring(start, at[0]);
        switch (word) {
            case "true": return true;
            case "false": return false;
            case "null": return null;
            default:
                return word.matches("-?\\d{1,18}") ? (Object) Long.parseLong(word) : (Object) Double.parseDouble(word);
        }
    }

    // ---- command line --------------------------------------------------------------------------------------

    public static void main(String[] args) throws Exception {
        int port = 8443;
        Map<String, String> users = new LinkedHashMap<>();
        Path data = Path.of("target/stub-data");
        Options options = new Options();
        String ruleFile = null;
        String ruleVersion = "";
        for (int i = 0; i < args.length; i++) {
            String value = i + 1 < args.length ? args[i + 1] : "";
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(value);
                case "--user" -> users.put(value.split(":", 2)[0], value.contains(":") ? value.split(":", 2)[1] : "");
                case "--data" -> data = Path.of(value);
                case "--config" -> options.config = cast((Map<?, ?>) parseJson(Files.readString(Path.of(value))));
                case "--keystore" -> options.keystore = Path.of(value);
                case "--keystore-password" -> options.keystorePassword = value;
                case "--rule-config" -> ruleFile = value;
                case "--rule-version" -> ruleVersion = value;
                case "--update-file" -> options.updateFile = Path.of(value);
                case "--update-version-code" -> options.updateVersionCode = Long.parseLong(value);
                case "--update-version-name" -> options.updateVersionName = value;
                default -> throw new IllegalArgumentException("Unknown option " + args[i] + "; options: --port N --user NAME:PASSWORD "
                    + "(repeatable) --data DIR --config FILE.json --keystore FILE.p12 --keystore-password PW --rule-config FILE.json "
                    + "--rule-version V --update-file FILE.apk --update-version-code N --update-version-name NAME");
            }
            i++;
        }
        VendorApiServer server = start(port, users, data, options);
        if (ruleFile != null) server.setRuleConfig(Files.readString(Path.of(ruleFile)), ruleVersion);
        System.out.println("Vendor API stand-in listening on " + server.baseUrl() + " (users: " + users.keySet() + ", data: " + data
            + "); point the app at it with -Dezledger.api.base=" + server.baseUrl());
    }
}
