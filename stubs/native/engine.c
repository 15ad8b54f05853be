/*
 * Stand-in for the game engine, its renderer and SDL's native side, none of which can run
 * here. It renders nothing, but it does the plain work that the app's JNI calls ask for and
 * writes what it received to the native log. The Maven build compiles it three times:
 *   -DLB_SDL   libSDL2.so       the log, environment, touch and keys, the engine thread
 *   -DLB_DXVK  libdxvk_d3d9.so  presents and the pipeline cache
 *   -DLB_MAIN  libmain.so       the game's frame loop, Native and Pad
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

/* Exported by libSDL2.so. */
void lb_log(const char *fmt, ...);
void lb_log_open(const char *path);
void lb_set_main(int (*main_fn)(int, char **));
extern volatile int lb_quit;
/* Exported by libdxvk_d3d9.so. */
void dxvk_present(void);
uint32_t dxvk_presents(void);
void dxvk_pipe_cache_save(void);

static inline int64_t now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (int64_t) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

#ifdef LB_SDL
#include <pthread.h>

static pthread_mutex_t log_lock = PTHREAD_MUTEX_INITIALIZER;
static FILE *log_file;
static int (*engine_main)(int, char **);
volatile int lb_quit;

/* Opens the log for appending; a null path logs to standard error. */
void lb_log_open(const char *path) {
    pthread_mutex_lock(&log_lock);
    if (log_file != NULL && log_file != stderr) fclose(log_file);
    log_file = path != NULL ? fopen(path, "a") : NULL;
    if (log_file == NULL) log_file = stderr;
    pthread_mutex_unlock(&log_lock);
}

void lb_log(const char *fmt, ...) {
    va_list ap;
    pthread_mutex_lock(&log_lock);
    FILE *f = log_file != NULL ? log_file : stderr;
    va_start(ap, fmt);
    vfprintf(f, fmt, ap);
    va_end(ap);
    fputc('\n', f);
    fflush(f);
    pthread_mutex_unlock(&log_lock);
}

