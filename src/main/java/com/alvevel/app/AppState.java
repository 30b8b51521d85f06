/*
 * Holds the app's screen state and drives every network request and draft operation behind it. UI
 * code reads the fields, calls the action methods, and is told to redraw through listener via
 * changed(). Each action runs its blocking work through task on the single worker thread and
 * applies the result on the main thread; busy stops a second task from starting while one runs.
 * The draft for a new report or a resolution lives in draft and is written by a DraftStore scoped
 * to user and project, with edits batched by a 300 ms delay and flushed before navigation, logout
 * and submission. close must be called last: afterwards no task starts and pending results are
 * dropped.
 */
package com.alvevel.app;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppState {
    final Handler main = new Handler(Looper.getMainLooper());
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final Context context;
    final SessionStore sessions;
    final ApiClient api;
    /**
     * Called by changed() to ask the UI to redraw; close() sets it to null.
     */
    Runnable listener;
    private boolean closed;

    /**
     * The screen values used below are "login", "projects", "reports", "detail", "create" and
     * "resolve".
     */
    String screen = "login", error = "", notice = "", progress = "";
    String query = "", status = "", loginMode = "email", email = "", phone = "+351", otp = "", guestName = "";
    JSONObject user, project, detail, draft;
    JSONArray projects = new JSONArray(), reports = new JSONArray();
    DraftStore drafts;
    /**
     * uncertainSave mirrors the draft's own "uncertainSave" flag, so the UI can tell that a report
     * post may have reached the server even though no answer came back.
     */
    boolean busy, codeSent, uncertainSave;
    /**
     * start reads this only when the routed action is "resolve"; when it is empty, start loads the
     * report list instead.
     */
    String restoredReportCode = "";
    /**
     * Epoch milliseconds before which requestCode refuses to ask for another SMS.
     */
    long resendAt;
    /**
     * Kept as one Runnable instance so removeCallbacks can cancel a delayed save that is still
     * pending.
     */
    private final Runnable persist = this::flushDraft;

    AppState(Context context) {
        // The application context is stored instead of the one passed in, so holding it does not
        // keep an activity alive.
        this.context = context.getApplicationContext();
        sessions = new SessionStore(context);
        api = new ApiClient(sessions);
    }

    void changed() { if (listener != null) listener.run(); }

    /**
     * Without a stored token, start goes straight to login. Otherwise it loads the user and
     * projects and looks for a project whose slug matches routedProject. On a match it opens a
     * new-report draft, opens restoredReportCode for resolution, or loads the project's reports.
     * With no match it stays on the project list.
     */
    void start(JSONObject routedProject, String routedAction) {
        if (sessions.token() == null) { screen = "login"; changed(); return; }
        screen = "projects";
        task("A abrir a tua conta…", true, () -> Json.object("user", api.get("/api/auth/me"), "projects", api.list("/api/obras")), loaded -> {
            user = loaded.optJSONObject("user"); projects = Json.array(loaded, "projects");
            if (routedProject != null) for (int i = 0; i < projects.length(); i++) {
                JSONObject item = projects.optJSONObject(i);
                if (Json.text(item, "slug").equals(Json.text(routedProject, "slug"))) {
                    project = item;
                    // Each return leaves the callback, so only the first project with a matching
                    // slug is used.
                    if ("create".equals(routedAction)) { newReport(); return; }
                    if ("resolve".equals(routedAction) && !restoredReportCode.isEmpty()) {
                        // This nested task can start because task clears busy before it runs the
                        // callback.
                        task("A abrir resolução…", true, () -> api.get(reportPath() + "/" + ApiClient.segment(restoredReportCode)), loadedReport -> {
                            detail = loadedReport;
                            beginResolution();
                        });
                        return;
                    }
                    loadReports();
                    return;
                }
            }
        });
    }

    void login(String password) {
        if (email.trim().isEmpty() || password.isEmpty()) { fail("Indica o email e a palavra-passe."); return; }
        // requiresSession is false, so a 401 for wrong credentials only shows the server's message
        // and does not clear the session.
        task("A entrar…", false, () -> authenticate(api.post("/api/auth/login", Json.object("email", email.trim(), "password", password), false)), this::loggedIn);
    }

    void magic(String token) {
        // The token must be exactly 64 hex characters; anything else is rejected before any
        // request is made.
        if (token == null || !token.matches("[A-Fa-f0-9]{64}")) {
            fail("Este Magic Link não é válido. Cola o link completo que recebeste.");
            return;
        }
        // Saves the current user's draft before loggedIn drops the in-memory draft references.
        flushDraft();
        task("A validar o acesso…", false, () -> authenticate(api.post("/api/auth/magic-link", Json.object("token", token), false)), this::loggedIn);
    }

    /**
     * Runs on the worker thread. A response without "token" throws a JSONException, which task
     * reports with its generic message. A storage failure is rethrown as an IOException so that
     * task shows its readable message.
     */
    private JSONObject authenticate(JSONObject result) throws Exception {
        String token = result.getString("token");
        try { sessions.save(token); } catch (Exception e) { throw new IOException("Não foi possível guardar o acesso. Tenta entrar novamente.", e); }
        return result;
    }

    private void loggedIn(JSONObject result) {
        // Only the in-memory references are dropped; draft files stay on disk under their own user
        // and project scope.
        user = result.optJSONObject("user"); project = null; detail = null; draft = null; drafts = null;
        loginMode = "email"; otp = ""; codeSent = false; error = ""; screen = "projects"; loadProjects();
    }

    void requestCode() {
        if (System.currentTimeMillis() < resendAt) { fail("Aguarda um minuto antes de pedir outro código."); return; }
        task("A pedir o SMS…", false, () -> api.post("/api/auth/otp/request", Json.object("phoneNumber", phone.trim()), false), result -> {
            // retryAfterSeconds defaults to 60. For example, 45 gives now + 45000 ms; the 1000L
            // keeps the multiplication in long arithmetic.
            codeSent = true; resendAt = System.currentTimeMillis() + result.optInt("retryAfterSeconds", 60) * 1000L;
            notice = "Se o teu número tem acesso à obra, vais receber um código por SMS.";
        });
    }

    void verifyCode() {
        // Accepts exactly six ASCII digits.
        if (!otp.matches("[0-9]{6}")) { fail("Indica os seis algarismos do SMS."); return; }
        task("A confirmar o código…", false, () -> authenticate(api.post("/api/auth/otp/verify", Json.object("phoneNumber", phone.trim(), "code", otp, "name", guestName.trim()), false)), this::loggedIn);
    }

    void logout() {
        flushDraft();
        // clearSession runs only when the request succeeds. A 401 still clears the session through
        // task because requiresSession is true; any other failure leaves the user logged in with
        // an error.
        task("A terminar sessão…", true, () -> { api.request("POST", "/api/auth/logout", null, true); return true; }, done -> clearSession());
    }

    private void clearSession() {
        // The stored token and all in-memory state are cleared, but draft files on disk are not
        // deleted.
        sessions.clear(); user = null; project = null; detail = null; draft = null; drafts = null; projects = new JSONArray(); reports = new JSONArray(); screen = "login"; notice = "";
    }

    void loadProjects() {
        // Resets the search query and status filter used by visibleReports.
        screen = "projects"; query = ""; status = "";
        task("A carregar obras…", true, () -> Json.object("user", api.get("/api/auth/me"), "projects", api.list("/api/obras")), result -> {
            user = result.optJSONObject("user"); projects = Json.array(result, "projects");
        });
    }

    String slug() { return Json.text(project, "slug"); }
    String reportPath() { return "/api/obras/" + ApiClient.segment(slug()) + "/reports"; }

    /**
     * Empties the previous project's reports so they are not shown while the new list loads.
     */
    void selectProject(JSONObject item) { project = item; reports = new JSONArray(); query = ""; status = ""; loadReports(); }

    void loadReports() {
        if (project == null) { loadProjects(); return; }
        screen = "reports";
        task("A carregar ocorrências…", true, () -> api.list(reportPath() + "?type=ocorrencia"), result -> reports = result);
    }

    /**
     * The screen changes to "detail" only after the report loads; on failure the current screen
     * stays.
     */
    void openReport(String id) { task("A abrir ocorrência…", true, () -> api.get(reportPath() + "/" + ApiClient.segment(id)), result -> { detail = result; screen = "detail"; }); }

    void newReport() {
        // The scope is the user id plus the project slug, so each user keeps one new-report draft
        // per project. load returns the saved draft, or a fresh one with priority "media".
        drafts = new DraftStore(context, Json.text(user, "id"), slug());
        draft = drafts.load();
        uncertainSave = draft.optBoolean("uncertainSave", false);
        screen = "create"; notice = ""; error = "";
        changed();
    }

    void beginResolution() {
        flushDraft();
        // The scope adds ":resolve:" and the report id, e.g. slug "a" and report "42" give
        // "a:resolve:42". This keeps each report's resolution draft apart from the new-report
        // draft.
        drafts = new DraftStore(context, Json.text(user, "id"), slug() + ":resolve:" + Json.text(detail, "id"));
        draft = drafts.load(); screen = "resolve"; error = ""; notice = "";
        changed();
    }

    /**
     * The resolution draft stays on disk, so a later beginResolution restores it.
     */
    void leaveResolution() { flushDraft(); openReport(Json.text(detail, "id")); }

    /**
     * Each photo without a url is uploaded, and its url is saved into the draft at once, so a
     * retry skips photos already uploaded. The request is built once with a random requestId and
     * stored in the draft, so a retry after a server error or a lost connection resends the same
     * id. A failure below 500 drops the stored request so the next attempt rebuilds it. On success
     * the draft and its files are deleted.
     */
    void resolveReport() {
        flushDraft();
        task("A guardar resolução…", true, () -> {
            JSONObject request = draft.optJSONObject("resolutionRequest");
            if (request == null) {
                JSONArray photos = new JSONArray(), pending = Json.array(draft, "photos");
                for (int i = 0; i < pending.length(); i++) {
                    JSONObject photo = pending.getJSONObject(i); String url = Json.text(photo, "url");
                    if (url.isEmpty()) {
                        url = api.upload(slug(), drafts.media(photo.getString("file")));
                        Json.put(photo, "url", url); drafts.save(draft);
                    }
                    photos.put(url);
                }
                request = Json.object("requestId", UUID.randomUUID().toString(), "comment", Json.text(draft, "comment").trim(), "photos", photos);
                Json.put(draft, "resolutionRequest", request); drafts.save(draft);
            }
            try { return api.post(reportPath() + "/" + ApiClient.segment(Json.text(detail, "id")) + "/resolve", request, true); }
            catch (ApiClient.Failure e) { if (e.status < 500) { draft.remove("resolutionRequest"); drafts.save(draft); } throw e; }
        }, result -> {
            drafts.clear(); draft = null; drafts = null; detail = result; screen = "detail"; notice = "Ocorrência marcada como resolvida.";
        });
    }

    void edit(String key, Object value) {
        if (draft == null) return;
        Json.put(draft, key, value);
        // Each call restarts the 300 ms timer. Five keystrokes 100 ms apart therefore cause a
        // single write, 300 ms after the last one.
        main.removeCallbacks(persist); main.postDelayed(persist, 300);
    }

    boolean flushDraft() {
        // Cancels any delayed save and writes at once. It returns true only when the write
        // succeeded; a failure sets error but does not call changed().
        main.removeCallbacks(persist);
        if (drafts == null || draft == null) return false;
        try { drafts.save(draft); return true; }
        catch (IOException e) { error = "Não foi possível guardar o rascunho neste dispositivo."; return false; }
    }

    void discardDraft() {
        main.removeCallbacks(persist);
        // Deletes the draft file and its media before returning to the report list.
        if (drafts != null) drafts.clear();
        draft = null; drafts = null; uncertainSave = false; loadReports();
    }

    void prepareVoice() {
        flushDraft();
        // The recorded audio file is sent to the voice endpoint. Fields missing from the result
        // overwrite the draft with empty strings or empty arrays.
        task("A transcrever e preparar com IA…", true, () -> api.voice(slug(), drafts.media(Json.text(draft, "audio"))), result -> {
            for (String key : new String[] {"title", "description", "location", "priority", "transcript"}) Json.put(draft, key, Json.text(result, key));
            Json.put(draft, "specialties", Json.array(result, "specialties")); Json.put(draft, "corrections", Json.array(result, "corrections")); Json.put(draft, "questions", Json.array(result, "questions"));
            notice = "Rascunho preparado. Revê o texto antes de guardar a ocorrência."; flushDraft();
        });
    }

    void importPhotos(List<Uri> uris) {
        // The limit counts photos already in the draft. For example, 7 existing plus 4 picked
        // rejects the whole selection.
        if (Json.array(draft, "photos").length() + uris.size() > 10) { fail("Podes juntar até 10 fotografias por ocorrência."); return; }
        task("A preparar fotografias…", true, () -> {
            List<String> names = new ArrayList<>();
            // Each picked image is copied into a new randomly named file in the draft directory;
            // only the file name is kept in the draft.
            for (Uri uri : uris) names.add(MediaFiles.importPhoto(context, uri, drafts.newMedia(".jpg")).getName());
            return names;
        }, names -> {
            JSONArray photos = Json.array(draft, "photos");
            for (String name : names) photos.put(Json.object("file", name));
            Json.put(draft, "photos", photos); flushDraft();
        });
    }

    void removePhoto(int index) {
        JSONArray photos = Json.array(draft, "photos");
        JSONObject photo = photos.optJSONObject(index);
        // The draft is saved without the photo before its file is deleted, and the file is kept
        // when that save fails, so the stored draft never points at a deleted file.
        photos.remove(index); Json.put(draft, "photos", photos);
        if (flushDraft() && photo != null) { try { drafts.media(Json.text(photo, "file")).delete(); } catch (IOException ignored) { } }
        changed();
    }

    void saveReport() {
        // Checks the trimmed title and description before anything is uploaded.
        if (Json.text(draft, "title").trim().isEmpty() || Json.text(draft, "description").trim().isEmpty()) { fail("Preenche o título e a descrição da ocorrência."); return; }
        flushDraft();
        task("A guardar ocorrência…", true, () -> {
            JSONArray urls = new JSONArray(), photos = Json.array(draft, "photos");
            for (int i = 0; i < photos.length(); i++) {
                JSONObject photo = photos.getJSONObject(i); String url = Json.text(photo, "url");
                // Uses the same per-photo upload and save as resolveReport, so a retry reuses urls
                // already stored.
                if (url.isEmpty()) { url = api.upload(slug(), drafts.media(photo.getString("file"))); Json.put(photo, "url", url); drafts.save(draft); }
                urls.put(url);
            }
            // priority falls back to "media", and status is always sent as "pendente".
            JSONObject request = Json.object("type", "ocorrencia", "title", Json.text(draft, "title").trim(), "description", Json.text(draft, "description").trim(), "location", Json.text(draft, "location").trim(), "priority", draft.optString("priority", "media"), "status", "pendente", "photos", urls, "specialties", Json.array(draft, "specialties"));
            // The flag is saved before posting. If the connection drops or the app stops after the
            // server has received the report, the draft still records that the save is uncertain.
            // Only a failure below 500 clears it again.
            Json.put(draft, "uncertainSave", true); drafts.save(draft);
            try { return api.post(reportPath(), request, true); }
            catch (ApiClient.Failure e) { if (e.status < 500) { Json.put(draft, "uncertainSave", false); drafts.save(draft); } throw e; }
        }, result -> { drafts.clear(); draft = null; drafts = null; uncertainSave = false; detail = result; screen = "detail"; notice = "Ocorrência guardada na obra."; });
    }

    List<JSONObject> visibleReports() {
        // Matches the query as a case-insensitive substring of id, title, description and
        // location, lower-cased with a Portuguese locale. The status must match exactly unless it
        // is empty. An empty query matches every report; for example, "Piso" matches the location
        // "piso 2".
        List<JSONObject> result = new ArrayList<>(); String needle = query.toLowerCase(new Locale("pt"));
        for (int i = 0; i < reports.length(); i++) {
            JSONObject report = reports.optJSONObject(i); if (report == null) continue;
            String text = (Json.text(report, "id") + " " + Json.text(report, "title") + " " + Json.text(report, "description") + " " + Json.text(report, "location")).toLowerCase(new Locale("pt"));
            if ((status.isEmpty() || status.equals(Json.text(report, "status"))) && text.contains(needle)) result.add(report);
        }
        return result;
    }

    void fail(String message) { error = message; changed(); }

    <T> void task(String title, boolean requiresSession, Callable<T> action, Consumer<T> then) {
        // A call made while busy or after close() is ignored silently. requiresSession decides
        // whether a 401 ends the session.
        if (busy || closed) return;
        busy = true; error = ""; progress = title; changed();
        worker.submit(() -> {
            try {
                T result = action.call();
                // The result is applied on the main thread and dropped if close() ran in the
                // meantime.
                main.post(() -> {
                    if (closed) return;
                    // busy is cleared before the callback runs, so a callback can chain another
                    // task, as start does.
                    busy = false;
                    try { then.accept(result); }
                    catch (Exception e) { error = "Não foi possível abrir os dados. Tenta novamente."; }
                    changed();
                });
            } catch (Exception e) {
                main.post(() -> {
                    if (closed) return;
                    busy = false;
                    if (e instanceof ApiClient.Failure failure) {
                        if (requiresSession && failure.status == 401) {
                            // Saves the draft, then clears the session, so the server's message
                            // appears on the login screen.
                            flushDraft(); clearSession();
                        }
                        error = failure.getMessage();
                    } else if (e instanceof SocketTimeoutException || e instanceof UnknownHostException || e instanceof ConnectException) {
                        error = "Não foi possível comunicar. Verifica a ligação à internet e tenta novamente.";
                    } else {
                        // IOException messages are shown as they are, which is why authenticate
                        // and DraftStore throw user-readable text.
                        error = e instanceof IOException ? e.getMessage() : "Não foi possível concluir. Tenta novamente.";
                    }
                    // Re-reads the flag from the draft, so after a failed post the uncertain state
                    // set by saveReport stays visible.
                    if (draft != null) uncertainSave = draft.optBoolean("uncertainSave", false);
                    changed();
                });
            }
        });
    }

    /**
     * The draft is flushed before closed is set. shutdown lets a running task finish, but its
     * result is then dropped.
     */
    void close() { flushDraft(); closed = true; listener = null; worker.shutdown(); }
}
