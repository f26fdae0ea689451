package com.brareno.base.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads images from the network into image views.
 */
public class PPImageUtil {
    public interface ImageLoadingListener {
        void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);

        void onLoadingFailed(String imageUri, View view, Exception error);
    }

    private PPImageUtil() {}

    /** Readies the loader at the SDK's start; images are fetched when shown, so nothing is kept ahead. */
    public static void initialize(Context context) {
    }

    /**
     * Downloads the image off the main thread, then shows it in the view and tells the listener on
     * the main thread.
     */
    public static void displayImageBanner(final String url, final ImageView imageView, final ImageLoadingListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                final Bitmap bitmap = download(url);
                main.post(() -> {
                    imageView.setImageBitmap(bitmap);
                    listener.onLoadingComplete(url, imageView, bitmap);
                });
            } catch (final Exception e) {
                main.post(() -> listener.onLoadingFailed(url, imageView, e));
            }
        }, "pp-image").start();
    }

    private static Bitmap download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try (InputStream in = connection.getInputStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("not an image: " + url);
            }
            return bitmap;
        } finally {
            connection.disconnect();
        }
    }
}
