/*
 * Stand-in for the game engine's JNI library libranp3hud, which RanActivity loads. It does no
 * game work: each of RanActivity's native methods writes one line naming the call and its
 * arguments to stderr and keeps that line; nativeDebugInfo returns a word saying it is this
 * stand-in, then the last line that each native method received, so a run or a test reads back
 * what reached the engine.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

enum { SURFACE_ORIGIN, INTENT, UNMETERED, NETWORK, THERMAL, DISPLAY_HZ, IME_HEIGHT, OVERLAY, CALLS };
static char last[CALLS][1024];

static void got(int call, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(last[call], sizeof last[call], fmt, ap);
    va_end(ap);
    fprintf(stderr, "engine stand-in: %s\n", last[call]);
}

#define NATIVE(ret, name) JNIEXPORT ret JNICALL Java_com_ixdeno_client_RanActivity_##name

NATIVE(void, nativeSurfaceOrigin)(JNIEnv *env, jclass c, jint x, jint y) {
    got(SURFACE_ORIGIN, "nativeSurfaceOrigin %d %d", x, y);
}

NATIVE(void, nativeIntent)(JNIEnv *env, jclass c, jstring json) {
    const char *s = json ? (*env)->GetStringUTFChars(env, json, NULL) : NULL;
    got(INTENT, "nativeIntent %s", s ? s : "null");
    if (s) (*env)->ReleaseStringUTFChars(env, json, s);
}

NATIVE(void, nativeUnmetered)(JNIEnv *env, jclass c, jint state) {
    got(UNMETERED, "nativeUnmetered %d", state);
}

NATIVE(void, nativeNetwork)(JNIEnv *env, jclass c, jint state) {
    got(NETWORK, "nativeNetwork %d", state);
}

NATIVE(void, nativeThermal)(JNIEnv *env, jclass c, jint level) {
    got(THERMAL, "nativeThermal %d", level);
}

NATIVE(void, nativeDisplayHz)(JNIEnv *env, jclass c, jfloat hz) {
    got(DISPLAY_HZ, "nativeDisplayHz %.1f", hz);
}

NATIVE(void, nativeImeHeight)(JNIEnv *env, jclass c, jint px) {
    got(IME_HEIGHT, "nativeImeHeight %d", px);
}

NATIVE(void, nativeOverlay)(JNIEnv *env, jclass c, jint x, jint y, jint w, jint h, jint gx,
                            jint gy, jint gw, jint gh, jfloat density) {
    got(OVERLAY, "nativeOverlay %d %d %d %d %d %d %d %d %.2f", x, y, w, h, gx, gy, gw, gh,
        density);
}

NATIVE(jstring, nativeDebugInfo)(JNIEnv *env, jclass c) {
    char out[CALLS * 1024 + 64] = "engine: stand-in (stubs/ranp3hud.c)\n";
    for (int i = 0; i < CALLS; i++) {
        if (!last[i][0]) continue;
        strcat(out, last[i]);
        strcat(out, "\n");
    }
    fprintf(stderr, "engine stand-in: nativeDebugInfo\n");
    return (*env)->NewStringUTF(env, out);
}
