/*
 * Stand-in for the A6 DVR native library "idvr" (libidvr.so) behind
 * com.zallalor.coredvr.AbstractDvr. Only the native methods the app calls are here.
 *
 * The DVR's SD card is a folder named by the Java system property "idvr.sd": its files are the
 * recordings, those under "<idvr.sd>/lock" are locked ones, and .jpg/.jpeg files are photos.
 * Connecting reads the DVR file through the app's IOHandle and reports a status; the playlist,
 * downloads (copied on a thread with progress), playback and exit commands answer through the
 * callback the app passed to nativeCreate. Video: nativeOpenShareYUV creates a shared file (a 20-byte
 * header, then one I420 frame) handed over as onShareYUVOpened(pfd, size, channels, codec, width,
 * height), and a frame thread rewrites the frame and calls onShareYUVUpdated every 50 ms; while a
 * file plays it also paints each frame into the surface added with nativeAddSurface. The snapshot
 * command (3) writes the current frame as a JPEG photo into the SD card folder.
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o libidvr.so idvr.c -lpthread
 */
#include <jni.h>
#include <dirent.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define CMD_SNAPSHOT 3
#define CMD_PLAY 6
#define CMD_STOP 8
#define CMD_DOWNLOAD 35
#define CMD_PLAYBACK_EXIT ((int) 0x80000001)
#define CMD_PLAYBACK_LOAD ((int) 0x80000005)
#define CMD_PAUSE_RESUME ((int) 0x80000007)
#define DOWNLOAD_CANCEL 65535
#define MAX_FILES 1024

typedef struct {
    char path[1024];
    char name[256];
    long long size;
    time_t mtime;
    int lock;
    int image;
} dvr_file;

typedef struct {
    jobject callback;
    jobject io;
    int connected;
    volatile int download_token;
    int threads;
    int destroyed;
    pthread_mutex_t lock;
    pthread_mutex_t cb_lock;
    int count;
    dvr_file files[MAX_FILES];
    /* video: the shared YUV file, the playback surface and the thread that feeds both */
    int yuv_fd, yuv_w, yuv_h, playing, frame_thread;
    unsigned frame;
    char yuv_path[256];
    jobject surface;
} dvr_handle;

typedef struct {
    dvr_handle *h;
    int token;
    dvr_file file;
    char dest[1024];
} download_job;

static JavaVM *vm;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved) {
    vm = jvm;
    return JNI_VERSION_1_6;
}

static void callback(JNIEnv *env, dvr_handle *h, const char *name, const char *sig, ...) {
    pthread_mutex_lock(&h->cb_lock);
    if (h->callback == NULL) {
        pthread_mutex_unlock(&h->cb_lock);
        return;
    }
    jclass cls = (*env)->GetObjectClass(env, h->callback);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    if (m != NULL) {
        va_list args;
        va_start(args, sig);
        (*env)->CallVoidMethodV(env, h->callback, m, args);
        va_end(args);
    }
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, cls);
    pthread_mutex_unlock(&h->cb_lock);
}

/* Frees the handle once it is destroyed and no download thread uses it any more. */
static void release(dvr_handle *h, int thread_done) {
    pthread_mutex_lock(&h->lock);
    if (thread_done) h->threads--;
    int free_now = h->destroyed && h->threads == 0;
    pthread_mutex_unlock(&h->lock);
    if (free_now) {
        pthread_mutex_destroy(&h->lock);
        pthread_mutex_destroy(&h->cb_lock);
        free(h);
    }
}

static void callback_string(JNIEnv *env, dvr_handle *h, const char *name, const char *value) {
    jstring s = (*env)->NewStringUTF(env, value);
    callback(env, h, name, "(Ljava/lang/String;)V", s);
    (*env)->DeleteLocalRef(env, s);
}

static void callback_int_string(JNIEnv *env, dvr_handle *h, const char *name, int order, const char *value) {
    jstring s = (*env)->NewStringUTF(env, value);
    callback(env, h, name, "(ILjava/lang/String;)V", order, s);
    (*env)->DeleteLocalRef(env, s);
}

