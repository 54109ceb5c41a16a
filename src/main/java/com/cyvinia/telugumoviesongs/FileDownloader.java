/*
 * Downloads each requested URI to its TO_PATH on the service's single worker thread, so requests
 * are handled strictly one after another. A CANCEL request is seen in onStartCommand as soon as it
 * arrives, and not only when its queue turn comes. It sets a flag that the running download reads
 * between reads, but only when its FROM_URI equals the URI being fetched. The two volatile fields
 * are the only state shared between the main thread and the worker.
 */
package com.cyvinia.telugumoviesongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, one request after another, through a ".part" file that is renamed
 * when complete. It reports DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR by broadcast.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.cyvinia.telugumoviesongs.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.cyvinia.telugumoviesongs.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.cyvinia.telugumoviesongs.extra.TO_PATH";

    /**
     * currentUri is null between downloads, so a cancel that arrives then, or one for a request
     * still waiting in the queue, matches nothing and is dropped.
     */
    private volatile String currentUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here because onHandleIntent runs queued intents one after another;
        // the flag reaches the running download, which checks it between reads.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null && fromUri.equals(currentUri)) {
                cancelled = true;
            }
        }
        // The CANCEL intent still goes on to the queue; onHandleIntent returns at once for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        File file = new File(toPath);
        // A finished download is only ever renamed into place, so an existing file is complete.
        if (file.exists() && !intent.getBooleanExtra("com.cyvinia.telugumoviesongs.extra.OVERWRITE", false)) {
            sendDownloaded(intent, fromUri, toPath);
            return;
        }
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        // Set before connecting, so a cancel sent during the connect or the response wait already
        // matches. The reset clears a flag that a cancel left after the previous download's last
        // read.
        currentUri = fromUri;
        cancelled = false;
        try {
            // The result is not checked: if the folder cannot be made, opening the .part file
            // fails and the request ends as ERROR.
            file.getParentFile().mkdirs();
            sendBroadcast(reply("DOWNLOADING", fromUri).putExtra(EXTRA_TO_PATH, toPath));
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.cyvinia.telugumoviesongs.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status other than 200, even another 2xx, ends as ERROR "HTTP <code>". The
            // finally block still disconnects and clears currentUri.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(fromUri, "HTTP " + code);
                return;
            }
            String type = connection.getContentType();
            // Parameters are cut off and the case is folded: "Audio/MPEG; charset=x" becomes
            // "audio/mpeg". A missing header gives "", which is refused only if the list holds "".
            type = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.cyvinia.telugumoviesongs.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                sendError(fromUri, "Unacceptable type " + type);
                return;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // The flag is checked before each read, so a cancel takes effect once the read
                // that is already blocking returns.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }
            // The target path only ever receives a complete .part by rename; a cancelled or failed
            // one is deleted.
            if (cancelled) {
                part.delete();
                sendBroadcast(reply("CANCELLED", fromUri));
            } else if (part.renameTo(file)) {
                sendDownloaded(intent, fromUri, toPath);
            } else {
                part.delete();
                sendError(fromUri, "Cannot write " + toPath);
            }
        } catch (Exception e) {
            // Any exception (a bad URL, the network, or a failed write) deletes the partial file
            // and reports the exception's toString as the message.
            part.delete();
            sendError(fromUri, e.toString());
        } finally {
            // Cleared whatever the outcome, so a cancel that arrives late no longer matches this
            // URI.
            currentUri = null;
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent reply(String broadcast, String fromUri) {
        Intent intent = new Intent("com.cyvinia.telugumoviesongs.FileDownloader.broadcast." + broadcast);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        return intent;
    }

    private void sendDownloaded(Intent request, String fromUri, String toPath) {
        // AUTOPLAY is copied from the request into the reply, so the receiver knows whether to
        // play what it asked for.
        boolean autoplay = request.getBooleanExtra("com.cyvinia.telugumoviesongs.extra.AUTOPLAY", false);
        sendBroadcast(reply("DOWNLOADED", fromUri).putExtra(EXTRA_TO_PATH, toPath)
                .putExtra("com.cyvinia.telugumoviesongs.extra.AUTOPLAY", autoplay));
    }

    private void sendError(String fromUri, String message) {
        sendBroadcast(reply("ERROR", fromUri).putExtra("com.cyvinia.telugumoviesongs.extra.ERROR_MESSAGE", message));
    }
}
