/*
 * Loads a bitmap into an ImageView off the main thread, from an https URL or an absolute local
 * path, through a shared 16 MiB memory cache sized in bitmap bytes. The view's tag records the
 * last URL requested. A result that arrives for an older URL or a detached view is dropped, so
 * recycled views don't show the wrong image. Failures and any other URL form show a placeholder
 * with a spoken description.
 */
package com.alvevel.app;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class ImageLoader {
    /**
     * Up to three images load at once for all views.
     */
    private static final ExecutorService workers = Executors.newFixedThreadPool(3);
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };

    static void load(ImageView view, String url) {
        // Clears the previous image and description at once, so a recycled view shows nothing
        // while it loads.
        view.setTag(url); view.setImageDrawable(null); view.setContentDescription(null);
        Bitmap cached = cache.get(url);
        if (cached != null) { view.setImageBitmap(cached); return; }
        workers.submit(() -> {
            Bitmap bitmap = null;
            try {
                // Other URL forms leave bitmap null and end on the placeholder.
                if (url.startsWith("https://")) {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(15000); connection.setReadTimeout(20000);
                    try (InputStream input = connection.getInputStream()) {
                        bitmap = MediaFiles.decode(ApiClient.read(input, 15 * 1024 * 1024));
                    } finally { connection.disconnect(); }
                } else if (url.startsWith("/")) bitmap = MediaFiles.thumbnail(new File(url));
            } catch (Exception ignored) {
                // A failed load falls through to the placeholder below.
            }
            // Only successful loads are cached, so a failed image is fetched again on the next
            // load call.
            if (bitmap != null) cache.put(url, bitmap);
            Bitmap result = bitmap;
            main.post(() -> {
                if (!url.equals(view.getTag()) || !view.isAttachedToWindow()) return;
                if (result != null) view.setImageBitmap(result);
                else {
                    view.setImageResource(android.R.drawable.ic_menu_report_image);
                    view.setContentDescription("Fotografia indisponível. Toca para voltar a abrir.");
                }
            });
        });
    }
}
