/*
 * Checks the rules under the jobs. An in-process HttpServer on loopback answers every request with
 * a status and body that each test sets, and counts the requests. The tests assert that ApiClient
 * turns replies into Failure status and message, that read() enforces its byte limit, and that
 * voice() refuses bad audio files without connecting. They also assert that DraftStore rejects
 * media names that leave its folder and replaces a missing or broken draft with a fresh one.
 */
package com.alvevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the jobs: ApiClient's replies and limits, and DraftStore's files. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private HttpServer server;
    /**
     * Set by each test before its call; the handler reads them on every request.
     */
    private int status, requests;
    private String body = "";
    private ApiClient api;

    @Before public void fakeServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests++; byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // An empty body is sent with length -1, which HttpExchange takes as a reply with no
            // body.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length); exchange.getResponseBody().write(bytes); exchange.close();
        });
        server.start();
        // Plain http to the loopback port, read by ApiClient when it is built on the next line.
        System.setProperty("alvevel.api.url", "http://localhost:" + server.getAddress().getPort());
        api = new ApiClient(new SessionStore(RuntimeEnvironment.getApplication()));
    }

    @After public void stop() { server.stop(0); System.clearProperty("alvevel.api.url"); }

    /**
     * Asserts both the Failure's status and its user-facing message.
     */
    private void failsWith(int expected, String message, ThrowingRunnable call) {
        ApiClient.Failure failure = assertThrows(ApiClient.Failure.class, call);
        assertEquals(expected, failure.status); assertEquals(message, failure.getMessage());
    }

    @Test public void repliesMapToStatusAndMessage() throws Exception {
        status = 401;
        failsWith(401, "A sessão terminou. Entra novamente.", () -> api.get("/api/auth/me"));
        // The same 401 maps to a different message on the login path than on the session check.
        failsWith(401, "Email ou palavra-passe incorretos.", () -> api.post("/api/auth/login", Json.object("email", "a"), false));
        status = 409; body = "{\"error\":\"Esta obra está fechada.\"}";
        failsWith(409, "Esta obra está fechada.", () -> api.post("/api/obras/x/reports", Json.object(), true));
        status = 200; body = "{\"user\":";
        // A 200 with cut-off JSON gives an empty object rather than an error.
        assertEquals(0, api.get("/api/auth/me").length());
    }

    @Test public void readStopsAboveItsLimit() throws IOException {
        // Exactly the limit, 10 bytes out of 10, passes; 11 bytes throw.
        assertEquals(10, ApiClient.read(new ByteArrayInputStream(new byte[10]), 10).length);
        assertThrows(IOException.class, () -> ApiClient.read(new ByteArrayInputStream(new byte[11]), 10));
    }

    @Test public void voiceRefusesMissingEmptyAndLargeFilesBeforeConnecting() throws IOException {
        File directory = RuntimeEnvironment.getApplication().getCacheDir(), empty = new File(directory, "empty.m4a"), large = new File(directory, "large.m4a");
        new FileOutputStream(empty).close();
        // 12 MB plus one byte is the smallest file over the limit.
        try (RandomAccessFile file = new RandomAccessFile(large, "rw")) { file.setLength(12 * 1024 * 1024 + 1); }
        for (File audio : new File[] {new File(directory, "missing.m4a"), empty, large})
            assertEquals("Grava novamente o áudio (máximo 12 MB).", assertThrows(IOException.class, () -> api.voice("casa", audio)).getMessage());
        // No request reached the server, so all three files were refused before connecting.
        assertEquals(0, requests);
    }

    @Test public void draftStoreKeepsMediaInsideAndFallsBackToAFreshDraft() throws Exception {
        DraftStore store = new DraftStore(RuntimeEnvironment.getApplication(), "u1", "casa");
        assertThrows(IOException.class, () -> store.media("../x"));
        assertThrows(IOException.class, () -> store.media("sub/x"));
        assertEquals("media", store.load().getString("priority"));
        // The parent of a new media file is used to find the draft folder, and invalid JSON is
        // written there as draft.json.
        try (FileOutputStream output = new FileOutputStream(new File(store.newMedia("").getParentFile(), "draft.json"))) { output.write("{broken".getBytes(StandardCharsets.UTF_8)); }
        assertEquals("media", store.load().optString("priority"));
    }
}
