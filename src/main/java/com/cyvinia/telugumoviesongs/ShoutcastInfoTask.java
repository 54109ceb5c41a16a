package com.cyvinia.telugumoviesongs;

import android.os.AsyncTask;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads a live stream's status from the 7.html page of its server (same scheme, host and port as
 * the stream URL). The page holds one line of seven comma-separated fields: current listeners,
 * stream status, peak listeners, max listeners, unique listeners, bitrate and song title.
 * On failure the listener gets onDownloadError(streamUrl, code), then onShoutcastInfo(null):
 * code -1 when there is no usable page (bad URL, HTTP status other than 200), -2 when the network
 * fails, -3 when the page is not those seven fields.
 */
final class ShoutcastInfoTask extends AsyncTask<String, Void, ShoutcastInfo> implements TrackInfoLoader {

    interface Listener {

        void onShoutcastInfo(ShoutcastInfo info);

        void onDownloadError(String url, int code);
    }

    private static final int TIMEOUT = 10000;
    private static final int MAX_PAGE_LENGTH = 4096;

    private final Listener listener;
    private String url;
    private int errorCode;

    ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // A server answers other agents with the stream itself instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = -1;
                return null;
            }
            StringBuilder text = new StringBuilder();
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                char[] buffer = new char[1024];
                int count;
                while (text.length() < MAX_PAGE_LENGTH && (count = reader.read(buffer)) != -1) {
                    text.append(buffer, 0, count);
                }
            } finally {
                reader.close();
            }
            String[] fields = text.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
            if (fields.length != 7) {
                errorCode = -3;
                return null;
            }
            int[] numbers = new int[6];
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
            return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                    numbers[5], fields[6].trim());
        } catch (MalformedURLException e) {
            errorCode = -1;
        } catch (NumberFormatException e) {
            errorCode = -3;
        } catch (IOException e) {
            errorCode = -2;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onDownloadError(url, errorCode);
        }
        listener.onShoutcastInfo(info);
    }
}
