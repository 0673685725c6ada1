/*
 * Downloads one stream into the app's private downloads folder on a background thread and records
 * it in DownloadSQL. path() later turns a dlid back into a playable file URI. download() takes a
 * format object with url, filename, dlid and videoId, and shows one toast when it starts and
 * another when it ends. A row is written only after the whole body is on disk, and path() returns
 * the stored file only while that file still exists.
 */
package com.misatix.minecraft.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.misatix.minecraft.R;
import com.misatix.minecraft.network.UtilsNetwork;
import com.misatix.minecraft.sql.DownloadSQL;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/** Downloads a format into the app's files and finds finished downloads again. */
public class DownloadUtils {
    private Context context;
    private DownloadSQL downloadDB;

    public DownloadUtils(Context context) {
        this.context = context;
        downloadDB = new DownloadSQL(context);
    }

    public String path(String dlid) {
        String file = dlid != null ? downloadDB.file(dlid) : null;
        return file != null && new File(file).exists() ? "file://" + file : null;
    }

    public void download(JSONObject format) {
        final String url = format.optString("url");
        // optString returns empty strings for missing keys rather than null.
        final String filename = format.optString("filename");
        final String dlid = format.optString("dlid");
        final String videoId = format.optString("videoId");
        final File file = new File(context.getFilesDir(), "downloads/" + filename);
        toast(R.string.download_started, filename);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean done = false;
                try {
                    Request request = new Request.Builder().url(url).build();
                    Response response = new UtilsNetwork(context).builder().build().newCall(request).execute();
                    try {
                        if (response.isSuccessful() && response.body() != null) {
                            // Creates the downloads folder on first use.
                            file.getParentFile().mkdirs();
                            BufferedSink sink = Okio.buffer(Okio.sink(file));
                            try {
                                // Streams the body straight into the file without holding it in
                                // memory.
                                sink.writeAll(response.body().source());
                            } finally {
                                sink.close();
                            }
                            // done also depends on the database insert, so the success toast needs
                            // both the file and its record.
                            done = downloadDB.add(dlid, videoId, file.getAbsolutePath());
                        }
                    } finally {
                        // Releases the connection whether or not the body was read.
                        response.close();
                    }
                } catch (IOException | RuntimeException e) {
                    // Removes a partly written file so that path() never finds a truncated
                    // download. A non-success status never reaches this line, and nothing was
                    // written in that case.
                    file.delete();
                }
                // Shown on every outcome; it is called from the worker thread and relies on
                // toast() to reach the main thread.
                toast(done ? R.string.download_done : R.string.download_failed, filename);
            }
        }).start();
    }

    private void toast(final int id, final String filename) {
        // A toast needs a thread with a looper, so the call is posted to the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The string resources take the filename as their format argument.
                Toast.makeText(context, context.getString(id, filename), Toast.LENGTH_LONG).show();
            }
        });
    }
}
