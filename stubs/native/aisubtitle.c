/*
 * Plain stand-in for the native library "aisubtitle" (the app's whisper / llama / mpv audio bridge, which
 * can't be had here). The Maven build compiles it with gcc into target/native/libaisubtitle.so and the tests
 * load it from there (pom.xml, execution "native-stand-in"). It has the JNI functions that WhisperEngine,
 * LlamaEngine and MpvAudioExtractor declare and does plain work on what it is given:
 *  - extract: reads a PCM 16-bit WAV file (a path or a file:// URL, its escapes decoded), mixes it to mono, resamples it to
 *    16 kHz and writes a 16-bit WAV; anything else is "no audio decoded", other URLs can't be opened;
 *  - recognition: cuts the WAV's slice into voiced segments by short-time energy (100 ms windows) and
 *    names each one by its pitch from rising zero crossings ("tone 440 Hz"). It has no language model: asked for
 *    "auto" it reports "en";
 *  - translation: answers each line as "N. <the line in fullwidth characters>", the numbered form the
 *    prompt asks for.
 * A model opens when its file exists.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define PKG(name) Java_com_quatano_android_common_utils_aisubtitle_##name

static char last_error[256] = "";

static void set_error(const char *msg) { snprintf(last_error, sizeof last_error, "%s", msg); }

typedef struct { int rate, channels; long frames; short *pcm; } wav_t;

static unsigned le32(const unsigned char *p) { return p[0] | p[1] << 8 | p[2] << 16 | (unsigned) p[3] << 24; }

/* 0 ok, 1 can't open, 2 not a PCM 16-bit WAV */
static int read_wav(const char *path, wav_t *w) {
    FILE *f = fopen(path, "rb");
    if (!f) { set_error("cannot open input"); return 1; }
    unsigned char h[12], c[8];
    int rc = 2;
    w->pcm = NULL; w->rate = 0;
    if (fread(h, 1, 12, f) == 12 && !memcmp(h, "RIFF", 4) && !memcmp(h + 8, "WAVE", 4)) {
        int bits = 0, format = 0;
        while (fread(c, 1, 8, f) == 8) {
            unsigned size = le32(c + 4);
            if (!memcmp(c, "fmt ", 4) && size >= 16) {
                unsigned char fmt[16];
                if (fread(fmt, 1, 16, f) != 16) break;
                format = fmt[0] | fmt[1] << 8; w->channels = fmt[2] | fmt[3] << 8;
                w->rate = (int) le32(fmt + 4); bits = fmt[14] | fmt[15] << 8;
                fseek(f, size - 16 + (size & 1), SEEK_CUR);
            } else if (!memcmp(c, "data", 4)) {
                if (format != 1 || bits != 16 || w->rate <= 0 || w->channels <= 0) break;
                w->pcm = malloc(size ? size : 1);
                w->frames = (long) fread(w->pcm, 1, size, f) / 2 / w->channels;
                rc = w->frames > 0 ? 0 : 2;
                break;
            } else fseek(f, size + (size & 1), SEEK_CUR);
        }
    }
    fclose(f);
    if (rc) { set_error("no PCM 16-bit audio"); free(w->pcm); w->pcm = NULL; }
    return rc;
}

static double mono_at(const wav_t *w, long i) {
    double acc = 0;
    for (int ch = 0; ch < w->channels; ch++) acc += w->pcm[i * w->channels + ch];
    return acc / w->channels;
}

static void put32(unsigned char *p, unsigned v) { p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24; }

static int cancelled(JNIEnv *env, jobject cb, jmethodID m) {
    return (*env)->CallBooleanMethod(env, cb, m) || (*env)->ExceptionCheck(env);
}

/* ---- MpvAudioExtractor ---- */

