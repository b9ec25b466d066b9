// Stand-in for the app's backend servers (registration service, SMS gateway and media storage), for
// runs and tests; not part of the app. Single-file Java 17 program using only the JDK:
//   java stubs/backend/Backend.java --keystore <p12> --storepass <pw> --sms-log <file> --media-dir <dir>
//        --ejabberdctl "<command that runs ejabberdctl for the XMPP server>" [--xmpp-domain <domain>]
//        [--reg-port 443] [--media-port 9082] [--bind <address>]
// Registration port (HTTPS): a POST with a JSON object body, told apart by its "type":
//   checkUserRegistrationStatus {imei}                         -> {"regStatus": "Registered"|"Unregistered"}
//   getVerificationCodeOrMissedCall {imei, phoneNumber, verificationMethod}
//                                                              -> {"codeSendResult": SMS_SENT|ALREADY_SENT|
//                                                                  ALREADY_IN_USE|INVALID_NUMBER|CANNOT_SEND|...}
//       the SMS gateway stand-in appends "<phoneNumber> <code>" to the SMS log;
//   addNewUser {imei, phoneNumber, password, code, email, country, ...}
//                                                              -> {"codeVerificationResult": "verified",
//                                                                  "addEjabberdUser": "added",
//                                                                  "addFixedUserDetails": "added"}
//                                                                 or {"codeVerificationResult": "Wrong code"};
//       a verified code registers <phoneNumber>@<xmpp domain> with the password on the XMPP server.
// Media port (HTTPS): a multipart/form-data POST stores the uploaded file in the media dir and answers
// its stored name as plain text; GET /storage/media/<name> returns the file (404 when absent).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {

    static final long CODE_LIFETIME_MILLIS = 10 * 60 * 1000L;
    static final SecureRandom RANDOM = new SecureRandom();

    static Path smsLog;
    static Path mediaDir;
    static List<String> ejabberdctl;
    static String xmppDomain = "chat-host.example";

    // Registration state; lives as long as the process (the XMPP server starts empty as well).
    static final Object LOCK = new Object();
    static final Map<String, PendingCode> pendingCodes = new HashMap<>();   // phone number -> code
    static final Set<String> registeredNumbers = new HashSet<>();
    static final Set<String> registeredImeis = new HashSet<>();

    static class PendingCode {
        final String code;
        final long createdAt;

        PendingCode(String code, long createdAt) {
            this.code = code;
            this.createdAt = createdAt;
        }

        boolean expired(long now) {
            return now - createdAt > CODE_LIFETIME_MILLIS;
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (!args[i].startsWith("--")) {
                throw new IllegalArgumentException("unexpected argument " + args[i]);
            }
            options.put(args[i].substring(2), args[i + 1]);
        }
        int regPort = Integer.parseInt(options.getOrDefault("reg-port", "443"));
        int mediaPort = Integer.parseInt(options.getOrDefault("media-port", "9082"));
        String keystore = required(options, "keystore");
        char[] storepass = options.getOrDefault("storepass", "changeit").toCharArray();
        smsLog = Paths.get(required(options, "sms-log"));
        mediaDir = Paths.get(required(options, "media-dir"));
        xmppDomain = options.getOrDefault("xmpp-domain", xmppDomain);
        String ctl = options.getOrDefault("ejabberdctl", System.getenv("EJABBERDCTL"));
        if (ctl == null || ctl.trim().isEmpty()) {
            throw new IllegalArgumentException("--ejabberdctl (or env EJABBERDCTL) is required");
        }
        ejabberdctl = Arrays.asList(ctl.trim().split("\\s+"));
        InetAddress bind = options.containsKey("bind")
                ? InetAddress.getByName(options.get("bind")) : InetAddress.getLoopbackAddress();
        Files.createDirectories(mediaDir);
        if (smsLog.getParent() != null) {
            Files.createDirectories(smsLog.getParent());
        }

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, storepass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, storepass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer reg = HttpsServer.create(new InetSocketAddress(bind, regPort), 50);
        reg.setHttpsConfigurator(new HttpsConfigurator(ssl));
        reg.createContext("/", new Guarded(Backend::handleRegistration));
        reg.setExecutor(Executors.newCachedThreadPool());

        HttpsServer media = HttpsServer.create(new InetSocketAddress(bind, mediaPort), 50);
        media.setHttpsConfigurator(new HttpsConfigurator(ssl));
        media.createContext("/storage/media/", new Guarded(Backend::handleDownload));
        media.createContext("/", new Guarded(Backend::handleUpload));
        media.setExecutor(Executors.newCachedThreadPool());

        reg.start();
        media.start();
        log("listening on " + bind.getHostAddress() + ":" + regPort + " (registration) and :" + mediaPort
                + " (media); XMPP domain " + xmppDomain + "; SMS log " + smsLog + "; media " + mediaDir);
    }

    static String required(Map<String, String> options, String name) {
        String value = options.get(name);
        if (value == null) {
            throw new IllegalArgumentException("--" + name + " is required");
        }
        return value;
    }

    static synchronized void log(String message) {
        System.out.println(java.time.LocalDateTime.now() + " " + message);
        System.out.flush();
    }

    interface Handler {
        void handle(HttpExchange exchange) throws IOException;
    }

    /** Answers 500 instead of dropping the connection when a handler fails. */
    static class Guarded implements HttpHandler {
        final Handler handler;

        Guarded(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                log("error on " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + ": " + e);
                e.printStackTrace(System.out);
                try {
                    send(exchange, 500, "application/json", json("error", String.valueOf(e.getMessage())));
                } catch (IOException ignored) {
                    // the response may already have been started
                }
            } finally {
                exchange.close();
            }
        }
    }

    // ---------------------------------------------------------------- registration

    static void handleRegistration(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        if (!method.equalsIgnoreCase("POST")) {
            log(method + " " + exchange.getRequestURI() + " -> 405");
            send(exchange, 405, "application/json", json("error", "POST expected"));
            return;
        }
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, Object> params = new LinkedHashMap<>();
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.startsWith("{")) {
            Object parsed;
            try {
                parsed = new JsonParser(text).parse();
            } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
                parsed = null;
            }
            if (!(parsed instanceof Map)) {
                send(exchange, 400, "application/json", json("error", "JSON object expected"));
                return;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) parsed;
            params.putAll(map);
        }

        String type = str(params.get("type"));
        Map<String, Object> answer;
        switch (type) {
            case "checkUserRegistrationStatus":
                answer = checkUserRegistrationStatus(params);
                break;
            case "getVerificationCodeOrMissedCall":
                answer = getVerificationCodeOrMissedCall(params);
                break;
            case "addNewUser":
                answer = addNewUser(params);
                break;
            default:
                log("POST " + exchange.getRequestURI() + " (" + contentType + ") unknown type '" + type + "'");
                send(exchange, 400, "application/json", json("error", "unknown type '" + type + "'"));
                return;
        }
        log("POST " + exchange.getRequestURI() + " type=" + type + " imei=" + str(params.get("imei"))
                + " phoneNumber=" + str(params.get("phoneNumber")) + " -> " + toJson(answer));
        send(exchange, 200, "application/json", toJson(answer));
    }

    static Map<String, Object> checkUserRegistrationStatus(Map<String, Object> params) {
        String imei = str(params.get("imei"));
        boolean registered;
        synchronized (LOCK) {
            registered = !imei.isEmpty() && registeredImeis.contains(imei);
        }
        return json("regStatus", registered ? "Registered" : "Unregistered");
    }

    static Map<String, Object> getVerificationCodeOrMissedCall(Map<String, Object> params) throws IOException {
        String number = normalizeNumber(str(params.get("phoneNumber")));
        if (number == null) {
            return json("codeSendResult", "INVALID_NUMBER");
        }
        String verificationMethod = str(params.get("verificationMethod"));
        boolean missedCall = verificationMethod.equalsIgnoreCase("missedCall");
        if (!missedCall && !verificationMethod.isEmpty() && !verificationMethod.equalsIgnoreCase("sms")) {
            return json("codeSendResult", "CANNOT_SEND");
        }
        // A number is in use when it registered here or already has an account on the XMPP server.
        if (xmppAccountExists(number)) {
            return json("codeSendResult", "ALREADY_IN_USE");
        }
        String code;
        String result;
        synchronized (LOCK) {
            if (registeredNumbers.contains(number)) {
                return json("codeSendResult", "ALREADY_IN_USE");
            }
            long now = System.currentTimeMillis();
            PendingCode pending = pendingCodes.get(number);
            if (pending != null && !pending.expired(now)) {
                code = pending.code;
                result = "ALREADY_SENT";
            } else {
                code = String.format("%05d", RANDOM.nextInt(100000));
                pendingCodes.put(number, new PendingCode(code, now));
                result = missedCall ? "MISSED_CALL_SENT" : "SMS_SENT";
            }
        }
        if (missedCall) {
            // The "missed call" comes from a number made of the leading digits and the code; the app
            // cuts the leading digits off the caller's number to get the code.
            String leading = "99900";
            appendSmsLog(number + " " + code + " missed call from +" + leading + code);
            Map<String, Object> answer = json("codeSendResult", result);
            answer.put("code", leading);
            return answer;
        }
        // The SMS gateway stand-in: a resend sends the pending code again.
        appendSmsLog(number + " " + code);
        return json("codeSendResult", result);
    }

    static Map<String, Object> addNewUser(Map<String, Object> params) throws IOException {
        String number = normalizeNumber(str(params.get("phoneNumber")));
        String code = str(params.get("code")).trim();
        String password = str(params.get("password"));
        String imei = str(params.get("imei"));
        synchronized (LOCK) {
            PendingCode pending = number == null ? null : pendingCodes.get(number);
            if (pending == null || pending.expired(System.currentTimeMillis()) || !pending.code.equals(code)) {
                return json("codeVerificationResult", "Wrong code");
            }
            if (registeredNumbers.contains(number)) {
                Map<String, Object> answer = json("codeVerificationResult", "verified");
                answer.put("addEjabberdUser", "exists");
                answer.put("addFixedUserDetails", "exists");
                return answer;
            }
        }
        Map<String, Object> answer = json("codeVerificationResult", "verified");
        String added = password.isEmpty() ? "failed" : registerXmppUser(number, password);
        answer.put("addEjabberdUser", added);
        if (!added.equals("added")) {
            answer.put("addFixedUserDetails", "failed");
            return answer;
        }
        synchronized (LOCK) {
            pendingCodes.remove(number);
            registeredNumbers.add(number);
            if (!imei.isEmpty()) {
                registeredImeis.add(imei);
            }
        }
        answer.put("addFixedUserDetails", "added");
        return answer;
    }

    /** Runs "ejabberdctl register"; answers "added", "exists" or "failed". */
    static String registerXmppUser(String user, String password) {
        String[] result = runEjabberdctl("register", user, xmppDomain, password);
        if (result == null) {
            return "failed";
        }
        if (result[0].equals("0")) {
            return "added";
        }
        return result[1].contains("already registered") ? "exists" : "failed";
    }

    /** "ejabberdctl check_account": exit 0 when the account exists. */
    static boolean xmppAccountExists(String user) {
        String[] result = runEjabberdctl("check_account", user, xmppDomain);
        return result != null && result[0].equals("0");
    }

    /** Runs the ejabberdctl command with the given arguments; {exit code, output}, or null on failure. */
    static String[] runEjabberdctl(String... args) {
        List<String> command = new ArrayList<>(ejabberdctl);
        command.addAll(Arrays.asList(args));
        String what = "ejabberdctl " + args[0] + " " + args[1] + " " + args[2];
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            process.getOutputStream().close();
            String output = new String(readAll(process.getInputStream()), StandardCharsets.UTF_8).trim();
            if (!process.waitFor(60, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                log(what + ": timed out");
                return null;
            }
            int exit = process.exitValue();
            log(what + ": exit " + exit + (output.isEmpty() ? "" : ": " + output));
            return new String[] {String.valueOf(exit), output};
        } catch (IOException e) {
            log(what + ": " + e);
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /** Digits only (a leading '+' is dropped), 7 to 15 of them; null when the number fails that. */
    static String normalizeNumber(String number) {
        String n = number.trim();
        if (n.startsWith("+")) {
            n = n.substring(1);
        }
        if (n.length() < 7 || n.length() > 15) {
            return null;
        }
        for (int i = 0; i < n.length(); i++) {
            if (n.charAt(i) < '0' || n.charAt(i) > '9') {
                return null;
            }
        }
        return n;
    }

    static void appendSmsLog(String line) throws IOException {
        synchronized (Backend.class) {
            Files.write(smsLog, (line + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.WRITE);
        }
    }

    // ---------------------------------------------------------------- media

    static void handleUpload(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (!method.equalsIgnoreCase("POST")) {
            log(method + " " + exchange.getRequestURI() + " -> 404");
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        String boundary = contentType == null ? null : headerParam(contentType, "boundary");
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data") || boundary == null) {
            log(method + " " + exchange.getRequestURI() + " (" + contentType + ") -> 400");
            send(exchange, 400, "text/plain", "multipart/form-data expected");
            return;
        }
        byte[] body = readAll(exchange.getRequestBody());
        List<Part> parts = parseMultipart(body, boundary);
        Part file = null;
        Map<String, String> fields = new LinkedHashMap<>();
        for (Part part : parts) {
            if (part.fileName != null && file == null) {
                file = part;
            } else if (part.fileName == null) {
                fields.put(part.name, new String(part.content, StandardCharsets.UTF_8));
            }
        }
        if (file == null) {
            log("POST " + exchange.getRequestURI() + " without a file part -> 400 (fields " + fields.keySet() + ")");
            send(exchange, 400, "text/plain", "no file part");
            return;
        }
        String original = file.fileName;
        int slash = Math.max(original.lastIndexOf('/'), original.lastIndexOf('\\'));
        original = original.substring(slash + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (original.isEmpty() || original.startsWith(".")) {
            original = "file" + original;
        }
        String stored = System.currentTimeMillis() + "_" + Integer.toHexString(RANDOM.nextInt() & 0xfffffff)
                + "_" + original;
        Files.write(mediaDir.resolve(stored), file.content);
        log("POST " + exchange.getRequestURI() + " field '" + file.name + "' file '" + file.fileName + "' ("
                + file.content.length + " bytes, fields " + fields + ") stored as " + stored);
        send(exchange, 200, "text/plain; charset=utf-8", stored);
    }

    static void handleDownload(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String name = path.substring("/storage/media/".length());
        Path file = mediaDir.resolve(name).normalize();
        boolean ok = !name.isEmpty() && !name.contains("/") && !name.contains("\\") && !name.startsWith(".")
                && file.getParent().equals(mediaDir.normalize()) && Files.isRegularFile(file);
        if (!ok) {
            log(method + " " + path + " -> 404");
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        byte[] content = Files.readAllBytes(file);
        String type = URLConnection.guessContentTypeFromName(name);
        log(method + " " + path + " -> 200 (" + content.length + " bytes)");
        send(exchange, 200, type == null ? "application/octet-stream" : type, content);
    }

    static class Part {
        String name;
        String fileName;
        byte[] content;
    }

    static List<Part> parseMultipart(byte[] body, String boundary) {
        List<Part> parts = new ArrayList<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break; // closing delimiter
            }
            int headersStart = skipLineEnd(body, start);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0) {
                break;
            }
            byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int contentStart = headersEnd + 4;
            int next = indexOf(body, nextDelimiter, contentStart);
            if (next < 0) {
                break;
            }
            Part part = new Part();
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            for (String header : headers.split("\r\n")) {
                int colon = header.indexOf(':');
                if (colon > 0 && header.substring(0, colon).trim().equalsIgnoreCase("Content-Disposition")) {
                    String value = header.substring(colon + 1);
                    part.name = headerParam(value, "name");
                    part.fileName = headerParam(value, "filename");
                }
            }
            part.content = Arrays.copyOfRange(body, contentStart, next);
            parts.add(part);
            pos = next + 2;
        }
        return parts;
    }

    static int skipLineEnd(byte[] body, int pos) {
        if (pos + 1 < body.length && body[pos] == '\r' && body[pos + 1] == '\n') {
            return pos + 2;
        }
        return pos;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** A parameter of a header value such as {@code form-data; name="file"; filename="a.jpg"}. */
    static String headerParam(String header, String name) {
        for (String piece : header.split(";")) {
            String p = piece.trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(name)) {
                String value = p.substring(eq + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- HTTP and JSON helpers

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int status, String contentType, Map<String, Object> body) throws IOException {
        send(exchange, status, contentType, toJson(body));
    }

    static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static String str(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    static Map<String, Object> json(String key, Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(key, value);
        return map;
    }

    static String toJson(Object value) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, value);
        return sb.toString();
    }

    static void writeJson(StringBuilder sb, Object value) {
        if (value == null) {
            sb.append("null");
        } else if (value instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                writeJson(sb, String.valueOf(e.getKey()));
                sb.append(':');
                writeJson(sb, e.getValue());
            }
            sb.append('}');
        } else if (value instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object o : (List<?>) value) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                writeJson(sb, o);
            }
            sb.append(']');
        } else if (value instanceof Number || value instanceof Boolean) {
            sb.append(value);
        } else {
            String s = value.toString();
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (c < 0x20) {
                            sb.append(String.format("\\u%04x", (int) c));
                        } else {
                            sb.append(c);
                        }
                }
            }
            sb.append('"');
        }
    }

    /** A small JSON reader: objects (LinkedHashMap), arrays (List), strings, numbers, true/false/null. */
    static class JsonParser {
        final String s;
        int pos;

        JsonParser(String s) {
            this.s = s;
        }

        Object parse() {
            Object value = value();
            skipSpace();
            if (pos != s.length()) {
                throw error("trailing text");
            }
            return value;
        }

        Object value() {
            skipSpace();
            if (pos >= s.length()) {
                throw error("unexpected end");
            }
            char c = s.charAt(pos);
            switch (c) {
                case '{': return object();
                case '[': return array();
                case '"': return string();
                case 't': return literal("true", Boolean.TRUE);
                case 'f': return literal("false", Boolean.FALSE);
                case 'n': return literal("null", null);
                default: return number();
            }
        }

        Map<String, Object> object() {
            Map<String, Object> map = new LinkedHashMap<>();
            pos++;
            skipSpace();
            if (peek() == '}') {
                pos++;
                return map;
            }
            while (true) {
                skipSpace();
                if (peek() != '"') {
                    throw error("key expected");
                }
                String key = string();
                skipSpace();
                expect(':');
                map.put(key, value());
                skipSpace();
                char c = next();
                if (c == '}') {
                    return map;
                }
                if (c != ',') {
                    throw error("',' or '}' expected");
                }
            }
        }

        List<Object> array() {
            List<Object> list = new ArrayList<>();
            pos++;
            skipSpace();
            if (peek() == ']') {
                pos++;
                return list;
            }
            while (true) {
                list.add(value());
                skipSpace();
                char c = next();
                if (c == ']') {
                    return list;
                }
                if (c != ',') {
                    throw error("',' or ']' expected");
                }
            }
        }

        String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = next();
                if (c == '"') {
                    return sb.toString();
                }
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                char e = next();
                switch (e) {
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u':
                        if (pos + 4 > s.length()) {
                            throw error("bad \\u escape");
                        }
                        sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                        pos += 4;
                        break;
                    default: sb.append(e);
                }
            }
        }

        Object number() {
            int start = pos;
            while (pos < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos)) >= 0) {
                pos++;
            }
            String n = s.substring(start, pos);
            if (n.isEmpty()) {
                throw error("value expected");
            }
            // Kept as written, so that e.g. a code sent as a number keeps its digits.
            return new java.math.BigDecimal(n);
        }

        Object literal(String word, Object value) {
            if (!s.startsWith(word, pos)) {
                throw error("value expected");
            }
            pos += word.length();
            return value;
        }

        void skipSpace() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        char peek() {
            return pos < s.length() ? s.charAt(pos) : '\0';
        }

        char next() {
            if (pos >= s.length()) {
                throw error("unexpected end");
            }
            return s.charAt(pos++);
        }

        void expect(char c) {
            if (next() != c) {
                throw error("'" + c + "' expected");
            }
        }

        IllegalArgumentException error(String message) {
            return new IllegalArgumentException("bad JSON at " + pos + ": " + message);
        }
    }
}
