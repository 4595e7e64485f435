/*
 * Stand-in for is.xyz.mpv.MPVLib, mpv's Android binding (libmpv through JNI), whose libraries are
 * built for Android devices only and can't load on this host. It is no player and draws nothing.
 * It keeps mpv's option/property table, reads the container of the file it is told to load with
 * Media3's extractors (duration, size, tracks), runs the play position on the wall clock at the set
 * speed, answers loadfile, seek, set, stop, sub-add and sub-reload, and sends the events and the
 * observed property changes on its own event thread, as mpv does. It holds only the members that
 * MpvPlayerEngine calls.
 */
package is.xyz.mpv;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;
import androidx.media3.common.C;
import androidx.media3.common.DataReader;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.extractor.DefaultExtractorInput;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;
import java.io.EOFException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class MPVLib {
    private MPVLib() {}

    public interface EventObserver {
        void eventProperty(String property);
        void eventProperty(String property, long value);
        void eventProperty(String property, boolean value);
        void eventProperty(String property, String value);
        void eventProperty(String property, double value);
        void event(int eventId);
    }

    public interface LogObserver {
        void logMessage(String prefix, int level, String text);
    }

    private static final int EVENT_START_FILE = 6, EVENT_END_FILE = 7, EVENT_FILE_LOADED = 8, EVENT_PLAYBACK_RESTART = 21;
    private static final int FORMAT_FLAG = 3, FORMAT_DOUBLE = 5;
    private static final int LOG_ERROR = 20, LOG_INFO = 40;
    private static final long TICK_MS = 100;

    private static final List<EventObserver> observers = new CopyOnWriteArrayList<>();
    private static final List<LogObserver> logObservers = new CopyOnWriteArrayList<>();
    private static final Map<String, Object> props = new HashMap<>();
    private static final Map<String, Integer> observed = new HashMap<>();
    /** mpv's event thread: opens files, runs the clock and calls the observers, in order. */
    private static ScheduledExecutorService events;
    private static Context context;
    private static int logLevel = -1;
    /** Bumped by each loadfile and stop, so the result of an older file's opening is dropped. */
    private static int generation;
    private static boolean fileActive, loaded;
    private static double position, duration = -1;
    private static long clockNanos;

    public static synchronized void create(Context ctx) {
        context = ctx.getApplicationContext();
        props.clear();
        observed.clear();
        fileActive = loaded = false;
        generation++;
        events = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "mpv-event");
            t.setDaemon(true);
            return t;
        });
    }

    public static synchronized void init() {
        props.put("idle-active", true);
        props.put("core-idle", true);
        props.put("pause", false);
        props.put("pause-for-cache", false);
        props.put("speed", 1.0);
        props.put("volume", 100.0);
        events.scheduleAtFixedRate(MPVLib::tick, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
    }

    public static synchronized void destroy() {
        generation++;
        fileActive = loaded = false;
        if (events != null) events.shutdownNow();
        events = null;
    }

    /** The stand-in renders nothing, so the surface is not kept. */
    public static void attachSurface(Surface surface) {}

    public static void detachSurface() {}

    public static void addObserver(EventObserver o) { observers.add(o); }

    public static void removeObserver(EventObserver o) { observers.remove(o); }

    public static void addLogObserver(LogObserver o) { logObservers.add(o); }

    public static void removeLogObserver(LogObserver o) { logObservers.remove(o); }

    public static synchronized void requestLogMessages(int level) { logLevel = level; }

    public static synchronized void setOptionString(String name, String value) { set(name, value); }

    public static synchronized void setPropertyString(String name, String value) { set(name, value); }

    public static synchronized void setPropertyDouble(String name, double value) { set(name, value); }

    public static synchronized void setPropertyBoolean(String name, boolean value) { set(name, value); }

    public static synchronized String getPropertyString(String name) {
        Object v = props.get(name);
        return v == null ? null : text(v);
    }

    public static synchronized Integer getPropertyInt(String name) {
        Double d = getPropertyDouble(name);
        return d == null ? null : d.intValue();
    }

    public static synchronized Double getPropertyDouble(String name) {
        Object v = props.get(name);
        if (v instanceof Number) return ((Number) v).doubleValue();
        try {
            return v == null ? null : Double.valueOf(v.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static synchronized Boolean getPropertyBoolean(String name) {
        Object v = props.get(name);
        return v == null ? null : flag(v);
    }

    /** format: 1 string, 3 flag, 5 double. Like mpv, the current value is sent at once. */
    public static synchronized void observeProperty(String name, int format) {
        observed.put(name, format);
        changed(name);
    }

    public static synchronized void command(String... args) {
        switch (args[0]) {
            case "loadfile": loadfile(args[1], args.length > 4 ? args[4] : ""); break;
            case "seek": seek(Double.parseDouble(args[1]), args.length > 2 ? args[2] : "relative"); break;
            case "set": set(args[1], args[2]); break;
            case "stop": endFile(true); break;
            case "sub-add": subAdd(args[1], args.length > 2 ? args[2] : "select"); break;
            case "sub-reload": break; // no subtitle is rendered, so there is nothing to read again
            default: throw new IllegalArgumentException("unknown command: " + args[0]);
        }
    }

    // ---- properties ----

    private static void set(String name, Object value) {
        switch (name) {
            case "pause": advanceClock(); value = flag(value); break;
            case "speed": advanceClock(); value = Double.valueOf(value.toString()); break;
            case "volume": value = Double.valueOf(value.toString()); break;
            // A track change returns before changed(), so an observer of vid, aid or sid gets no
            // notice in this stub, unlike mpv, which reports every change of an observed property.
            case "aid": case "sid": case "vid": select(name, value.toString()); return;
        }
        props.put(name, value);
        changed(name);
        if (name.equals("pause")) updateCoreIdle();
    }

    private static boolean flag(Object v) {
        return v instanceof Boolean ? (Boolean) v : "yes".equals(v.toString());
    }

    private static String text(Object v) {
        return v instanceof Boolean ? ((Boolean) v ? "yes" : "no") : v.toString();
    }

    /** Sends the property's new value to the observers if it is observed. */
    private static void changed(String name) {
        Integer format = observed.get(name);
        if (format == null) return;
        Object v = props.get(name);
        post(() -> {
            for (EventObserver o : observers) {
                if (v == null) o.eventProperty(name);
                else if (format == FORMAT_FLAG) o.eventProperty(name, flag(v));
                else if (format == FORMAT_DOUBLE) o.eventProperty(name, Double.parseDouble(v.toString()));
                else o.eventProperty(name, text(v));
            }
        });
    }

    private static void event(int id) {
        post(() -> {
            for (EventObserver o : observers) o.event(id);
        });
    }

    private static void log(int level, String prefix, String text) {
        if (level > logLevel) return;
        post(() -> {
            for (LogObserver o : logObservers) o.logMessage(prefix, level, text);
        });
    }

    private static void post(Runnable r) {
        if (events != null) events.execute(r);
    }

    private static void updateCoreIdle() {
        boolean idle = !loaded || flag(props.get("pause"));
        if (!Boolean.valueOf(idle).equals(props.get("core-idle"))) {
            props.put("core-idle", idle);
            changed("core-idle");
        }
    }

    // ---- tracks ----

    /** "vid", "aid" or "sid" to a track id: a number, "no", or "auto" (the default track, else the first; subtitles only when flagged). */
    private static void select(String name, String value) {
        String type = name.equals("aid") ? "audio" : name.equals("sid") ? "sub" : "video";
        Object id = value.equals("no") ? "no" : value.equals("auto") ? autoId(type) : Integer.valueOf(value);
        int count = trackCount();
        for (int i = 0; i < count; i++) {
            if (type.equals(props.get("track-list/" + i + "/type"))) {
                props.put("track-list/" + i + "/selected", id.equals(props.get("track-list/" + i + "/id")));
            }
        }
        props.put(name, id);
    }

    private static Object autoId(String type) {
        Object first = null;
        for (int i = 0; i < trackCount(); i++) {
            String p = "track-list/" + i + "/";
            if (!type.equals(props.get(p + "type"))) continue;
            if (flag(props.get(p + "default")) || flag(props.get(p + "forced"))) return props.get(p + "id");
            if (first == null) first = props.get(p + "id");
        }
        return first == null || type.equals("sub") ? "no" : first;
    }

    private static int trackCount() {
        Object n = props.get("track-list/count");
        return n == null ? 0 : (Integer) n;
    }

    private static void addTrack(String type, String title, String lang, String codec, boolean isDefault, boolean forced) {
        int i = trackCount();
        int id = 1;
        for (int j = 0; j < i; j++) {
            if (type.equals(props.get("track-list/" + j + "/type"))) id++;
        }
        String p = "track-list/" + i + "/";
        props.put(p + "type", type);
        props.put(p + "id", id);
        if (title != null) props.put(p + "title", title);
        if (lang != null) props.put(p + "lang", lang);
        props.put(p + "codec", codec);
        props.put(p + "default", isDefault);
        props.put(p + "forced", forced);
        props.put(p + "selected", false);
        props.put("track-list/count", i + 1);
    }

    /** mpv names codecs as FFmpeg does. */
    private static String codecName(String mime) {
        switch (mime) {
            case MimeTypes.VIDEO_H264: return "h264";
            case MimeTypes.VIDEO_H265: return "hevc";
            case MimeTypes.VIDEO_VP8: return "vp8";
            case MimeTypes.VIDEO_VP9: return "vp9";
            case MimeTypes.VIDEO_AV1: return "av1";
            case MimeTypes.VIDEO_MP4V: return "mpeg4";
            case MimeTypes.AUDIO_AAC: return "aac";
            case MimeTypes.AUDIO_MPEG: return "mp3";
            case MimeTypes.AUDIO_AC3: return "ac3";
            case MimeTypes.AUDIO_E_AC3: return "eac3";
            case MimeTypes.APPLICATION_SUBRIP: return "subrip";
            case MimeTypes.TEXT_SSA: return "ass";
            case MimeTypes.TEXT_VTT: return "webvtt";
            case MimeTypes.APPLICATION_TX3G: return "mov_text";
            case MimeTypes.APPLICATION_PGS: return "hdmv_pgs_subtitle";
            case MimeTypes.APPLICATION_VOBSUB: return "dvd_subtitle";
            case MimeTypes.APPLICATION_DVBSUBS: return "dvb_subtitle";
            default: return mime.substring(mime.indexOf('/') + 1).replace("x-", "");
        }
    }

    // ---- files ----

    private static void loadfile(String url, String options) {
        endFile(false);
        Map<String, String> opts = parseOptions(options);
        double start = opts.containsKey("start") ? Double.parseDouble(opts.get("start")) : 0;
        Map<String, String> headers = new HashMap<>();
        for (String h : opts.getOrDefault("http-header-fields", "").split(",")) {
            int c = h.indexOf(':');
            if (c > 0) headers.put(h.substring(0, c).trim(), h.substring(c + 1).trim());
        }
        int gen = ++generation;
        fileActive = true;
        props.put("idle-active", false);
        event(EVENT_START_FILE);
        log(LOG_INFO, "cplayer", "Playing: " + url);
        Context ctx = context;
        post(() -> {
            Probe probe = new Probe();
            try {
                probe.read(ctx, url, headers);
                opened(gen, url, start, probe, null);
            } catch (IOException | RuntimeException e) {
                opened(gen, url, start, null, e);
            }
        });
    }

    /** Comma-separated key=value pairs; a value may be quoted and then hold commas. */
    private static Map<String, String> parseOptions(String s) {
        Map<String, String> out = new HashMap<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (char ch : (s + ",").toCharArray()) {
            if (ch == '"') quoted = !quoted;
            else if (ch == ',' && !quoted) {
                int eq = cur.indexOf("=");
                if (eq > 0) out.put(cur.substring(0, eq), cur.substring(eq + 1));
                cur.setLength(0);
            } else cur.append(ch);
        }
        return out;
    }

    private static synchronized void opened(int gen, String url, double start, Probe probe, Exception error) {
        if (gen != generation) return;
        if (probe == null) {
            log(LOG_ERROR, "cplayer", "Failed to open " + url + ": " + error);
            endFile(true);
            return;
        }
        for (Format f : probe.formats.values()) {
            if (f == null || f.sampleMimeType == null) continue;
            int type = MimeTypes.getTrackType(f.sampleMimeType);
            String kind = type == C.TRACK_TYPE_VIDEO ? "video" : type == C.TRACK_TYPE_AUDIO ? "audio" : type == C.TRACK_TYPE_TEXT ? "sub" : null;
            if (kind == null) continue;
            // Media3 shortens languages to two letters; mpv gives the container's three.
            String lang = f.language == null ? null : Locale.forLanguageTag(f.language).getISO3Language();
            addTrack(kind, f.label, lang, codecName(f.sampleMimeType),
                (f.selectionFlags & C.SELECTION_FLAG_DEFAULT) != 0, (f.selectionFlags & C.SELECTION_FLAG_FORCED) != 0);
            String p = "track-list/" + (trackCount() - 1) + "/";
            if (f.bitrate > 0) props.put(p + "demux-bitrate", (double) f.bitrate);
            if (type == C.TRACK_TYPE_VIDEO) {
                props.put(p + "demux-w", f.width);
                props.put(p + "demux-h", f.height);
                if (f.frameRate > 0) props.put(p + "demux-fps", (double) f.frameRate);
            } else if (type == C.TRACK_TYPE_AUDIO) {
                if (f.channelCount > 0) props.put(p + "demux-channel-count", f.channelCount);
                if (f.sampleRate > 0) props.put(p + "demux-samplerate", f.sampleRate);
            }
        }
        select("vid", "auto");
        select("aid", "auto");
        select("sid", "auto");
        if (probe.length > 0) props.put("file-size", (double) probe.length);
        long durUs = probe.seekMap == null ? C.TIME_UNSET : probe.seekMap.getDurationUs();
        duration = durUs == C.TIME_UNSET ? -1 : durUs / 1e6;
        if (duration > 0) props.put("duration", duration);
        position = duration > 0 ? Math.min(start, duration) : start;
        props.put("time-pos", position);
        loaded = true;
        clockNanos = System.nanoTime();
        event(EVENT_FILE_LOADED);
        changed("duration");
        changed("time-pos");
        updateCoreIdle();
        event(EVENT_PLAYBACK_RESTART);
    }

    /** Ends the current file. stop: mpv goes idle; otherwise another file follows at once. */
    private static void endFile(boolean stop) {
        if (!fileActive) return;
        generation++;
        fileActive = loaded = false;
        props.keySet().removeIf(k -> k.startsWith("track-list/"));
        for (String k : new String[] {"duration", "time-pos", "file-size", "vid", "aid", "sid"}) props.remove(k);
        duration = -1;
        props.put("idle-active", stop);
        event(EVENT_END_FILE);
        changed("duration");
        changed("time-pos");
        updateCoreIdle();
    }

    private static void seek(double target, String mode) {
        if (!loaded) throw new IllegalStateException("seek: no file loaded");
        advanceClock();
        position = Math.max(0, mode.equals("absolute") ? target : position + target);
        if (duration > 0 && position >= duration) {
            endOfFile();
            return;
        }
        props.put("time-pos", position);
        changed("time-pos");
        event(EVENT_PLAYBACK_RESTART);
    }

    /** Adds an external subtitle file as a "sub" track, named after the file; "select" selects it. */
    private static void subAdd(String url, String flags) {
        if (!loaded) throw new IllegalStateException("sub-add: no file loaded");
        Uri uri = Uri.parse(url);
        DataSource ds = new DefaultDataSource.Factory(context).createDataSource();
        try {
            ds.open(new DataSpec(uri));
        } catch (IOException e) {
            throw new IllegalArgumentException("sub-add: can't open " + url, e);
        } finally {
            try { ds.close(); } catch (IOException ignored) {}
        }
        String name = uri.getLastPathSegment() == null ? url : uri.getLastPathSegment();
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String codec = ext.equals("srt") ? "subrip" : ext.equals("ssa") ? "ass" : ext.equals("vtt") ? "webvtt" : ext;
        addTrack("sub", name, null, codec, false, false);
        // The subtitle file is only opened and closed here and no cues are read, unlike mpv, which
        // loads the subtitles from the file.
        if (flags.equals("select")) select("sid", String.valueOf(props.get("track-list/" + (trackCount() - 1) + "/id")));
    }

    // ---- clock ----

    private static void advanceClock() {
        long now = System.nanoTime();
        if (loaded && !flag(props.get("pause"))) {
            position += (now - clockNanos) / 1e9 * (Double) props.get("speed");
        }
        clockNanos = now;
    }

    private static synchronized void tick() {
        if (!loaded) return;
        advanceClock();
        if (duration > 0 && position >= duration) {
            endOfFile();
            return;
        }
        props.put("time-pos", position);
        changed("time-pos");
    }

    private static void endOfFile() {
        position = duration;
        props.put("time-pos", position);
        changed("time-pos");
        endFile(true);
    }

    /** Reads a container up to its track formats and seek map (duration) with Media3's extractors. */
    private static final class Probe implements ExtractorOutput {
        final Map<Integer, Format> formats = new LinkedHashMap<>();
        SeekMap seekMap;
        boolean tracksEnded;
        long length = C.LENGTH_UNSET;
        private final byte[] skip = new byte[64 * 1024];

        void read(Context ctx, String url, Map<String, String> headers) throws IOException {
            Uri uri = Uri.parse(url);
            DataSource ds = new DefaultDataSource.Factory(ctx,
                new DefaultHttpDataSource.Factory().setDefaultRequestProperties(headers)).createDataSource();
            try {
                ExtractorInput input = open(ds, uri, 0);
                Extractor extractor = null;
                for (Extractor e : new DefaultExtractorsFactory().setTextTrackTranscodingEnabled(false)
                        .createExtractors(uri, Collections.emptyMap())) {
                    try {
                        if (e.sniff(input)) {
                            extractor = e;
                            break;
                        }
                    } catch (EOFException ignored) {
                    } finally {
                        input.resetPeekPosition();
                    }
                }
                if (extractor == null) throw new IOException("unrecognized file format");
                extractor.init(this);
                PositionHolder seekTo = new PositionHolder();
                int result = Extractor.RESULT_CONTINUE;
                while (!complete() && result != Extractor.RESULT_END_OF_INPUT) {
                    result = extractor.read(input, seekTo);
                    if (result == Extractor.RESULT_SEEK) {
                        ds.close();
                        input = open(ds, uri, seekTo.position);
                    }
                }
                if (formats.isEmpty()) throw new IOException("no tracks");
            } finally {
                ds.close();
            }
        }

        private ExtractorInput open(DataSource ds, Uri uri, long from) throws IOException {
            long len = ds.open(new DataSpec.Builder().setUri(uri).setPosition(from).build());
            if (from == 0) length = len;
            return new DefaultExtractorInput(ds, from, len == C.LENGTH_UNSET ? C.LENGTH_UNSET : from + len);
        }

        private boolean complete() {
            return tracksEnded && seekMap != null && !formats.containsValue(null);
        }

        @Override
        public TrackOutput track(int id, int type) {
            formats.put(id, null);
            return new TrackOutput() {
                @Override
                public void format(Format format) { formats.put(id, format); }

                @Override
                public int sampleData(DataReader input, int len, boolean allowEndOfInput, int part) throws IOException {
                    int n = input.read(skip, 0, Math.min(len, skip.length));
                    if (n == C.RESULT_END_OF_INPUT && !allowEndOfInput) throw new EOFException();
                    return n;
                }

                @Override
                public void sampleData(ParsableByteArray data, int len, int part) { data.skipBytes(len); }

                @Override
                public void sampleMetadata(long timeUs, int flags, int size, int offset, CryptoData cryptoData) {}
            };
        }

        @Override
        public void endTracks() { tracksEnded = true; }

        @Override
        public void seekMap(SeekMap map) { seekMap = map; }
    }
}
