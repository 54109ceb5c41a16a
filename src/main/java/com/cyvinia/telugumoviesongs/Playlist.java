/*
 * Keeps an ordered track list with a cursor that previous and advance move according to the repeat
 * mode; shuffle reorders the list in place. Builder makes a screen's playlist from parallel
 * resource string arrays. PlaylistExpander runs on a worker thread and swaps each remote .m3u or
 * .pls track for the live streams it lists; another thread can stop it through cancel, a volatile
 * flag and the open connection. PlaylistFile writes a copy of a playlist to JSON and reads one
 * back, and records its progress in a volatile state field.
 */
package com.cyvinia.telugumoviesongs;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a cursor (the current index, -1 for none), the repeat and shuffle
 * modes, and the identity (id) and folder the screens and the player share.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandPolicy { AUTOMATIC }

    /** MANUAL: the user asked for the next track. COMPLETED: the current track finished. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Public and unchecked: the screens and AudioService read and write them directly.
     */
    public String id, title, annotation, info, creator, image;
    /** The asset folder of the tracks: the part of the id before its last '/'. */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public ExpandPolicy expandPolicy;
    public String className;
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    /**
     * -1 means no current track. setCurrentIndex stores any value, so the getters go through
     * isValidIndex.
     */
    private int currentIndex = -1;

    Playlist(String id) {
        this.id = id;
        // For example, the id "a/b/list" gives the folder "a/b", which AudioService puts in front
        // of an asset track's url.
        this.folder = folderOf(id);
    }

    static String folderOf(String path) {
        // A null id, or one without a slash, gives "". A leading slash also gives "", because "/x"
        // has its slash at 0 and the substring is empty.
        int slash = path == null ? -1 : path.lastIndexOf('/');
        return slash < 0 ? "" : path.substring(0, slash);
    }

    /** True when a track of the arrays is a remote playlist file, so the list must be expanded. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Only positions present in both arrays are checked; extra entries in the longer array are
        // ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromString(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Called before comparing playlists; there is nothing to prepare. */
    public static void prepare() {
    }

    public int size() {
        return tracks.size();
    }

    public AudioItem getItem(int index) {
        // An out-of-range index gives null, not an exception, so getCurrentItem is null while the
        // index is -1.
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Not range-checked: an out-of-range value makes getCurrentItem return null, and advance
        // counts on from it as a plain number.
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    public boolean isCurrentTrack(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    public String getTrackUrl(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            // The first match wins; -1 when there is none.
            if (tracks.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < tracks.size(); i++) {
            // Exact string match; a null url never matches.
            if (url != null && url.equals(tracks.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves back one track; before the first it wraps to the last with ALL_TRACKS and stays on the
     * first otherwise. Returns false when the index did not move to another track.
     */
    public boolean previous() {
        if (tracks.isEmpty()) {
            return false;
        }
        // Example with 3 tracks: from -1 the index goes to 0. From 2 it goes to 1. From 0 it goes
        // to 2 with ALL_TRACKS, and otherwise returns false and stays at 0. ONE_TRACK plays no
        // part here.
        int index = currentIndex - 1;
        if (currentIndex < 0) {
            index = 0;
        } else if (index < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            index = tracks.size() - 1;
        }
        currentIndex = index;
        return true;
    }

    /**
     * Moves on one track. A COMPLETED track is played again with ONE_TRACK; after the last track
     * the index wraps to the first with ALL_TRACKS and stays
     * otherwise. Returns false when there is no track to go on to.
     */
    public boolean advance(AdvanceReason reason) {
        if (tracks.isEmpty()) {
            return false;
        }
        // Only a COMPLETED track repeats under ONE_TRACK; a MANUAL next still moves on. Returning
        // true with the index unchanged makes AudioService replay the same index.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        // Example with 3 tracks: from -1 the index goes to 0. From 2 the next index is 3, which is
        // out of range, so ALL_TRACKS wraps to 0 while OFF and ONE_TRACK return false and leave
        // the index at 2.
        int index = currentIndex + 1;
        if (index >= tracks.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            index = 0;
        }
        currentIndex = index;
        return true;
    }

    /** In SHUFFLE mode, puts the tracks in a random order; the current track stays current. */
    public void shuffle() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return;
        }
        AudioItem current = getCurrentItem();
        // The list itself is reordered, so every index changes, and advance then walks the new
        // order. The current track is found again with List.indexOf, which compares with equals.
        // With no current track the index stays as it was, for example -1.
        Collections.shuffle(tracks);
        if (current != null) {
            currentIndex = tracks.indexOf(current);
        }
    }

    /** The same playlist (same id), in this or another instance. */
    public boolean isSameAs(Playlist other) {
        // Instances whose ids are both null are the same only when they are the very same object.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** This very instance. */
    public boolean matches(Object other) {
        return other == this;
    }

    /** The same tracks in the same order. */
    public boolean hasSameTracks(Playlist other) {
        if (other == this) {
            return true;
        }
        // Sizes are compared first, then the tracks pair by pair.
        if (other == null || other.tracks.size() != tracks.size()) {
            return false;
        }
        for (int i = 0; i < tracks.size(); i++) {
            if (!tracks.get(i).isSameAs(other.tracks.get(i))) {
                return false;
            }
        }
        return true;
    }

    private Playlist copy() {
        Playlist p = new Playlist(id);
        p.title = title;
        p.annotation = annotation;
        p.info = info;
        p.creator = creator;
        p.image = image;
        p.folder = folder;
        p.repeatMode = repeatMode;
        p.shuffleMode = shuffleMode;
        p.playerState = playerState;
        p.expandPolicy = expandPolicy;
        p.className = className;
        for (AudioItem item : tracks) {
            // The copy gets its own track list, so adding to or shuffling one playlist leaves the
            // other's order alone.
            p.tracks.add(item.copy());
        }
        p.currentIndex = currentIndex;
        return p;
    }

    /** Builds a screen's playlist: from its four track arrays, or empty as the pattern to expand. */
    public static class Builder {
        /** The playlist's id, "Audio2764xx/playlist_..."; its folder is the part before the last '/'. */
        public String path;
        public ExpandPolicy expandPolicy;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String className;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        public Builder(Context context) {
        }

        public Builder withResourceIdArrays(Context context, int filesResId, int titlesResId,
                                            int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            // The files array sets the track count. Shorter titles, descriptions or types arrays
            // give null through at, and longer ones are cut off.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(types, i)));
            }
            return this;
        }

        public Playlist build() {
            // The cursor starts at -1, and a null mode leaves the Playlist's default (OFF,
            // SEQUENTIAL) in place.
            Playlist playlist = new Playlist(path);
            playlist.expandPolicy = expandPolicy;
            playlist.className = className;
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            for (AudioItem item : tracks) {
                playlist.tracks.add(item.copy());
            }
            return playlist;
        }
    }

    static String at(String[] values, int index) {
        // A null array, or an index past its end, gives null, so the parallel arrays may differ in
        // length.
        return values != null && index < values.length ? values[index] : null;
    }

    /**
     * Expands a playlist's tracks on the calling (worker) thread: each `playlist` track is a
     * remote .m3u or .pls file, fetched over HTTP; the streams it lists take its place as `live`
     * tracks. The other tracks are kept as they are.
     */
    public static class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE }

        public String annotation, info, creator, image;
        private final String id, title;
        private String[] files, titles, descriptions, types;
        /**
         * Volatile because cancel and the is-methods are called from other threads while build
         * runs on the worker.
         */
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** The expanded playlist, or null when a fetch failed or the expander was cancelled. */
        public Playlist build() {
            state = State.RUNNING;
            try {
                Playlist playlist = new Playlist(id);
                playlist.title = title;
                playlist.annotation = annotation;
                playlist.info = info;
                playlist.creator = creator;
                playlist.image = image;
                playlist.expandPolicy = ExpandPolicy.AUTOMATIC;
                // Cancellation is checked before each track, so a cancel stops the loop at the
                // next track.
                for (int i = 0; files != null && i < files.length && !cancelled; i++) {
                    AudioItem item = new AudioItem(files[i], at(titles, i), at(descriptions, i), at(types, i));
                    if (item.source != AudioItem.TrackType.PLAYLIST) {
                        playlist.tracks.add(item);
                        continue;
                    }
                    // Each playlist track is replaced, in place, by every stream its file lists; a
                    // stream without a title takes the playlist track's title. A failed fetch or
                    // parse throws IOException, and the whole build then returns null.
                    for (String[] stream : parse(fetch(item.url), item.url)) {
                        playlist.tracks.add(new AudioItem(stream[0],
                                stream[1] != null ? stream[1] : item.title, item.description, "live"));
                    }
                }
                // A cancel after the last fetch still yields null, not a partial playlist.
                return cancelled ? null : playlist;
            } catch (IOException e) {
                // When cancelled, the exception is the expected result of cancel disconnecting the
                // connection, so it is not printed.
                if (!cancelled) {
                    e.printStackTrace();
                }
                return null;
            } finally {
                state = State.DONE;
            }
        }

        private String fetch(String url) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Published before connecting so that cancel can disconnect it mid-request. The check
            // below catches a cancel that read the field just before it was set.
            connection = c;
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            try {
                if (cancelled) {
                    throw new IOException("cancelled");
                }
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
                }
                // readAll closes the stream, and the body is decoded as UTF-8.
                return new String(readAll(c.getInputStream()), "UTF-8");
            } finally {
                // Cleared once done, so a later cancel does not touch a finished connection.
                c.disconnect();
                connection = null;
            }
        }

        /** The {url, title or null} entries of an .m3u or .pls text; relative urls resolved. */
        static List<String[]> parse(String text, String base) throws IOException {
            List<String[]> streams = new ArrayList<String[]>();
            // The text is taken as .pls when it starts with "[playlist]" in any case, ignoring
            // leading blanks; otherwise it is read as .m3u.
            boolean pls = text.trim().toLowerCase().startsWith("[playlist]");
            List<String> plsTitles = new ArrayList<String>();
            String title = null;
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                int eq = line.indexOf('=');
                if (pls && eq > 0) {
                    String key = line.substring(0, eq).toLowerCase();
                    String value = line.substring(eq + 1).trim();
                    if (key.startsWith("file")) {
                        // Relative entries are resolved against the playlist's own URL. A
                        // malformed one throws MalformedURLException, an IOException, which fails
                        // the whole parse.
                        streams.add(new String[] { new URL(new URL(base), value).toString(), key.substring(4) });
                    } else if (key.startsWith("title")) {
                        plsTitles.add(key.substring(5) + "=" + value);
                    }
                } else if (!pls && line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // An .m3u line "#EXTINF:-1,Name" sets the title "Name" for the next url line
                    // only; other # lines are skipped.
                    title = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (!pls && line.length() > 0 && !line.startsWith("#")) {
                    streams.add(new String[] { new URL(new URL(base), line).toString(), title });
                    title = null;
                }
            }
            // Each stream's number is swapped for its title. "1" matches "1=Radio" and gives
            // "Radio", but not "10=..." because of the "=". With no match the title is null, and
            // with several matches the last one wins.
            if (pls) {
                for (String[] stream : streams) {
                    String number = stream[1];
                    stream[1] = null;
                    for (String t : plsTitles) {
                        if (t.startsWith(number + "=")) {
                            stream[1] = t.substring(number.length() + 1);
                        }
                    }
                }
            }
            // A file with no streams counts as a failure, just like a failed fetch.
            if (streams.isEmpty()) {
                throw new IOException("No streams in " + base);
            }
            return streams;
        }

        public void cancel() {
            cancelled = true;
            // Read once into a local, because fetch may set the field to null at the same time.
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Reads until the stream ends and closes it even when a read fails.
     */
    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Writes a playlist to, and reads it from, a JSON file in the app's private files: the save
     * time, the playlist's fields and modes, its current index and its tracks.
     */
    public static class PlaylistFile {
        public enum FileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile FileState state = FileState.PENDING;
        /** The save time stored in the file, epoch milliseconds. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        /** Takes a copy, so the screen may go on changing the playlist while it is saved. */
        public PlaylistFile(Playlist playlist) {
            // The copy is taken here, at construction; later changes to the screen's playlist are
            // not saved.
            this.playlist = playlist.copy();
        }

        /** Throws FileNotFoundException when there is no such file, IOException when it is unreadable. */
        public void load(Context context, String filename) throws IOException {
            // load gives up early when it finds CANCELLED, both before reading and after reading
            // the file.
            if (state == FileState.CANCELLED) {
                return;
            }
            state = FileState.RUNNING;
            try {
                // A missing file raises FileNotFoundException, an IOException, which sets FAILED
                // and is rethrown.
                JSONObject json = new JSONObject(new String(readAll(context.openFileInput(filename)), "UTF-8"));
                // A cancel while the file was read leaves timestamp and playlist untouched, and
                // the state stays CANCELLED.
                if (state == FileState.CANCELLED) {
                    return;
                }
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
                state = FileState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = FileState.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
        }

        public Playlist getPlaylist(Context context) {
            // Null until a load succeeds when the no-argument constructor was used.
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = FileState.RUNNING;
            try {
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("playlist", toJson(playlist));
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = FileState.DONE;
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean isFailed() {
            return state == FileState.FAILED;
        }

        public boolean isPending() {
            return state == FileState.PENDING;
        }

        public boolean isRunning() {
            return state == FileState.RUNNING;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            // With org.json, putting a null value leaves the key out, so null fields are absent
            // from the file and string() reads them back as null. Enums are stored by name().
            json.put("id", p.id).put("title", p.title).put("annotation", p.annotation)
                    .put("info", p.info).put("creator", p.creator).put("image", p.image)
                    .put("folder", p.folder).put("repeatMode", p.repeatMode.name())
                    .put("shuffleMode", p.shuffleMode.name()).put("playerState", p.playerState.name())
                    .put("currentIndex", p.currentIndex).put("className", p.className);
            // Written only when set; fromJson reads it only when the key is present.
            if (p.expandPolicy != null) {
                json.put("expandPolicy", p.expandPolicy.name());
            }
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.tracks) {
                tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year).put("type", item.type));
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // The constructor derives the folder from the id, but the stored folder read below
            // replaces it.
            Playlist p = new Playlist(string(json, "id"));
            p.title = string(json, "title");
            p.annotation = string(json, "annotation");
            p.info = string(json, "info");
            p.creator = string(json, "creator");
            p.image = string(json, "image");
            p.folder = string(json, "folder");
            p.className = string(json, "className");
            // A missing mode falls back to its default; an unknown name throws
            // IllegalArgumentException, which load turns into IOException.
            p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", "OFF"));
            p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", "SEQUENTIAL"));
            p.playerState = AudioService.PlayerState.valueOf(json.optString("playerState", "Stopped"));
            if (json.has("expandPolicy")) {
                p.expandPolicy = ExpandPolicy.valueOf(json.getString("expandPolicy"));
            }
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(string(t, "url"), string(t, "title"),
                        string(t, "description"), string(t, "type"));
                item.artist = string(t, "artist");
                item.album = string(t, "album");
                item.year = string(t, "year");
                p.tracks.add(item);
            }
            // A missing index gives -1; the value is not checked against the track count.
            p.currentIndex = json.optInt("currentIndex", -1);
            return p;
        }

        private static String string(JSONObject json, String key) {
            // isNull is true both for a missing key and for JSON null, so both read as null; any
            // other value comes back as its string form.
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