/* The folder of the SD card, from System.getProperty("idvr.sd"); empty when unset. */
static void sd_dir(JNIEnv *env, char *out, size_t len) {
    out[0] = 0;
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, "idvr.sd");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, get, key);
    if (value != NULL) {
        const char *c = (*env)->GetStringUTFChars(env, value, NULL);
        snprintf(out, len, "%s", c);
        (*env)->ReleaseStringUTFChars(env, value, c);
    }
}

static int has_suffix(const char *name, const char *suffix) {
    size_t n = strlen(name), s = strlen(suffix);
    return n >= s && strcasecmp(name + n - s, suffix) == 0;
}

static void scan(dvr_handle *h, const char *dir, int lock) {
    DIR *d = opendir(dir);
    if (d == NULL) return;
    struct dirent *e;
    while ((e = readdir(d)) != NULL && h->count < MAX_FILES) {
        dvr_file *f = &h->files[h->count];
        snprintf(f->path, sizeof f->path, "%s/%s", dir, e->d_name);
        struct stat st;
        if (stat(f->path, &st) != 0 || !S_ISREG(st.st_mode)) continue;
        snprintf(f->name, sizeof f->name, "%s", e->d_name);
        f->size = st.st_size;
        f->mtime = st.st_mtime;
        f->lock = lock;
        f->image = has_suffix(e->d_name, ".jpg") || has_suffix(e->d_name, ".jpeg");
        h->count++;
    }
    closedir(d);
}

static void load_files(JNIEnv *env, dvr_handle *h) {
    char dir[900], lock_dir[1024];
    sd_dir(env, dir, sizeof dir);
    pthread_mutex_lock(&h->lock);
    h->count = 0;
    if (dir[0] != 0) {
        scan(h, dir, 0);
        snprintf(lock_dir, sizeof lock_dir, "%s/lock", dir);
        scan(h, lock_dir, 1);
    }
    pthread_mutex_unlock(&h->lock);
}

/* {"list":[{"position","index","type","name","datetime","isLock"}]}; type 0x8000 marks a photo. */
static char *playlist_json(dvr_handle *h) {
    size_t cap = 64 + (size_t) h->count * 400, len = 0;
    char *out = malloc(cap);
    len += snprintf(out + len, cap - len, "{\"list\":[");
    for (int i = 0; i < h->count; i++) {
        dvr_file *f = &h->files[i];
        char when[32];
        struct tm tm;
        localtime_r(&f->mtime, &tm);
        strftime(when, sizeof when, "%Y-%m-%d %H:%M:%S", &tm);
        len += snprintf(out + len, cap - len,
            "%s{\"position\":%d,\"index\":%d,\"type\":%d,\"name\":\"%s\",\"datetime\":\"%s\",\"isLock\":%s}",
            i == 0 ? "" : ",", i, i, f->image ? 0x8000 : 0, f->name, when, f->lock ? "true" : "false");
    }
    snprintf(out + len, cap - len, "]}");
    return out;
}

static void *download_thread(void *arg) {
    download_job *job = arg;
    dvr_handle *h = job->h;
    JNIEnv *env;
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    FILE *in = fopen(job->file.path, "rb");
    FILE *out = fopen(job->dest, "wb");
    if (in == NULL || out == NULL) {
        callback_string(env, h, "onDownloadFileError", job->file.name);
    } else {
        char buf[65536];
        long long done = 0;
        size_t n;
        while (job->token == h->download_token && (n = fread(buf, 1, sizeof buf, in)) > 0) {
            fwrite(buf, 1, n, out);
            fflush(out);
            done += n;
            callback(env, h, "onDownloadFileProgress", "(II)V", (jint) done, (jint) job->file.size);
            usleep(2000);
        }
        if (job->token == h->download_token) callback_string(env, h, "onDownloadFileCompletion", job->dest);
    }
    if (in != NULL) fclose(in);
    if (out != NULL) fclose(out);
    (*vm)->DetachCurrentThread(vm);
    free(job);
    release(h, 1);
    return NULL;
}

