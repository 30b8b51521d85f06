/*
 * Persists one JSON draft and its media files in a private directory per user and scope. The
 * directory name is the SHA-256 hex of "userId:scope", so any scope string maps to a fixed-length
 * folder name. The draft is written through AtomicFile, so a failed write leaves the previous
 * version readable. newMedia creates media files and media resolves them back by name, refusing
 * paths outside the directory. clear removes the draft and every plain file directly inside the
 * directory.
 */
package com.alvevel.app;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONObject;

final class DraftStore {
    private final File directory;
    private final AtomicFile state;

    DraftStore(Context context, String userId, String scope) {
        // Any failure, including a directory that cannot be created, surfaces as an
        // IllegalStateException from the constructor.
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((userId + ":" + scope).getBytes(StandardCharsets.UTF_8));
            StringBuilder key = new StringBuilder();
            // 32 digest bytes become a 64-character hex name.
            for (byte value : digest) key.append(String.format("%02x", value));
            directory = new File(context.getFilesDir(), "drafts/" + key);
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Não foi possível guardar o rascunho.");
            state = new AtomicFile(new File(directory, "draft.json"));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    JSONObject load() {
        // Any exception while opening, reading or parsing, including a missing file, yields a
        // fresh draft with priority "media".
        try (InputStream input = state.openRead()) {
            return new JSONObject(new String(ApiClient.read(input, 1024 * 1024), StandardCharsets.UTF_8));
        } catch (Exception ignored) { return Json.object("priority", "media"); }
    }

    /**
     * Synchronized because AppState saves both from the worker thread during uploads and from the
     * main thread.
     */
    synchronized void save(JSONObject draft) throws IOException {
        FileOutputStream output = null;
        try {
            output = state.startWrite();
            output.write(draft.toString().getBytes(StandardCharsets.UTF_8));
            state.finishWrite(output);
        } catch (IOException e) {
            // failWrite discards the partial write and keeps the earlier file.
            if (output != null) state.failWrite(output);
            throw e;
        }
    }

    File newMedia(String extension) { return new File(directory, UUID.randomUUID() + extension); }

    /** Resolves only media files recorded inside this draft directory. */
    File media(String name) throws IOException {
        File file = new File(directory, name);
        // Compares canonical paths, so a name such as "../x" or one in a subfolder is rejected.
        if (!file.getCanonicalFile().getParentFile().equals(directory.getCanonicalFile()))
            throw new IOException("Ficheiro inválido.");
        return file;
    }

    void clear() {
        state.delete();
        File[] children = directory.listFiles();
        if (children != null) for (File child : children) if (child.isFile()) child.delete();
    }
}
