/*
 * Drives MainActivity end to end with Robolectric against a stub API server that runs as a
 * separate Java process on a free local port. Before each test the stub is started and its output
 * is captured line by line, and the app is launched only once the stub has printed that it is
 * ready. The tests find views by their text or hint, type into fields, click, and then wait until
 * state.busy clears. They read SMS codes and Magic Links from what the stub prints. Each job is
 * checked through what the screen shows and, where needed, through activity.state.
 */
package com.alvevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Each job through MainActivity, against the stub API server (stubs/ApiStub.java) in its own process. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Filled by a background reader thread and scanned by printed(), which holds the list's lock
     * while it iterates.
     */
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private Process stub;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before public void startStubAndApp() throws Exception {
        int port;
        // Binding port 0 gets a free port, and the socket is closed so the stub can bind that
        // port.
        try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
        // The stub runs on the same java binary and classpath as the tests, with the port passed
        // as a system property.
        stub = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"), "-Dalvevel.stub.port=" + port, "ApiStub").redirectErrorStream(true).start();
        BufferedReader lines = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8));
        // A daemon thread, so a reader blocked on the stub's output never keeps the test JVM
        // alive.
        Thread reader = new Thread(() -> lines.lines().forEach(output::add));
        reader.setDaemon(true); reader.start();
        // Waits for the startup line, so the app's first request cannot reach a port that is not
        // yet listening.
        printed("API stub em");
        // The app reads this property for its API base URL; it must be set before launch().
        System.setProperty("alvevel.api.url", "https://localhost:" + port);
        launch();
    }

    @After public void stopStub() { stub.destroy(); System.clearProperty("alvevel.api.url"); }

    /**
     * Polls the stub's output up to 600 times at 50 ms, about 30 s, and returns the first line
     * that starts with the prefix.
     */
    private String printed(String start) throws InterruptedException {
        for (int i = 0; i < 600; i++, Thread.sleep(50)) synchronized (output) { for (String line : output) if (line.startsWith(start)) return line; }
        throw new AssertionError("O stub não escreveu " + start + ": " + output);
    }

    private void launch() throws InterruptedException { controller = Robolectric.buildActivity(MainActivity.class).setup(); activity = controller.get(); settle(); }

    /**
     * Runs queued main-looper work, then checks state.busy, up to 600 times at 20 ms, about 12 s.
     * It fails if the app stays busy longer.
     */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 600; i++, Thread.sleep(20)) { shadowOf(Looper.getMainLooper()).idle(); if (!activity.state.busy) return; }
        fail("A app continua ocupada.");
    }

    /**
     * Breadth-first search from the decor view. It matches text or hint, so fields, which are
     * TextViews too, can be found by their hint. The first match wins.
     */
    private TextView view(String text) {
        ArrayDeque<View> views = new ArrayDeque<>(List.of(activity.getWindow().getDecorView()));
        for (View view; (view = views.poll()) != null; ) {
            if (view instanceof TextView found && (text.equals(found.getText().toString()) || text.equals(String.valueOf(found.getHint())))) return found;
            if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) views.add(group.getChildAt(i));
        }
        throw new AssertionError("Não se vê: " + text);
    }

    /**
     * performClick returns true only if a click listener ran, so clicking a plain label fails the
     * assert.
     */
    private void click(String text) throws InterruptedException { assertTrue(view(text).performClick()); settle(); }
    /**
     * setText fires the field's TextWatcher, which writes into state at once, so no settle is
     * needed.
     */
    private void type(String hint, String text) { view(hint).setText(text); }
    private String field(String hint) { return view(hint).getText().toString(); }
    private void back() throws InterruptedException { activity.onBackPressed(); settle(); }
    private void signIn() throws InterruptedException { type("Endereço de email", "ana@alvevel.pt"); type("Palavra-passe", "betao2026"); click("Entrar"); }

    /**
     * Clicks the add button, takes the picker intent it started, and answers with count new 64×48
     * JPEGs in the cache directory.
     */
    private void pick(int count) throws Exception {
        click("Adicionar fotografias");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent, result = new Intent();
        for (int i = 0; i < count; i++) {
            File file = File.createTempFile("foto", ".jpg", activity.getCacheDir());
            try (FileOutputStream output = new FileOutputStream(file)) { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, output); }
            // The first photo creates the ClipData and each later one is added to it, so every
            // photo arrives as one multiple selection.
            if (i == 0) result.setClipData(ClipData.newRawUri("fotos", Uri.fromFile(file))); else result.getClipData().addItem(new ClipData.Item(Uri.fromFile(file)));
        }
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
        settle();
    }

    @Test public void signInByEmail() throws Exception {
        // A wrong password must first show the error; then the same screen must still sign in.
        type("Endereço de email", "ana@alvevel.pt"); type("Palavra-passe", "errada"); click("Entrar");
        view("Email ou palavra-passe incorretos.");
        signIn();
        view("Olá, Ana Ribeiro"); view("Casa do Rio"); view("Escola Norte");
    }

    @Test public void signInBySmsCode() throws Exception {
        click("SMS"); type("Telemóvel", "+351912345678"); type("O teu nome", "Rui Costa"); click("Pedir código por SMS");
        view("Se o teu número tem acesso à obra, vais receber um código por SMS.");
        // Confirming before a code is entered must show the six-digit hint.
        click("Confirmar código");
        view("Indica os seis algarismos do SMS.");
        // The code is the rest of the stub's SMS line after "código ".
        type("Código do SMS", printed("SMS para +351912345678").replaceFirst(".*código ", "")); click("Confirmar código");
        view("Olá, Rui Costa");
    }

    @Test public void signInByMagicLink() throws Exception {
        String link = printed("Magic Link para ana@alvevel.pt").replaceFirst("^.*?: ", "");
        // The link cut at "?" has no token, so the invalid-link message must show.
        click("Magic Link"); type("Cola aqui o Magic Link", link.replaceFirst("\\?.*", "")); click("Entrar com Magic Link");
        view("Este Magic Link não é válido. Cola o link completo que recebeste.");
        type("Cola aqui o Magic Link", link); click("Entrar com Magic Link");
        view("Olá, Ana Ribeiro");
    }

    @Test public void aStoredSessionOpensTheObrasUntilSignOut() throws Exception {
        // Launching again with the stored token must open the projects without signing in.
        signIn(); launch();
        view("Casa do Rio"); click("Terminar sessão");
        view("Entrar"); assertNull(activity.state.sessions.token());
        // After signing out, back on the login screen finishes the activity.
        back(); assertTrue(activity.isFinishing());
    }

    @Test public void reportsNarrowBySearchAndStatus() throws Exception {
        signIn(); click("Casa do Rio");
        // Upper-case "TOMADA" still finds "Tomada…", so the search ignores case.
        type("Pesquisar ocorrências", "TOMADA");
        view("OC-2 · Tomada sem corrente · resolvida"); assertEquals(1, activity.state.visibleReports().size());
        type("Pesquisar ocorrências", ""); click("Pendentes");
        view("OC-1 · Fissura na parede da sala · pendente"); view("OC-3 · Fuga no cano da casa de banho · pendente"); assertEquals(2, activity.state.visibleReports().size());
    }

    @Test public void aReportOpensWithItsFields() throws Exception {
        signIn(); click("Casa do Rio"); click("OC-2 · Tomada sem corrente · resolvida");
        view("A tomada da cozinha não tem corrente."); view("Local: Cozinha"); view("Prioridade: media"); view("Estado: resolvida");
        view("Especialidades: Eletricidade"); view("Resolução: Disjuntor substituído.");
        back(); view("OC-1 · Fissura na parede da sala · pendente");
    }

    @Test public void aReportIsCreatedWithTwoPhotos() throws Exception {
        signIn(); click("Casa do Rio"); click("Nova ocorrência");
        // Saving an empty draft must show the title-and-description error.
        click("Guardar ocorrência"); view("Preenche o título e a descrição da ocorrência.");
        type("Título", "Azulejos partidos"); type("Descrição", "Dois azulejos partidos no hall."); pick(2);
        view("Remover fotografia 2"); click("Guardar ocorrência");
        view("Ocorrência guardada na obra."); assertEquals(2, activity.state.detail.getJSONArray("photos").length());
        back(); view("OC-5 · Azulejos partidos · pendente");
    }

    @Test public void aDraftIsKeptAfterLeavingUntilDiscarded() throws Exception {
        signIn(); click("Casa do Rio"); click("Nova ocorrência"); type("Título", "Andaime solto");
        back(); click("Nova ocorrência");
        assertEquals("Andaime solto", field("Título"));
        click("Descartar rascunho"); click("Nova ocorrência");
        assertEquals("", field("Título"));
    }

    @Test public void aReportIsResolvedWithACommentAndAPhoto() throws Exception {
        signIn(); click("Casa do Rio"); click("OC-1 · Fissura na parede da sala · pendente"); click("Marcar como resolvida");
        // Eleven photos go over the limit of ten, and the message must show; one photo is then
        // accepted.
        pick(11); view("Podes juntar até 10 fotografias por ocorrência.");
        pick(1); type("Comentário", "Fissura selada e pintada."); click("Confirmar resolução");
        view("Ocorrência marcada como resolvida."); view("Estado: resolvida"); view("Resolução: Fissura selada e pintada.");
        assertEquals(1, activity.state.detail.getJSONObject("resolution").getJSONArray("photos").length());
    }

    @Test public void aVoiceNoteBecomesTheDraft() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        signIn(); click("Casa do Rio"); click("Nova ocorrência");
        // This first recording writes no audio, so preparing it must ask for a new recording.
        click("Gravar nota de voz"); click("Parar gravação"); click("Preparar com IA");
        view("Grava novamente o áudio (máximo 12 MB).");
        // Text is written straight into the recording file after the recorder starts, so the stub
        // gets a known body to "transcribe".
        click("Gravar nota de voz"); Files.writeString(activity.recording.toPath(), "há uma fuga de água urgente no teto da garagem"); click("Parar gravação");
        click("Preparar com IA");
        assertEquals("Há uma fuga de água urgente no teto da garagem", field("Título")); assertEquals("Teto da garagem", field("Local"));
        view("Especialidades: Canalização"); view("Transcrição: há uma fuga de água urgente no teto da garagem");
        assertEquals("alta", activity.state.draft.getString("priority"));
    }

    @Test public void draftsComeBackWhenTheActivityIsRecreated() throws Exception {
        signIn(); click("Casa do Rio"); click("Nova ocorrência"); type("Título", "Grua parada");
        // Each recreate goes through onSaveInstanceState and onCreate, first from the create
        // screen and then from the resolve screen.
        controller.recreate(); activity = controller.get(); settle();
        assertEquals("Grua parada", field("Título"));
        back(); click("OC-3 · Fuga no cano da casa de banho · pendente"); click("Marcar como resolvida"); type("Comentário", "Cano trocado.");
        controller.recreate(); activity = controller.get(); settle();
        assertEquals("Cano trocado.", field("Comentário")); assertNotNull(activity.state.detail);
    }
}