static void download(JNIEnv *env, dvr_handle *h, int code, jbyteArray data) {
    /* Any new download request, and the cancel code, stops the one running. */
    h->download_token++;
    if (code == DOWNLOAD_CANCEL || data == NULL) return;
    download_job *job = calloc(1, sizeof *job);
    job->h = h;
    job->token = h->download_token;
    jsize len = (*env)->GetArrayLength(env, data);
    if (len >= (jsize) sizeof job->dest) len = sizeof job->dest - 1;
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) job->dest);
    int found = 0;
    pthread_mutex_lock(&h->lock);
    for (int i = 0; i < h->count; i++) {
        if ((i | (h->files[i].image ? 0x8000 : 0)) == code) {
            job->file = h->files[i];
            found = 1;
        }
    }
    pthread_mutex_unlock(&h->lock);
    if (!found) {
        callback_string(env, h, "onDownloadFileError", job->dest);
        free(job);
        return;
    }
    pthread_mutex_lock(&h->lock);
    h->threads++;
    pthread_mutex_unlock(&h->lock);
    pthread_t t;
    if (pthread_create(&t, NULL, download_thread, job) == 0) {
        pthread_detach(t);
    } else {
        free(job);
        release(h, 1);
    }
}

/* Rewrites the shared frame: a moving gradient whose luma starts at the frame number. */
static void next_frame(dvr_handle *h) {
    size_t y = (size_t) h->yuv_w * h->yuv_h, size = 20 + y * 3 / 2;
    unsigned char *buf = malloc(size);
    h->frame++;
    memset(buf, 0, 20);
    memcpy(buf, &h->frame, sizeof h->frame);
    for (size_t i = 0; i < y; i++) buf[20 + i] = (unsigned char) (h->frame + i % h->yuv_w);
    memset(buf + 20 + y, 128, y / 2);
    pwrite(h->yuv_fd, buf, size, 0);
    free(buf);
}

/* Paints one playback frame (a grey of the frame number) into the added surface. */
static void paint(JNIEnv *env, dvr_handle *h) {
    jclass sc = (*env)->FindClass(env, "android/view/Surface");
    jclass cc = (*env)->FindClass(env, "android/graphics/Canvas");
    jobject canvas = (*env)->CallObjectMethod(env, h->surface,
        (*env)->GetMethodID(env, sc, "lockCanvas", "(Landroid/graphics/Rect;)Landroid/graphics/Canvas;"), NULL);
    if (canvas != NULL && !(*env)->ExceptionCheck(env)) {
        int v = h->frame & 0xff;
        (*env)->CallVoidMethod(env, canvas, (*env)->GetMethodID(env, cc, "drawColor", "(I)V"),
            (jint) (0xff000000u | v << 16 | v << 8 | v));
        (*env)->CallVoidMethod(env, h->surface,
            (*env)->GetMethodID(env, sc, "unlockCanvasAndPost", "(Landroid/graphics/Canvas;)V"), canvas);
    }
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, canvas);
    (*env)->DeleteLocalRef(env, sc);
    (*env)->DeleteLocalRef(env, cc);
}

static void *frame_thread(void *arg) {
    dvr_handle *h = arg;
    JNIEnv *env;
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    for (;;) {
        pthread_mutex_lock(&h->cb_lock);
        int go = h->callback != NULL && (h->yuv_fd >= 0 || (h->playing && h->surface != NULL));
        if (!go) h->frame_thread = 0;
        int share = go && h->yuv_fd >= 0;
        if (go) {
            if (share) next_frame(h); else h->frame++;
            if (h->playing && h->surface != NULL) paint(env, h);
        }
        pthread_mutex_unlock(&h->cb_lock);
        if (!go) break;
        if (share) callback(env, h, "onShareYUVUpdated", "()V");
        usleep(50000);
    }
    (*vm)->DetachCurrentThread(vm);
    release(h, 1);
    return NULL;
}

/* Starts the frame thread unless it runs; called with cb_lock held. */
static void feed_frames(dvr_handle *h) {
    if (h->frame_thread) return;
    pthread_mutex_lock(&h->lock);
    h->threads++;
    pthread_mutex_unlock(&h->lock);
    pthread_t t;
    h->frame_thread = pthread_create(&t, NULL, frame_thread, h) == 0;
    if (h->frame_thread) pthread_detach(t);
    else release(h, 1);
}

