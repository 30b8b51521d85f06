package com.alvevel.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.Function;

/**
 * Decodes photos at a size a screen can show, and copies picked images into a draft as JPEG.
 */
final class MediaFiles {
    static Bitmap decode(byte[] bytes) { return sampled(options -> BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options), 1280); }

    static Bitmap thumbnail(File file) { return sampled(options -> BitmapFactory.decodeFile(file.getAbsolutePath(), options), 1280); }

    static File importPhoto(Context context, Uri uri, File target) throws IOException {
        byte[] bytes;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException("Não foi possível ler a fotografia escolhida.");
            bytes = ApiClient.read(input, 40 * 1024 * 1024);
        }
        Bitmap bitmap = sampled(options -> BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options), 3200);
        if (bitmap == null) throw new IOException("Não foi possível ler a fotografia escolhida.");
        // The longer side is at most 1600 px before it is written as JPEG.
        float scale = 1600f / Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (scale < 1) bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
        try (FileOutputStream output = new FileOutputStream(target)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output)) throw new IOException("Não foi possível guardar a fotografia.");
        }
        return target;
    }

    /**
     * Reads the size first, then decodes at the power-of-two sample that keeps the longer side
     * near side pixels. Gives null when the bytes are not an image.
     */
    private static Bitmap sampled(Function<BitmapFactory.Options, Bitmap> decoder, int side) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true; decoder.apply(options);
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;
        options.inJustDecodeBounds = false; options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= side) options.inSampleSize *= 2;
        return decoder.apply(options);
    }
}
