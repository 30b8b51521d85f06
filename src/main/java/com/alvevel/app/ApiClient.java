/*
 * Client for the app's JSON API over HttpURLConnection. The connection method prepares every
 * request: it sets the timeouts, turns off redirects and adds a bearer token from SessionStore
 * when the call is authenticated. The request method writes an optional JSON body, and response
 * then returns the parsed JSON on 2xx or throws Failure. The voice method streams a multipart
 * audio form. The upload method first asks the API for an upload plan, then PUTs the photo to the
 * returned address without the token. Each connection is disconnected in a finally block.
 */
package com.alvevel.app;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class ApiClient {
  /**
   * Keeps the HTTP status next to the user-facing message, so a 401 can be told apart from other
   * errors.
   */
  static final class Failure extends IOException {
    final int status;
    Failure(int status, String message) { super(message); this.status = status; }
  }

  final SessionStore sessions;
  /**
   * The configured API address; the system property alvevel.api.url replaces it (tests and runs
   * against the stub server).
   */
  private static String baseUrl() { return System.getProperty("alvevel.api.url", BuildConfig.API_URL); }

  ApiClient(SessionStore sessions) { this.sessions = sessions; }

  /**
   * Percent-escapes the value, so an id containing '/' or spaces stays a single path segment.
   */
  static String segment(String value) { return Uri.encode(value); }

  /**
   * Returns Object because the body may parse to an object or an array; get, list and post cast
   * it, so a reply of the wrong shape throws ClassCastException.
   */
  Object request(String method, String path, JSONObject body, boolean authenticated) throws Exception {
    HttpURLConnection connection = connection(baseUrl() + path, method, authenticated);
    try {
      if (body != null) {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setDoOutput(true);
        // The JSON is encoded to bytes first so the declared length is the UTF-8 byte count, not
        // the character count.
        connection.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
      }
      return response(connection, authenticated);
    } finally { connection.disconnect(); }
  }

  JSONObject get(String path) throws Exception { return (JSONObject) request("GET", path, null, true); }
  JSONArray list(String path) throws Exception { return (JSONArray) request("GET", path, null, true); }
  JSONObject post(String path, JSONObject body, boolean authenticated) throws Exception { return (JSONObject) request("POST", path, body, authenticated); }

  JSONObject voice(String obraId, File audio) throws Exception {
    // The file must exist, be non-empty and be at most 12 × 1024 × 1024 = 12,582,912 bytes; this
    // is checked before any network call.
    if (!audio.isFile() || audio.length() == 0 || audio.length() > 12 * 1024 * 1024) throw new IOException("Grava novamente o áudio (máximo 12 MB).");
    String boundary = "AlveVel" + UUID.randomUUID().toString().replace("-", "");
    HttpURLConnection connection = connection(baseUrl() + "/api/obras/" + segment(obraId) + "/voice-draft", "POST", true);
    // Replaces the 45-second read timeout set in connection.
    connection.setReadTimeout(180_000);
    byte[] preface = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"locale\"\r\n\r\npt\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"audio\"; filename=\"ocorrencia.m4a\"\r\nContent-Type: audio/mp4\r\n\r\n").getBytes(StandardCharsets.UTF_8);
    byte[] epilogue = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
    try {
      connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
      connection.setDoOutput(true);
      // The declared length must match preface plus file plus epilogue exactly; HttpURLConnection
      // throws if a different number of bytes is written.
      connection.setFixedLengthStreamingMode(preface.length + audio.length() + epilogue.length);
      try (OutputStream output = connection.getOutputStream(); InputStream input = new FileInputStream(audio)) {
        output.write(preface); copy(input, output); output.write(epilogue);
      }
      return (JSONObject) response(connection, true);
    } finally { connection.disconnect(); }
  }

  String upload(String projectId, File photo) throws Exception {
    // The reply must contain uploadUrl and publicUrl; getString throws JSONException if either is
    // absent.
    JSONObject plan = post("/api/obras/" + segment(projectId) + "/uploads/photo", Json.object("contentType", "image/jpeg", "filename", photo.getName()), true);
    String uploadUrl = plan.getString("uploadUrl");
    if (!uploadUrl.startsWith("https://")) throw new IOException("Endereço de envio inválido.");
    // Passing false keeps the bearer token off the third-party upload address.
    HttpURLConnection upload = connection(uploadUrl, "PUT", false);
    try {
      upload.setRequestProperty("Content-Type", "image/jpeg");
      upload.setRequestProperty("x-amz-acl", "public-read");
      upload.setDoOutput(true);
      upload.setFixedLengthStreamingMode(photo.length());
      try (FileInputStream input = new FileInputStream(photo); OutputStream output = upload.getOutputStream()) { copy(input, output); }
      int status = upload.getResponseCode();
      if (status < 200 || status > 299) throw new IOException("Não foi possível enviar a fotografia. Tenta novamente.");
      return plan.getString("publicUrl");
    } finally { upload.disconnect(); }
  }

  private HttpURLConnection connection(String url, String method, boolean authenticated) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(20_000);
    connection.setReadTimeout(45_000);
    // A 3xx reply is not followed; response reads its body, and because it is not 2xx, it throws
    // Failure.
    connection.setInstanceFollowRedirects(false);
    connection.setRequestMethod(method);
    connection.setRequestProperty("Accept", "application/json");
    connection.setRequestProperty("User-Agent", "AlveVel-Android/" + BuildConfig.VERSION_NAME);
    if (authenticated && sessions.token() != null) connection.setRequestProperty("Authorization", "Bearer " + sessions.token());
    return connection;
  }

  private Object response(HttpURLConnection connection, boolean authenticated) throws Exception {
    int status = connection.getResponseCode();
    // getErrorStream can return null when there is no error body, hence the null check below.
    InputStream stream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
    String text = "";
    // The body is capped at 8 MB; a larger one throws IOException from read.
    if (stream != null) try (stream) { text = new String(read(stream, 8 * 1024 * 1024), StandardCharsets.UTF_8); }
    Object value = null;
    // An unparseable body leaves value null, so a 2xx with an empty or non-JSON body returns an
    // empty JSONObject.
    try { if (!text.isEmpty()) value = new JSONTokener(text).nextValue(); } catch (Exception ignored) {}
    if (status >= 200 && status <= 299) return value == null ? new JSONObject() : value;
    // An unauthenticated 401 comes from the login request itself.
    String message = status == 401 ? (authenticated ? "A sessão terminou. Entra novamente." : "Email ou palavra-passe incorretos.")
      : status == 429 ? "Demasiados pedidos. Aguarda um minuto e tenta novamente."
      : status == 404 ? "Este registo não está disponível para a tua conta."
      : "Não foi possível concluir o pedido. Tenta novamente.";
    // A non-empty "error" field in the server's JSON replaces the local message.
    if (value instanceof JSONObject object) {
      String serverMessage = Json.text(object, "error");
      if (!serverMessage.isEmpty()) message = serverMessage;
    }
    throw new Failure(status, message);
  }

  /**
   * The check runs before each write; for example, with a limit of 8,388,608, 8,388,600 bytes
   * already read and a 16-byte chunk, the total 8,388,616 exceeds the limit and the method throws.
   */
  static byte[] read(InputStream stream, int limit) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[16 * 1024];
    int count;
    while ((count = stream.read(buffer)) != -1) {
      if (bytes.size() + count > limit) throw new IOException("Ficheiro demasiado grande.");
      bytes.write(buffer, 0, count);
    }
    return bytes.toByteArray();
  }

  /**
   * Has no size limit and closes neither stream; callers close both in try-with-resources.
   */
  private static void copy(InputStream input, OutputStream output) throws IOException {
    byte[] buffer = new byte[16 * 1024]; int count;
    while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
  }
}