/* The current frame (grey from its luma) as <idvr.sd>/snap_<time>.jpg, through android.graphics.Bitmap. */
static void snapshot(JNIEnv *env, dvr_handle *h) {
    char dir[900], path[1024];
    sd_dir(env, dir, sizeof dir);
    if (dir[0] == 0) return;
    snprintf(path, sizeof path, "%s/snap_%ld_%u.jpg", dir, (long) time(NULL), h->frame);
    int v = h->frame & 0xff;
    jclass bc = (*env)->FindClass(env, "android/graphics/Bitmap");
    jclass cfg = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    jclass fmt = (*env)->FindClass(env, "android/graphics/Bitmap$CompressFormat");
    jclass fos = (*env)->FindClass(env, "java/io/FileOutputStream");
    jobject argb = (*env)->GetStaticObjectField(env, cfg, (*env)->GetStaticFieldID(env, cfg, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
    jobject jpeg = (*env)->GetStaticObjectField(env, fmt, (*env)->GetStaticFieldID(env, fmt, "JPEG", "Landroid/graphics/Bitmap$CompressFormat;"));
    jobject bmp = (*env)->CallStaticObjectMethod(env, bc, (*env)->GetStaticMethodID(env, bc, "createBitmap",
        "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"), h->yuv_w > 0 ? h->yuv_w : 1280, h->yuv_h > 0 ? h->yuv_h : 720, argb);
    jstring jpath = (*env)->NewStringUTF(env, path);
    jobject out = (*env)->NewObject(env, fos, (*env)->GetMethodID(env, fos, "<init>", "(Ljava/lang/String;)V"), jpath);
    if (bmp != NULL && out != NULL && !(*env)->ExceptionCheck(env)) {
        (*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, bc, "eraseColor", "(I)V"), (jint) (0xff000000u | v << 16 | v << 8 | v));
        (*env)->CallBooleanMethod(env, bmp, (*env)->GetMethodID(env, bc, "compress",
            "(Landroid/graphics/Bitmap$CompressFormat;ILjava/io/OutputStream;)Z"), jpeg, 90, out);
        (*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, fos, "close", "()V"));
    }
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
}

JNIEXPORT jlong JNICALL Java_com_zallalor_coredvr_AbstractDvr_nativeCreate(JNIEnv *env, jobject self, jobject cb, jstring id) {
    dvr_handle *h = calloc(1, sizeof *h);
    h->callback = (*env)->NewGlobalRef(env, cb);
    h->yuv_fd = -1;
    pthread_mutex_init(&h->lock, NULL);
    pthread_mutex_init(&h->cb_lock, NULL);
    return (jlong) (intptr_t) h;
}

JNIEXPORT void JNICALL Java_com_zallalor_coredvr_AbstractDvr_nativeDestroy(JNIEnv *env, jobject self, jlong nc) {
    dvr_handle *h = (dvr_handle *) (intptr_t) nc;
    if (h == NULL) return;
    /* A download or frame thread still running is stopped; the last one out frees the handle. */
    h->download_token++;
    pthread_mutex_lock(&h->cb_lock);
    (*env)->DeleteGlobalRef(env, h->callback);
    h->callback = NULL;
    if (h->surface != NULL) (*env)->DeleteGlobalRef(env, h->surface);
    h->surface = NULL;
    if (h->yuv_fd >= 0) {
        close(h->yuv_fd);
        unlink(h->yuv_path);
    }
    h->yuv_fd = -1;
    pthread_mutex_unlock(&h->cb_lock);
    if (h->io != NULL) (*env)->DeleteGlobalRef(env, h->io);
    h->io = NULL;
    pthread_mutex_lock(&h->lock);
    h->destroyed = 1;
    pthread_mutex_unlock(&h->lock);
    release(h, 0);
}

JNIEXPORT void JNICALL Java_com_zallalor_coredvr_AbstractDvr_nativeSetIOHandle(JNIEnv *env, jobject self, jlong nc, jobject io) {
    dvr_handle *h = (dvr_handle *) (intptr_t) nc;
    if (h->io != NULL) (*env)->DeleteGlobalRef(env, h->io);
    h->io = io != NULL ? (*env)->NewGlobalRef(env, io) : NULL;
}

