// Stand-in for AlveVel's HTTPS API server, which can't be had here. It keeps its data in memory,
// seeded from stubs/data.json, prints SMS codes and Magic Links to its output in place of the
// SMS gateway and the email, and turns a voice note's bytes, read as UTF-8 text, into a draft in
// place of speech recognition and the AI. Settings: alvevel.stub.port (8443),
// alvevel.stub.keystore (target/stub.p12, password alvevel) and alvevel.stub.data.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiStub implements HttpHandler {
    static final class Problem extends RuntimeException {
        final int status;
        Problem(int status, String message) { super(message); this.status = status; }
    }

    private static final String[][] SPECIALTIES = {
        {"eletric|tomada|quadro|cabo|disjuntor", "Eletricidade"}, {"água|agua|cano|canaliz|fuga|esgoto", "Canalização"},
        {"parede|fissura|betão|betao|viga|laje|pilar", "Estruturas"}, {"pintura|tinta|reboco", "Pinturas"}, {"janela|porta|caixilh", "Carpintaria"}};
    private final JSONObject data;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> sessions = new HashMap<>(), codes = new HashMap<>(), links = new HashMap<>();
    private final Map<String, JSONObject> resolutions = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private int lastId;

    ApiStub(JSONObject data) throws Exception {
        this.data = data;
        for (String slug : data.getJSONObject("reports").keySet()) lastId += data.getJSONObject("reports").getJSONArray(slug).length();
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("alvevel.stub.port", 8443);
        char[] password = "alvevel".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("alvevel.stub.keystore", "target/stub.p12"))) { keys.load(input, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ApiStub stub = new ApiStub(new JSONObject(Files.readString(Path.of(System.getProperty("alvevel.stub.data", "stubs/data.json")))));
        server.createContext("/", stub);
        server.start();
        JSONArray users = stub.data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.has("email")) System.out.println("Magic Link para " + user.getString("email") + ": https://localhost:" + port + "/entrar?token=" + stub.link(user.getString("id")));
        }
        System.out.println("API stub em https://localhost:" + port);
    }

    private synchronized String link(String userId) {
        byte[] bytes = new byte[32]; random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte value : bytes) token.append(String.format("%02x", value));
        links.put(token.toString(), userId);
        return token.toString();
    }

    @Override public synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200; Object reply;
        try { reply = route(exchange); }
        catch (Exception e) { status = e instanceof Problem problem ? problem.status : 400; reply = "{\"error\":" + JSONObject.quote(e.getMessage()) + "}"; }
        byte[] body = reply instanceof byte[] bytes ? bytes : reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply instanceof byte[] ? "image/jpeg" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private Object route(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath(), type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = exchange.getRequestBody().readAllBytes();
        JSONObject in = type.startsWith("application/json") ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : new JSONObject();
        String call = method + " " + path;
        if (method.equals("PUT") && path.startsWith("/upload/")) { files.put(path.substring(8), body); return new JSONObject(); }
        if (method.equals("GET") && path.startsWith("/media/")) {
            byte[] file = files.get(path.substring(7));
            if (file == null) throw new Problem(404, "Fotografia não encontrada.");
            return file;
        }
        if (call.equals("POST /api/auth/login")) {
            JSONObject user = user("email", in.optString("email"));
            if (user == null || !user.getString("password").equals(in.optString("password"))) throw new Problem(401, "Email ou palavra-passe incorretos.");
            return session(user);
        }
        if (call.equals("POST /api/auth/otp/request")) {
            String phone = in.optString("phoneNumber");
            if (user("phone", phone) != null) {
                codes.put(phone, String.format("%06d", random.nextInt(1_000_000)));
                System.out.println("SMS para " + phone + ": código " + codes.get(phone));
            }
            return new JSONObject().put("retryAfterSeconds", 60);
        }
        if (call.equals("POST /api/auth/otp/verify")) {
            String phone = in.optString("phoneNumber");
            JSONObject user = user("phone", phone);
            if (user == null || !in.optString("code").equals(codes.get(phone))) throw new Problem(401, "Código incorreto ou expirado.");
            codes.remove(phone);
            if (!in.optString("name").isBlank()) user.put("name", in.getString("name").trim());
            return session(user);
        }
        if (call.equals("POST /api/auth/magic-link")) {
            String id = links.remove(in.optString("token"));
            if (id == null) throw new Problem(401, "Este Magic Link já foi usado ou não é válido.");
            return session(user("id", id));
        }
        String token = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
        JSONObject user = sessions.containsKey(token) ? user("id", sessions.get(token)) : null;
        if (user == null) throw new Problem(401, "A sessão terminou. Entra novamente.");
        if (call.equals("POST /api/auth/logout")) { sessions.remove(token); return new JSONObject(); }
        if (call.equals("GET /api/auth/me")) return profile(user);
        JSONArray obras = data.getJSONArray("obras"), mine = new JSONArray();
        for (int i = 0; i < obras.length(); i++) {
            JSONObject obra = obras.getJSONObject(i);
            if (obra.getJSONArray("members").toString().contains(JSONObject.quote(user.getString("id")))) mine.put(new JSONObject().put("slug", obra.getString("slug")).put("name", obra.getString("name")));
        }
        if (call.equals("GET /api/obras")) return mine;
        Matcher route = Pattern.compile("/api/obras/([^/]+)(/.+)").matcher(path);
        if (!route.matches()) throw new Problem(404, "Endereço desconhecido.");
        String slug = route.group(1), rest = route.group(2);
        boolean member = false;
        for (int i = 0; i < mine.length(); i++) member |= mine.getJSONObject(i).getString("slug").equals(slug);
        if (!member) throw new Problem(404, "Esta obra não está disponível para a tua conta.");
        JSONArray reports = data.getJSONObject("reports").getJSONArray(slug);
        if (rest.equals("/reports")) {
            if (method.equals("POST")) {
                JSONObject report = new JSONObject(in.toString()).put("id", "OC-" + ++lastId).put("author", user.getString("name")).put("createdAt", Instant.now().toString());
                reports.put(report);
                return report;
            }
            String wanted = query(exchange, "type");
            JSONArray list = new JSONArray();
            for (int i = 0; i < reports.length(); i++) if (wanted == null || wanted.equals(reports.getJSONObject(i).optString("type"))) list.put(reports.getJSONObject(i));
            return list;
        }
        Matcher one = Pattern.compile("/reports/([^/]+)(/resolve)?").matcher(rest);
        if (one.matches()) {
            JSONObject report = null;
            for (int i = 0; i < reports.length(); i++) if (reports.getJSONObject(i).getString("id").equals(one.group(1))) report = reports.getJSONObject(i);
            if (report == null) throw new Problem(404, "Esta ocorrência não está disponível para a tua conta.");
            if (one.group(2) == null && method.equals("GET")) return report;
            if (one.group(2) != null && method.equals("POST")) {
                // A repeated requestId gets the first result again and changes nothing.
                String request = slug + "/" + in.getString("requestId");
                if (resolutions.containsKey(request)) return resolutions.get(request);
                JSONArray photos = in.optJSONArray("photos");
                report.put("status", "resolvida").put("resolution", new JSONObject().put("comment", in.optString("comment")).put("photos", photos == null ? new JSONArray() : photos)
                    .put("resolvedBy", user.getString("name")).put("resolvedAt", Instant.now().toString()));
                resolutions.put(request, new JSONObject(report.toString()));
                return report;
            }
        }
        if (rest.equals("/uploads/photo") && method.equals("POST")) {
            String id = UUID.randomUUID() + ".jpg", host = "https://" + exchange.getRequestHeaders().getFirst("Host");
            return new JSONObject().put("uploadUrl", host + "/upload/" + id).put("publicUrl", host + "/media/" + id);
        }
        if (rest.equals("/voice-draft") && method.equals("POST")) return draft(audio(body, type));
        throw new Problem(404, "Endereço desconhecido.");
    }

    private JSONObject session(JSONObject user) throws Exception {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, user.getString("id"));
        return new JSONObject().put("token", token).put("user", profile(user));
    }

    private static JSONObject profile(JSONObject user) throws Exception { return new JSONObject().put("id", user.getString("id")).put("name", user.getString("name")); }

    private JSONObject user(String key, String value) throws Exception {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) if (users.getJSONObject(i).optString(key, null) != null && users.getJSONObject(i).getString(key).equalsIgnoreCase(value)) return users.getJSONObject(i);
        return null;
    }

    private static String query(HttpExchange exchange, String key) {
        String query = exchange.getRequestURI().getQuery();
        if (query != null) for (String pair : query.split("&")) if (pair.startsWith(key + "=")) return pair.substring(key.length() + 1);
        return null;
    }

    /** The bytes of the multipart field "audio". */
    static String audio(byte[] body, String type) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        int field = all.indexOf("name=\"audio\""), boundary = type.indexOf("boundary=");
        if (field < 0 || boundary < 0) throw new Problem(400, "Falta o áudio da nota de voz.");
        int start = all.indexOf("\r\n\r\n", field) + 4, end = all.indexOf("\r\n--" + type.substring(boundary + 9), start);
        if (start < 4 || end < 0) throw new Problem(400, "Falta o áudio da nota de voz.");
        return new String(body, start, end - start, StandardCharsets.UTF_8);
    }

    /** Speech recognition and the AI stand in here: the words themselves give each field. */
    static JSONObject draft(String words) throws Exception {
        String transcript = words.trim().replaceAll("\\s+", " "), lower = transcript.toLowerCase(new Locale("pt"));
        if (transcript.isEmpty()) throw new Problem(422, "Não foi possível perceber a nota de voz. Grava novamente.");
        JSONArray corrections = new JSONArray(), specialties = new JSONArray(), questions = new JSONArray();
        String text = transcript;
        if (!words.trim().equals(transcript)) corrections.put("Espaços repetidos removidos.");
        if (Character.isLowerCase(text.charAt(0))) { text = Character.toUpperCase(text.charAt(0)) + text.substring(1); corrections.put("Primeira letra em maiúscula."); }
        if (!text.matches(".*[.!?]$")) { text += "."; corrections.put("Ponto final acrescentado."); }
        String title = text.split("[.!?]")[0].trim();
        if (title.length() > 60) title = title.substring(0, title.lastIndexOf(' ', 60) > 0 ? title.lastIndexOf(' ', 60) : 60);
        Matcher place = Pattern.compile("\\b(?:no|na|nos|nas|junto ao|junto à) ([^.,;!?]+)").matcher(text);
        String location = place.find() ? place.group(1).trim() : "";
        if (!location.isEmpty()) location = Character.toUpperCase(location.charAt(0)) + location.substring(1);
        else questions.put("Em que local da obra fica a ocorrência?");
        String priority = lower.matches(".*(urgente|perigo|risco|grave).*") ? "alta" : lower.matches(".*(pequen|ligeir|estétic).*") ? "baixa" : "media";
        for (String[] specialty : SPECIALTIES) if (Pattern.compile(specialty[0]).matcher(lower).find()) specialties.put(specialty[1]);
        if (specialties.length() == 0) questions.put("Que especialidade deve tratar desta ocorrência?");
        return new JSONObject().put("title", title).put("description", text).put("location", location).put("priority", priority).put("transcript", transcript)
            .put("specialties", specialties).put("corrections", corrections).put("questions", questions);
    }
}
