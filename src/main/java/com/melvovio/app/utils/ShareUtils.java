/*
 * Shares a post from a fragment. The task downloads the post's picture on a background thread into
 * the app's cache and turns the file into a content URI through a FileProvider. Back on the main
 * thread it builds a send intent with the post text and link and opens the system chooser. A
 * failed or absent picture still shares the text alone.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

import localization.Localizer;

public class ShareUtils {

    /**
     * Downloads the post's picture (the argument of execute, "" for none) into the cache and
     * offers the post's link, with the picture, to the apps that share.
     */
    public static class ShareTask extends AsyncTask<String, Void, Uri> {

        private final WeakReference<Fragment> fragmentRef;
        private final Context context;
        private final String url;
        private final String text;

        public ShareTask(Fragment fragment, String url, View view, DataRecord post) {
            fragmentRef = new WeakReference<>(fragment);
            // The application context lets the background step reach the cache directory without
            // holding the fragment, which is only weakly referenced.
            context = fragment.getContext().getApplicationContext();
            this.url = url;
            this.text = post.getOrDefault("PostText", "");
        }

        @Override
        protected Uri doInBackground(String... imageUrls) {
            if (StringUtils.isEmpty(imageUrls[0])) {
                return null;
            }
            try {
                // Every share writes to this same cache file, so a new picture replaces the
                // previous one.
                File file = new File(context.getCacheDir(), "shared/post.jpg");
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(ImageLoader.download(imageUrls[0]));
                }
                // The authority is the package name plus .share, and FileProvider resolves it only
                // if a provider is declared with that authority.
                return FileProvider.getUriForFile(context, context.getPackageName() + ".share", file);
            } catch (Exception e) {
                LogUtils.Logger.e("ShareTask", "Picture not shared: " + e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Uri picture) {
            Fragment fragment = fragmentRef.get();
            // The fragment may be gone or detached by the time the download ends; in that case
            // nothing is shown.
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }
            Intent share = new Intent(Intent.ACTION_SEND);
            // Example: text Hello and link x give Hello, a line break, then x; blank text gives
            // just the link.
            share.putExtra(Intent.EXTRA_TEXT, StringUtils.isEmpty(text) ? url : text + "\n" + url);
            share.setType("text/plain");
            if (picture != null) {
                share.putExtra(Intent.EXTRA_STREAM, picture);
                share.setType("image/*");
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            fragment.startActivity(Intent.createChooser(share, Localizer.getString("general_action_share")));
        }
    }
}
