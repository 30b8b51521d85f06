package com.alvevel.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

/**
 * Keeps the bearer token in the app's SharedPreferences, so a session survives app starts.
 */
final class SessionStore {
    private final SharedPreferences preferences;

    SessionStore(Context context) { preferences = context.getSharedPreferences("session", Context.MODE_PRIVATE); }

    String token() { return preferences.getString("token", null); }

    void save(String token) throws IOException {
        // commit() reports whether the token reached the disk.
        if (!preferences.edit().putString("token", token).commit()) throw new IOException("Não foi possível guardar a sessão.");
    }

    void clear() { preferences.edit().remove("token").commit(); }
}
