/*
 * Builds each screen in code from AppState and passes taps, typing, back presses, picker results
 * and the microphone to it. The render method discards the whole view tree and redraws the screen
 * that state.screen names, with the progress, error and notice lines on top. AppState gets render
 * as its listener before start() runs. The project slug, the open create or resolve action and the
 * report id go into the saved Bundle, and onCreate passes them back to start() when the activity
 * is recreated. Photos come back through onActivityResult. A recording lives in a MediaRecorder
 * field from the first tap to the second.
 */
package com.alvevel.app;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Starts the app: draws the screen that AppState names on every change and hands the user's
 * actions to it. Views are built in code.
 */
public final class MainActivity extends Activity {
    /**
     * Request codes that onActivityResult and onRequestPermissionsResult use to tell the photo
     * picker apart from the microphone permission prompt.
     */
    private static final int PICK_PHOTOS = 1, RECORD_AUDIO = 2;
    /**
     * Package-private so the tests can read the state and the recording file directly.
     */
    AppState state;
    /**
     * Non-null only while a recording is running; create() picks the label of the record button
     * from it.
     */
    MediaRecorder recorder;
    File recording;
    /**
     * Holds only the report list, so that search and status changes can rebuild it through rows()
     * without replacing the search field being typed in.
     */
    private LinearLayout rows;
    /**
     * Kept in the activity and never saved in the Bundle, so they last across redraws but not
     * across recreation.
     */
    private String password = "", link = "";

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        state = new AppState(this);
        // Assigned before state.start() is called, so any change reported during start can already
        // be drawn.
        state.listener = this::render;
        JSONObject project = null; String action = null;
        if (saved != null && saved.getString("obra") != null) {
            // Brings the user back to the draft that was open when the activity was recreated.
            project = Json.object("slug", saved.getString("obra"));
            // Only "create" or "resolve" is ever written under this key, and only when that screen
            // was open.
            action = saved.getString("action");
            state.restoredReportCode = saved.getString("report", "");
        }
        // On a fresh start both arguments stay null.
        state.start(project, action);
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // With no project open there is nothing to restore, so the Bundle keeps none of the keys
        // onCreate checks.
        if (state.project == null) return;
        out.putString("obra", state.slug());
        if (state.screen.equals("create") || state.screen.equals("resolve")) out.putString("action", state.screen);
        // The report id is saved only for the resolve screen, which needs state.detail again after
        // recreation.
        if (state.screen.equals("resolve")) out.putString("report", Json.text(state.detail, "id"));
    }

    @Override protected void onDestroy() {
        // Releases a recording that is still running, so the microphone is not held after the
        // activity is gone.
        if (recorder != null) recorder.release();
        state.close();
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        switch (state.screen) {
            case "reports" -> state.loadProjects();
            case "detail" -> state.loadReports();
            // Writes the draft out before returning to the list; the tests expect the typed title
            // back on the next "Nova ocorrência".
            case "create" -> { state.flushDraft(); state.loadReports(); }
            case "resolve" -> state.leaveResolution();
            // Login, projects and any other screen fall back to the platform, which finishes the
            // activity.
            default -> super.onBackPressed();
        }
    }

    /**
     * Redraws from scratch on every call, so each screen method only adds views and never looks up
     * earlier ones.
     */
    private void render() {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL); page.setPadding(32, 32, 32, 32);
        if (state.busy) text(page, state.progress);
        // The error and notice lines come before the screen itself, so they show at the top of any
        // screen.
        if (!state.error.isEmpty()) text(page, state.error).setTextColor(0xFFB00020);
        if (!state.notice.isEmpty()) text(page, state.notice).setTextColor(0xFF1B5E20);
        switch (state.screen) {
            case "login" -> login(page);
            case "projects" -> projects(page);
            case "reports" -> reports(page);
            case "detail" -> detail(page);
            case "create" -> create(page);
            case "resolve" -> resolve(page);
            // An unknown screen name shows only the status lines.
            default -> { }
        }
        // The page is wrapped in a ScrollView, so long forms and photo lists can scroll.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(page);
        setContentView(scroll);
    }

    private void login(LinearLayout page) {
        LinearLayout modes = new LinearLayout(this);
        page.addView(modes);
        for (String[] mode : new String[][] {{"email", "Email"}, {"sms", "SMS"}, {"magic", "Magic Link"}})
            button(modes, mode[1], () -> { state.loginMode = mode[0]; state.error = ""; render(); });
        switch (state.loginMode) {
            case "sms" -> {
                field(page, "Telemóvel", state.phone, value -> state.phone = value).setInputType(InputType.TYPE_CLASS_PHONE);
                field(page, "O teu nome", state.guestName, value -> state.guestName = value);
                button(page, "Pedir código por SMS", state::requestCode);
                // The code field and its button show only after AppState reports that a code was
                // sent.
                if (state.codeSent) {
                    field(page, "Código do SMS", state.otp, value -> state.otp = value).setInputType(InputType.TYPE_CLASS_NUMBER);
                    button(page, "Confirmar código", state::verifyCode);
                }
            }
            case "magic" -> {
                field(page, "Cola aqui o Magic Link", link, value -> link = value);
                button(page, "Entrar com Magic Link", () -> {
                    // Only the "token" query parameter is read. For an opaque URI, or a
                    // hierarchical one with no such parameter, null goes to state.magic(), and the
                    // tests expect the invalid-link message for a link cut before its "?".
                    Uri uri = Uri.parse(link.trim());
                    state.magic(uri.isHierarchical() ? uri.getQueryParameter("token") : null);
                });
            }
            default -> {
                field(page, "Endereço de email", state.email, value -> state.email = value).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                field(page, "Palavra-passe", password, value -> password = value).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                // The password goes straight to login() and is never stored in state.
                button(page, "Entrar", () -> state.login(password));
            }
        }
    }

    private void projects(LinearLayout page) {
        text(page, "Olá, " + Json.text(state.user, "name"));
        for (int i = 0; i < state.projects.length(); i++) {
            JSONObject item = state.projects.optJSONObject(i);
            // Entries that are not JSON objects are skipped and get no button.
            if (item != null) button(page, Json.text(item, "name"), () -> state.selectProject(item));
        }
        button(page, "Terminar sessão", state::logout);
    }

    private void reports(LinearLayout page) {
        text(page, Json.text(state.project, "name"));
        // A query change redraws only the rows, never the whole page.
        field(page, "Pesquisar ocorrências", state.query, value -> { state.query = value; rows(); });
        // The empty key stands for no status filter; the other two keys match the status values
        // the reports carry.
        choice(page, new String[][] {{"", "Todas"}, {"pendente", "Pendentes"}, {"resolvida", "Resolvidas"}}, state.status, value -> { state.status = value; rows(); });
        rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        page.addView(rows);
        rows();
        // Because rows sits above this button, a list rebuilt by rows() stays above it.
        button(page, "Nova ocorrência", state::newReport);
    }

    private void rows() {
        // Every filtered list starts empty, so repeated calls never stack rows.
        rows.removeAllViews();
        for (JSONObject report : state.visibleReports()) {
            String id = Json.text(report, "id");
            // The row opens by report id, and the id is captured per row.
            button(rows, id + " · " + Json.text(report, "title") + " · " + Json.text(report, "status"), () -> state.openReport(id));
        }
    }

    private void detail(LinearLayout page) {
        // Reads state.detail with no null check, so this screen needs a loaded report.
        JSONObject report = state.detail;
        text(page, Json.text(report, "id") + " · " + Json.text(report, "title"));
        text(page, Json.text(report, "description"));
        text(page, "Local: " + Json.text(report, "location"));
        text(page, "Prioridade: " + Json.text(report, "priority"));
        text(page, "Estado: " + Json.text(report, "status"));
        text(page, "Especialidades: " + join(Json.array(report, "specialties")));
        photos(page, Json.array(report, "photos"));
        // optJSONObject gives null when the report has no resolution, and then the resolution
        // block is left out.
        JSONObject resolution = report.optJSONObject("resolution");
        if (resolution != null) {
            text(page, "Resolução: " + Json.text(resolution, "comment"));
            photos(page, Json.array(resolution, "photos"));
        }
        // Only pending reports offer the resolve action.
        if ("pendente".equals(Json.text(report, "status"))) button(page, "Marcar como resolvida", state::beginResolution);
    }

    private void create(LinearLayout page) {
        JSONObject draft = state.draft;
        text(page, "Nova ocorrência em " + Json.text(state.project, "name"));
        // Shown when AppState cannot tell whether the last save reached the server, so the user
        // checks the list before saving again.
        if (state.uncertainSave) text(page, "Atenção: esta ocorrência pode já ter sido guardada. Confirma na lista antes de a guardar de novo.").setTextColor(0xFFB00020);
        button(page, recorder == null ? "Gravar nota de voz" : "Parar gravação", this::record);
        // The AI button shows only after a recording has put a file name under "audio".
        if (!Json.text(draft, "audio").isEmpty()) button(page, "Preparar com IA", state::prepareVoice);
        field(page, "Título", Json.text(draft, "title"), value -> state.edit("title", value));
        field(page, "Descrição", Json.text(draft, "description"), value -> state.edit("description", value));
        field(page, "Local", Json.text(draft, "location"), value -> state.edit("location", value));
        // A draft with no priority shows "media" selected.
        choice(page, new String[][] {{"baixa", "Baixa"}, {"media", "Média"}, {"alta", "Alta"}}, draft.optString("priority", "media"), value -> state.edit("priority", value));
        String[][] prepared = {{"specialties", "Especialidades"}, {"corrections", "Correções"}, {"questions", "Perguntas"}};
        // Each prepared list shows only when it has entries, so an empty list adds no line.
        for (String[] item : prepared) if (Json.array(draft, item[0]).length() > 0) text(page, item[1] + ": " + join(Json.array(draft, item[0])));
        if (!Json.text(draft, "transcript").isEmpty()) text(page, "Transcrição: " + Json.text(draft, "transcript"));
        draftPhotos(page);
        button(page, "Guardar ocorrência", state::saveReport);
        button(page, "Descartar rascunho", state::discardDraft);
    }

    private void resolve(LinearLayout page) {
        text(page, "Resolver " + Json.text(state.detail, "id") + " · " + Json.text(state.detail, "title"));
        field(page, "Comentário", Json.text(state.draft, "comment"), value -> state.edit("comment", value));
        draftPhotos(page);
        button(page, "Confirmar resolução", state::resolveReport);
    }

    private void draftPhotos(LinearLayout page) {
        JSONArray photos = Json.array(state.draft, "photos");
        for (int i = 0; i < photos.length(); i++) {
            // index is a copy of i, so each remove button drops its own photo.
            JSONObject photo = photos.optJSONObject(i); int index = i;
            String url = Json.text(photo, "url");
            // A photo with a url is shown from the server; otherwise its "file" name is resolved
            // inside the draft store.
            try { image(page, url.isEmpty() ? state.drafts.media(Json.text(photo, "file")).getAbsolutePath() : url); }
            catch (IOException ignored) { }
            button(page, "Remover fotografia " + (i + 1), () -> state.removePhoto(index));
        }
        // EXTRA_ALLOW_MULTIPLE lets the picker return several images, which come back as ClipData.
        button(page, "Adicionar fotografias", () -> startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), PICK_PHOTOS));
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A result that arrives when no draft is open is dropped, as is a cancelled or empty one.
        if (request != PICK_PHOTOS || result != RESULT_OK || data == null || state.draft == null) return;
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        // A multiple selection arrives as ClipData; a single image may come only as getData(), so
        // both are read.
        if (clip != null) for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        else if (data.getData() != null) uris.add(data.getData());
        if (!uris.isEmpty()) state.importPhotos(uris);
    }

    private void record() {
        // A running recorder means this tap stops it; otherwise the tap starts one.
        if (recorder != null) {
            // stop() throws when nothing was recorded; the file then fails voice()'s own checks.
            try { recorder.stop(); } catch (RuntimeException ignored) { }
            recorder.release(); recorder = null;
            // Only the file name goes into the draft, which the draft store later resolves to a
            // path.
            state.edit("audio", recording.getName());
            render();
            return;
        }
        // Without permission the method asks for it and returns; onRequestPermissionsResult calls
        // record() again once it is granted.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) { requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO); return; }
        // Each recording gets a new .m4a file in the draft's media folder.
        recording = state.drafts.newMedia(".m4a");
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(recording.getAbsolutePath());
            recorder.prepare(); recorder.start();
        } catch (IOException | RuntimeException e) {
            // A failed setup releases the recorder and clears the field, so the next tap starts a
            // new attempt.
            recorder.release(); recorder = null;
            state.fail("Não foi possível usar o microfone. Tenta novamente.");
            return;
        }
        // Redraws so the button now reads "Parar gravação".
        render();
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        if (request == RECORD_AUDIO && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) record();
    }

    /**
     * Returns the view so callers can colour a message line.
     */
    private TextView text(ViewGroup parent, String value) {
        TextView view = new TextView(this);
        view.setText(value);
        parent.addView(view);
        return view;
    }

    private void button(ViewGroup parent, String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(view -> action.run());
        parent.addView(button);
    }

    /**
     * setText runs before the watcher is added, so the starting value never calls changed. After
     * that, every edit calls it, even a setText from code such as the tests.
     */
    private EditText field(ViewGroup parent, String hint, String value, Consumer<String> changed) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setText(value);
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable text) { changed.accept(text.toString()); }
        });
        parent.addView(field);
        return field;
    }

    /**
     * group.check uses the id the RadioGroup gives a button once it is added, so addView must come
     * before check. Clicks report the option key, for example "alta", never the label.
     */
    private void choice(ViewGroup parent, String[][] options, String selected, Consumer<String> changed) {
        RadioGroup group = new RadioGroup(this);
        group.setOrientation(LinearLayout.HORIZONTAL);
        for (String[] option : options) {
            RadioButton button = new RadioButton(this);
            button.setText(option[1]);
            group.addView(button);
            if (option[0].equals(selected)) group.check(button.getId());
            button.setOnClickListener(view -> changed.accept(option[0]));
        }
        parent.addView(group);
    }

    private void image(ViewGroup parent, String url) {
        ImageView view = new ImageView(this);
        view.setAdjustViewBounds(true);
        // Each image gets the full width and a fixed height of 480 px; ImageLoader fills it.
        parent.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 480));
        ImageLoader.load(view, url);
    }

    private void photos(ViewGroup parent, JSONArray urls) { for (int i = 0; i < urls.length(); i++) image(parent, urls.optString(i)); }

    /**
     * Joins the items with ", ", so ["a","b"] becomes "a, b" and an empty array becomes "".
     */
    private static String join(JSONArray items) {
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) parts.add(items.optString(i));
        return String.join(", ", parts);
    }
}