void lb_set_main(int (*main_fn)(int, char **)) { engine_main = main_fn; }

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_nativeRunMain(JNIEnv *env, jclass cls, jobjectArray args) {
    int argc = args != NULL ? (*env)->GetArrayLength(env, args) : 0;
    char **argv = calloc(argc + 2, sizeof(char *));
    argv[0] = strdup("main");
    for (int i = 0; i < argc; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, args, i);
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        argv[i + 1] = strdup(c);
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
    lb_quit = 0;
    int rc = engine_main != NULL ? engine_main(argc + 1, argv) : -1;
    lb_log("SDL: main returned %d", rc);
    for (int i = 0; i <= argc; i++) free(argv[i]);
    free(argv);
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_nativeQuit(JNIEnv *env, jclass cls) {
    lb_quit = 1;
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_nativeSetenv(JNIEnv *env, jclass cls, jstring name, jstring value) {
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    const char *v = (*env)->GetStringUTFChars(env, value, NULL);
    setenv(n, v, 1);
    lb_log("SDL: setenv %s=%s", n, v);
    (*env)->ReleaseStringUTFChars(env, name, n);
    (*env)->ReleaseStringUTFChars(env, value, v);
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_onNativeTouch(JNIEnv *env, jclass cls, jint device, jint finger,
        jint action, jfloat x, jfloat y, jfloat p) {
    lb_log("SDL: touch device %d finger %d action %d at %.3f,%.3f pressure %.2f", device, finger, action, x, y, p);
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_onNativeKeyDown(JNIEnv *env, jclass cls, jint key) {
    lb_log("SDL: key down %d", key);
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_onNativeKeyUp(JNIEnv *env, jclass cls, jint key) {
    lb_log("SDL: key up %d", key);
}
#endif

#ifdef LB_DXVK
static volatile uint32_t presents;

void dxvk_present(void) { presents++; }

uint32_t dxvk_presents(void) { return presents; }

/* Writes the cache into $LB_PIPECACHE_DIR when that is set. */
void dxvk_pipe_cache_save(void) {
    const char *dir = getenv("LB_PIPECACHE_DIR");
    if (dir == NULL || *dir == 0) {
        lb_log("dxvk: pipeline cache not saved (LB_PIPECACHE_DIR unset)");
        return;
    }
    char path[4096];
    snprintf(path, sizeof path, "%s/dxvk_d3d9.cache", dir);
    FILE *f = fopen(path, "w");
    if (f == NULL) {
        lb_log("dxvk: pipeline cache not saved: cannot write %s", path);
        return;
    }
    fprintf(f, "presents %u\n", presents);
    fclose(f);
    lb_log("dxvk: pipeline cache saved to %s", path);
}
#endif

#ifdef LB_MAIN
static volatile int paused;
static volatile uint32_t frames;
static volatile float frame_ms;
static volatile int64_t last_look_ms = -1;
static float look_x, look_y;

/* The game's main: counts frames and presents at about 60 a second while not paused. */
static int game_main(int argc, char **argv) {
    for (int i = 0; i < argc; i++) lb_log("main: argument %d: %s", i, argv[i]);
    struct timespec frame = { 0, 16666667 };
    int64_t last = now_ms();
    while (!lb_quit) {
        nanosleep(&frame, NULL);
        int64_t now = now_ms();
        frame_ms = (float) (now - last);
        last = now;
        if (paused) continue;
        frames++;
        dxvk_present();
    }
    lb_log("main: stopped after %u frames", frames);
    return 0;
}

__attribute__((constructor)) static void register_main(void) { lb_set_main(game_main); }

/* Bit 0 of the handle says the native look path is there. */
JNIEXPORT jint JNICALL Java_com_tj_oblivion_Native_nInit(JNIEnv *env, jclass cls, jstring log_path, jint lb_touch) {
    const char *p = log_path != NULL ? (*env)->GetStringUTFChars(env, log_path, NULL) : NULL;
    lb_log_open(p);
    lb_log("native init: log %s, LB_TOUCH %d", p != NULL ? p : "(stderr)", lb_touch);
    if (p != NULL) (*env)->ReleaseStringUTFChars(env, log_path, p);
    return 1;
}

JNIEXPORT jfloat JNICALL Java_com_tj_oblivion_Native_nFrameMs(JNIEnv *env, jclass cls) { return frame_ms; }

JNIEXPORT void JNICALL Java_com_tj_oblivion_Native_nNote(JNIEnv *env, jclass cls, jstring message) {
    const char *m = (*env)->GetStringUTFChars(env, message, NULL);
    lb_log("note: %s", m);
    (*env)->ReleaseStringUTFChars(env, message, m);
}

JNIEXPORT void JNICALL Java_com_tj_oblivion_Native_nPipeCacheSave(JNIEnv *env, jclass cls) { dxvk_pipe_cache_save(); }

JNIEXPORT void JNICALL Java_com_tj_oblivion_Native_nLookPush(JNIEnv *env, jclass cls, jlong time, jfloat dx, jfloat dy) {
    last_look_ms = now_ms();
    if (dx == 0 && dy == 0) return;
    look_x += dx;
    look_y += dy;
    lb_log("look: %+.2f %+.2f (total %.2f %.2f)", dx, dy, look_x, look_y);
}

JNIEXPORT void JNICALL Java_com_tj_oblivion_Native_nLookConfig(JNIEnv *env, jclass cls, jint invert_v, jfloat deg_per_unit,
        jfloat touch_to_unit, jfloat smooth) {
    lb_log("look config: invert %d, %.3f deg/unit, touch %.6f, smooth %.2f", invert_v, deg_per_unit, touch_to_unit, smooth);
}

JNIEXPORT void JNICALL Java_com_tj_oblivion_Native_nSetPaused(JNIEnv *env, jclass cls, jint p) {
    paused = p;
    lb_log("paused %d", p);
}

JNIEXPORT jlong JNICALL Java_com_tj_oblivion_Native_nLookIdleMs(JNIEnv *env, jclass cls) {
    return last_look_ms < 0 ? -1 : now_ms() - last_look_ms;
}

JNIEXPORT jlong JNICALL Java_com_tj_oblivion_Native_nPresentCounts(JNIEnv *env, jclass cls) {
    return ((jlong) dxvk_presents() << 32) | frames;
}

JNIEXPORT jint JNICALL Java_com_tj_oblivion_Pad_nVersion(JNIEnv *env, jclass cls) { return 1; }

JNIEXPORT void JNICALL Java_com_tj_oblivion_Pad_nSet(JNIEnv *env, jclass cls, jint buttons, jint lx, jint ly,
        jint rx, jint ry, jint lt, jint rt) {
    lb_log("pad: buttons 0x%x left %d,%d right %d,%d triggers %d,%d", buttons, lx, ly, rx, ry, lt, rt);
}
#endif