JNIEXPORT jint JNICALL PKG(MpvAudioExtractor_nativeExtract)(JNIEnv *env, jobject self, jstring jurl, jobjectArray hk,
        jobjectArray hv, jstring jwav, jint ordinal, jlong timeoutMs, jobject cb) {
    if (!jurl || !jwav || !cb) { set_error("missing argument"); return 5; }
    jmethodID progress = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, cb), "onProgress", "(DD)V");
    jmethodID cancel = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, cb), "shouldCancel", "()Z");
    const char *url = (*env)->GetStringUTFChars(env, jurl, NULL);
    char path[4096];
    size_t n = 0;
    int file = strncmp(url, "file://", 7) == 0; /* a file:// URL's %XX escapes (a space is %20) are decoded */
    for (const char *s = file ? url + 7 : url; *s && n + 1 < sizeof path; n++) {
        unsigned c;
        if (file && *s == '%' && sscanf(s + 1, "%2x", &c) == 1) { path[n] = (char) c; s += 3; } else path[n] = *s++;
    }
    path[n] = 0;
    wav_t w;
    int rc = strstr(path, "://") ? (set_error("only local files"), 1) : read_wav(path, &w);
    (*env)->ReleaseStringUTFChars(env, jurl, url);
    if (rc) return rc == 1 ? 3 : 4;
    long out = (long) ((double) w.frames * 16000 / w.rate);
    const char *wavPath = (*env)->GetStringUTFChars(env, jwav, NULL);
    FILE *f = fopen(wavPath, "wb");
    (*env)->ReleaseStringUTFChars(env, jwav, wavPath);
    if (!f) { free(w.pcm); set_error("cannot write output"); return 5; }
    unsigned char h[44] = "RIFF\0\0\0\0WAVEfmt \x10\0\0\0\x01\0\x01\0\x80\x3e\0\0\0\x7d\0\0\x02\0\x10\0data";
    put32(h + 4, 36 + out * 2); put32(h + 40, out * 2);
    fwrite(h, 1, 44, f);
    double total = (double) w.frames / w.rate;
    for (long i = 0; i < out; i++) {
        double pos = (double) i * w.rate / 16000;
        long a = (long) pos, b = a + 1 < w.frames ? a + 1 : a;
        double v = mono_at(&w, a) + (mono_at(&w, b) - mono_at(&w, a)) * (pos - a);
        short s = (short) lround(v);
        fwrite(&s, 2, 1, f);
        if (i % 16000 == 0) {
            if (cancelled(env, cb, cancel)) { fclose(f); free(w.pcm); set_error("cancelled"); return 1; }
            (*env)->CallVoidMethod(env, cb, progress, i / 16000.0, total);
        }
    }
    fclose(f);
    free(w.pcm);
    (*env)->CallVoidMethod(env, cb, progress, total, total);
    return 0;
}

JNIEXPORT jstring JNICALL PKG(MpvAudioExtractor_nativeLastError)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, last_error);
}

/* ---- models: a handle is the model's path ---- */

static jlong open_model(JNIEnv *env, jstring jpath) {
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    FILE *f = fopen(path, "rb");
    char *h = f ? strdup(path) : NULL;
    if (f) fclose(f); else set_error("cannot open model");
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return (jlong) (intptr_t) h;
}

/* ---- WhisperEngine ---- */

JNIEXPORT jlong JNICALL PKG(WhisperEngine_nativeAsrOpen)(JNIEnv *env, jobject self, jstring path, jboolean gpu) {
    return open_model(env, path);
}

JNIEXPORT void JNICALL PKG(WhisperEngine_nativeAsrClose)(JNIEnv *env, jobject self, jlong h) { free((void *) (intptr_t) h); }

JNIEXPORT jstring JNICALL PKG(WhisperEngine_nativeLastError)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, last_error);
}

#define WIN_MS 100

