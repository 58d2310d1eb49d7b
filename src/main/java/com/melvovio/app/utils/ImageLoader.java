package com.melvovio.app.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures from http and file addresses off the main thread and answers on it.
 */
public class ImageLoader {

    public interface Callback {
        void onSuccess();

        void onError();
    }

    public interface BitmapCallback {
        /**
         * @param bitmap the picture, or null when it could not be loaded
         */
        void onFloorplanLoaded(Bitmap bitmap);
    }

    private static final ExecutorService executor = Executors.newFixedThreadPool(2);

    public static void loadBitmap(final String url, final int width, final int height, final BitmapCallback callback) {
        executor.execute(() -> {
            final Bitmap bitmap = decode(url, width, height);
            new Handler(Looper.getMainLooper()).post(() -> callback.onFloorplanLoaded(bitmap));
        });
    }

    public static void loadImage(String url, BitmapCallback callback) {
        loadBitmap(url, 0, 0, callback);
    }

    public static void load(String url, final ImageView imageView, final Callback callback) {
        loadBitmap(url, 0, 0, bitmap -> {
            if (bitmap == null) {
                callback.onError();
            } else {
                imageView.setImageBitmap(bitmap);
                callback.onSuccess();
            }
        });
    }

    public static void load(ImageView imageView, String url) {
        loadResized(imageView, url, 0, 0);
    }

    public static void loadWithPlaceholder(ImageView imageView, String url, int placeholderRes) {
        imageView.setImageResource(placeholderRes);
        load(imageView, url);
    }

    public static void loadResized(final ImageView imageView, String url, int width, int height) {
        loadBitmap(url, width, height, bitmap -> {
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        });
    }

    static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return UrlUtils.readAll(in);
        }
    }

    /**
     * Decodes the picture fitted into width by height, its sides kept in proportion (0: full
     * size), so that pictures of one thing at other resolutions come out at the same size.
     */
    private static Bitmap decode(String url, int width, int height) {
        try {
            byte[] data = download(url);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int sample = 1;
            while (width > 0 && options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (width <= 0 || bitmap == null) {
                return bitmap;
            }
            float fit = Math.min(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
            return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * fit), Math.round(bitmap.getHeight() * fit), true);
        } catch (Exception e) {
            LogUtils.Logger.e("ImageLoader", "Could not load " + url + ": " + e);
            return null;
        }
    }
}