/* Opens and reads the DVR file through the IOHandle; false when that fails. */
JNIEXPORT jboolean JNICALL Java_com_zallalor_coredvr_AbstractDvr_nativeConnect(JNIEnv *env, jobject self, jlong nc, jstring opt) {
    dvr_handle *h = (dvr_handle *) (intptr_t) nc;
    if (h->io == NULL) return JNI_FALSE;
    jclass cls = (*env)->GetObjectClass(env, h->io);
    jmethodID open = (*env)->GetMethodID(env, cls, "open", "(Ljava/lang/String;)Z");
    jmethodID read = (*env)->GetMethodID(env, cls, "read", "([BI)I");
    jmethodID available = (*env)->GetMethodID(env, cls, "available", "()I");
    if (!(*env)->CallBooleanMethod(env, h->io, open, opt) || (*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return JNI_FALSE;
    }
    jint size = (*env)->CallIntMethod(env, h->io, available);
    if ((*env)->ExceptionCheck(env) || size < 0) {
        (*env)->ExceptionClear(env);
        return JNI_FALSE;
    }
    if (size > 4096) size = 4096;
    jbyteArray buf = (*env)->NewByteArray(env, size);
    jint got = (*env)->CallIntMethod(env, h->io, read, buf, size);
    (*env)->DeleteLocalRef(env, buf);
    if ((*env)->ExceptionCheck(env) || got < 0) {
        (*env)->ExceptionClear(env);
        return JNI_FALSE;
    }
    h->connected = 1;
    load_files(env, h);
    char status[128];
    snprintf(status, sizeof status, "{\"connected\":true,\"files\":%d,\"read\":%d}", h->count, got);
    callback(env, h, "onConnected", "()V");
    callback_string(env, h, "onDvrStatusJson", status);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_zallalor_coredvr_AbstractDvr_nativeDisconnect(JNIEnv *env, jobject self, jlong nc) {
    dvr_handle *h = (dvr_handle *) (intptr_t) nc;
    if (!h->connected) return;
    h->connected = 0;
    h->download_token++;
    callback(env, h, "onDisconnected", "()V");
}

JNIEXPORT void JNICALL Java_com_zallalor_coredvr_AbstractDvr_nativeCmdAny(JNIEnv *env, jobject self, jlong nc, jint cmd, jint a, jbyteArray data) {
    dvr_handle *h = (dvr_handle *) (intptr_t) nc;
    if (!h->connected) return;
    switch (cmd) {
    case CMD_PLAYBACK_LOAD: {
        load_files(env, h);
        pthread_mutex_lock(&h->lock);
        char *json = playlist_json(h);
        pthread_mutex_unlock(&h->lock);
        callback_int_string(env, h, "onLoadPlaybackCompletionJson", a, json);
        free(json);
        break;
    }
    case CMD_PLAYBACK_EXIT:
        h->download_token++;
        h->playing = 0;
        callback(env, h, "onLoadPlaybackExit", "(I)V", a);
        break;
    case CMD_DOWNLOAD:
        download(env, h, a, data);
        break;
    case CMD_PLAY:
        pthread_mutex_lock(&h->cb_lock);
        h->playing = 1;
        feed_frames(h);
        pthread_mutex_unlock(&h->cb_lock);
        callback(env, h, "onPlaybackStarted", "()V");
        break;
    case CMD_SNAPSHOT:
        snapshot(env, h);
        break;
    case CMD_PAUSE_RESUME:
        callback(env, h, "onPlaybackPaused", "()V");
        break;
    case CMD_STOP:
        h->playing = 0;
        callback(env, h, "onPlaybackStopped", "()V");
        break;
    default:
        break;
    }
    /* Every command is answered with its generic reply, 0 meaning accepted. */
    callback(env, h, "onCmdAny", "(II[B)V", cmd, 0, (jbyteArray) NULL);
}

JNIEXPORT void JNICALL Java_com_zallalor_coredvr_AbstractDvr_nativeSetPreviewEffective(JNIEnv *env, jobject self, jlong nc, jboolean b) {
}

JNIEXPORT void JNICALL Java_com_zallalor_coredvr_AbstractDvr_nativeSyncTime(JNIEnv *env, jobject self, jlong nc,
        jint year, jint month, jint day, jint hour, jint minute, jint second) {
}

JNIEXPORT void JNICALL Java_com_zallalor_coredvr_AbstractDvr_nativeOpenShareYUV(JNIEnv *env, jobject self, jlong nc, jint w, jint ht) {
    dvr_handle *h = (dvr_handle *) (intptr_t) nc;
    if (!h->connected || w <= 0 || ht <= 0) return;
    const char *tmp = getenv("TMPDIR");
    pthread_mutex_lock(&h->cb_lock);
    if (h->yuv_fd >= 0) {
        pthread_mutex_unlock(&h->cb_lock);
        return;
    }
    snprintf(h->yuv_path, sizeof h->yuv_path, "%s/idvr-yuv-%d-%p", tmp != NULL ? tmp : "/tmp", (int) getpid(), (void *) h);
    h->yuv_fd = open(h->yuv_path, O_RDWR | O_CREAT | O_TRUNC, 0600);
    h->yuv_w = w;
    h->yuv_h = ht;
    if (h->yuv_fd >= 0) next_frame(h);
    pthread_mutex_unlock(&h->cb_lock);
    if (h->yuv_fd < 0) return;
    /* the app's descriptor: ParcelFileDescriptor.open(new File(path), MODE_READ_ONLY) */
    jclass fc = (*env)->FindClass(env, "java/io/File");
    jclass pc = (*env)->FindClass(env, "android/os/ParcelFileDescriptor");
    jstring jpath = (*env)->NewStringUTF(env, h->yuv_path);
    jobject file = (*env)->NewObject(env, fc, (*env)->GetMethodID(env, fc, "<init>", "(Ljava/lang/String;)V"), jpath);
    jobject pfd = (*env)->CallStaticObjectMethod(env, pc, (*env)->GetStaticMethodID(env, pc, "open",
        "(Ljava/io/File;I)Landroid/os/ParcelFileDescriptor;"), file, (jint) 0x10000000);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        pfd = NULL;
    }
    callback(env, h, "onShareYUVOpened", "(Landroid/os/ParcelFileDescriptor;IIIII)V", pfd,
        (jint) (20 + w * ht * 3 / 2), (jint) 1, (jint) 0, w, ht);
    pthread_mutex_lock(&h->cb_lock);
    feed_frames(h);
    pthread_mutex_unlock(&h->cb_lock);
}

JNIEXPORT void JNICALL Java_com_zallalor_coredvr_AbstractDvr_nativeCloseShareYUV(JNIEnv *env, jobject self, jlong nc) {
    dvr_handle *h = (dvr_handle *) (intptr_t) nc;
    pthread_mutex_lock(&h->cb_lock);
    int was = h->yuv_fd >= 0;
    if (was) {
        close(h->yuv_fd);
        unlink(h->yuv_path);
    }
    h->yuv_fd = -1;
    pthread_mutex_unlock(&h->cb_lock);
    if (was) callback(env, h, "onShareYUVClosed", "()V");
}

JNIEXPORT jboolean JNICALL Java_com_zallalor_coredvr_AbstractDvr_nativeAddSurface(JNIEnv *env, jobject self, jlong nc, jint id, jobject surface) {
    dvr_handle *h = (dvr_handle *) (intptr_t) nc;
    pthread_mutex_lock(&h->cb_lock);
    if (h->surface != NULL) (*env)->DeleteGlobalRef(env, h->surface);
    h->surface = surface != NULL ? (*env)->NewGlobalRef(env, surface) : NULL;
    pthread_mutex_unlock(&h->cb_lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_zallalor_coredvr_AbstractDvr_nativeCleanSurface(JNIEnv *env, jobject self, jlong nc) {
    dvr_handle *h = (dvr_handle *) (intptr_t) nc;
    pthread_mutex_lock(&h->cb_lock);
    if (h->surface != NULL) (*env)->DeleteGlobalRef(env, h->surface);
    h->surface = NULL;
    pthread_mutex_unlock(&h->cb_lock);
    return JNI_TRUE;
}