JNIEXPORT jint JNICALL PKG(WhisperEngine_nativeAsrTranscribe)(JNIEnv *env, jobject self, jlong h, jstring jwav,
        jdouble startSec, jdouble lenSec, jstring jlang, jstring jvad, jobject cb) {
    if (!h || !jwav || !cb) { set_error("missing argument"); return 1; }
    jclass k = (*env)->GetObjectClass(env, cb);
    jmethodID onLang = (*env)->GetMethodID(env, k, "onLangDetected", "(Ljava/lang/String;)V");
    jmethodID onProgress = (*env)->GetMethodID(env, k, "onProgress", "(I)V");
    jmethodID onSegment = (*env)->GetMethodID(env, k, "onSegment", "(DDLjava/lang/String;)V");
    jmethodID shouldCancel = (*env)->GetMethodID(env, k, "shouldCancel", "()Z");
    const char *path = (*env)->GetStringUTFChars(env, jwav, NULL);
    wav_t w;
    int rc = read_wav(path, &w);
    (*env)->ReleaseStringUTFChars(env, jwav, path);
    if (rc) return 2;
    const char *lang = jlang ? (*env)->GetStringUTFChars(env, jlang, NULL) : NULL;
    int detect = !lang || !*lang || !strcmp(lang, "auto");
    if (lang) (*env)->ReleaseStringUTFChars(env, jlang, lang);
    if (detect) {
        (*env)->CallVoidMethod(env, cb, onLang, (*env)->NewStringUTF(env, "en"));
        if ((*env)->ExceptionCheck(env)) { free(w.pcm); return 6; }
    }
    long win = (long) w.rate * WIN_MS / 1000;
    long first = (long) (startSec * w.rate), last = (long) ((startSec + lenSec) * w.rate);
    if (last > w.frames) last = w.frames;
    int nwin = first < last ? (int) ((last - first + win - 1) / win) : 0;
    double *rms = calloc(nwin + 1, sizeof(double)), peak = 0;
    for (int i = 0; i < nwin; i++) {
        long a = first + i * win, b = a + win < last ? a + win : last;
        for (long j = a; j < b; j++) { double v = mono_at(&w, j); rms[i] += v * v; }
        rms[i] = sqrt(rms[i] / (b - a));
        if (rms[i] > peak) peak = rms[i];
    }
    /* voiced: above a tenth of the slice's loudest window and above -40 dBFS; gaps up to 200 ms are joined */
    double threshold = fmax(peak / 10, 328);
    int i = 0;
    rc = 0;
    while (i < nwin && !rc) {
        if (cancelled(env, cb, shouldCancel)) { rc = 5; break; }
        if (rms[i] < threshold) { i++; continue; }
        int end = i, gap = 0;
        for (int j = i + 1; j < nwin && gap <= 2; j++) {
            if (rms[j] >= threshold) { end = j; gap = 0; } else gap++;
        }
        if (end > i) {
            long a = first + i * win, b = first + (end + 1) * win < last ? first + (end + 1) * win : last;
            long up1 = -1, up2 = -1, ups = 0;
            for (long j = a + 1; j < b; j++) {
                if (mono_at(&w, j - 1) < 0 && mono_at(&w, j) >= 0) { if (up1 < 0) up1 = j; up2 = j; ups++; }
            }
            char text[64];
            snprintf(text, sizeof text, "tone %ld Hz", ups > 1 ? lround((ups - 1) * (double) w.rate / (up2 - up1)) : 0L);
            (*env)->CallVoidMethod(env, cb, onSegment, (double) a / w.rate, (double) b / w.rate, (*env)->NewStringUTF(env, text));
        }
        (*env)->CallVoidMethod(env, cb, onProgress, (jint) ((end + 1) * 100 / nwin));
        if ((*env)->ExceptionCheck(env)) rc = 6;
        i = end + 1;
    }
    if (!rc) (*env)->CallVoidMethod(env, cb, onProgress, (jint) 100);
    free(rms);
    free(w.pcm);
    return (*env)->ExceptionCheck(env) && !rc ? 6 : rc;
}

/* ---- LlamaEngine ---- */

JNIEXPORT jlong JNICALL PKG(LlamaEngine_nativeMtOpen)(JNIEnv *env, jobject self, jstring path, jboolean gpu) {
    return open_model(env, path);
}

JNIEXPORT void JNICALL PKG(LlamaEngine_nativeMtClose)(JNIEnv *env, jobject self, jlong h) { free((void *) (intptr_t) h); }

JNIEXPORT jstring JNICALL PKG(LlamaEngine_nativeLastError)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, last_error);
}

JNIEXPORT jint JNICALL PKG(LlamaEngine_nativeMtTranslateBatch)(JNIEnv *env, jobject self, jlong h, jobjectArray lines,
        jstring prompt, jobject cb) {
    if (!h || !lines || !cb) { set_error("missing argument"); return 1; }
    jclass k = (*env)->GetObjectClass(env, cb);
    jmethodID onLine = (*env)->GetMethodID(env, k, "onLine", "(ILjava/lang/String;)V");
    jmethodID onProgress = (*env)->GetMethodID(env, k, "onProgress", "(I)V");
    jmethodID shouldCancel = (*env)->GetMethodID(env, k, "shouldCancel", "()Z");
    jsize n = (*env)->GetArrayLength(env, lines);
    for (jsize i = 0; i < n; i++) {
        if (cancelled(env, cb, shouldCancel)) return 5;
        jstring js = (*env)->GetObjectArrayElement(env, lines, i);
        const char *s = (*env)->GetStringUTFChars(env, js, NULL);
        size_t len = strlen(s);
        char *out = malloc(len * 3 + 16), *o = out + sprintf(out, "%d. ", i + 1);
        for (const unsigned char *p = (const unsigned char *) s; *p; p++) {
            unsigned cp = *p == ' ' ? 0x3000 : *p > 0x20 && *p < 0x7f ? 0xff01 + (*p - 0x21) : 0;
            if (cp) { *o++ = 0xe0 | cp >> 12; *o++ = 0x80 | (cp >> 6 & 0x3f); *o++ = 0x80 | (cp & 0x3f); }
            else *o++ = *p;
        }
        *o = 0;
        (*env)->ReleaseStringUTFChars(env, js, s);
        (*env)->CallVoidMethod(env, cb, onLine, i, (*env)->NewStringUTF(env, out));
        free(out);
        (*env)->CallVoidMethod(env, cb, onProgress, (jint) ((i + 1) * 100 / n));
        if ((*env)->ExceptionCheck(env)) return 6;
    }
    return 0;
}
