/*
 * Stand-in for the game's native side (libships3d.so); the game itself is not rebuilt here.
 * Each native method of the Java layer logs its name and arguments through android.util.Log
 * under the tag "ships3d", so a run shows what the game heard. Strings print as they are,
 * string arrays as [a, b], byte arrays as their length and text, floats with three decimals.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <stdarg.h>

#define FN(cls, name) JNICALL Java_com_belrelio_subdivision_##cls##_##name

static void say(JNIEnv *env, const char *fmt, ...) {
    char buf[8192];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "ships3d");
    jstring msg = (*env)->NewStringUTF(env, buf);
    (*env)->CallStaticIntMethod(env, log, i, tag, msg);
}

/* Copies a Java string into out ("null" for null). */
static const char *str(JNIEnv *env, jstring s, char *out, size_t n) {
    if (s == NULL) {
        snprintf(out, n, "null");
    } else {
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        snprintf(out, n, "%s", c);
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
    return out;
}

static const char *b(jboolean v) {
    return v ? "true" : "false";
}

static void say1(JNIEnv *env, const char *name, jstring s) {
    char a[4096];
    say(env, "%s(%s)", name, str(env, s, a, sizeof a));
}

/* GameActivity */
void FN(GameActivity, nativeNotifyOBBReady)(JNIEnv *env, jobject self) {
    say(env, "nativeNotifyOBBReady()");
}

void FN(GameActivity, nativeSetAssetDownloadRequired)(JNIEnv *env, jobject self, jboolean set) {
    say(env, "nativeSetAssetDownloadRequired(%s)", b(set));
}

void FN(GameActivity, notifyGooglePlaySignIn)(JNIEnv *env, jobject self) {
    say(env, "notifyGooglePlaySignIn()");
}

void FN(GameActivity, notifyGooglePlaySignInFailure)(JNIEnv *env, jobject self) {
    say(env, "notifyGooglePlaySignInFailure()");
}

void FN(GameActivity, setBuildVersionString)(JNIEnv *env, jobject self, jstring version) {
    say1(env, "setBuildVersionString", version);
}

jboolean FN(GameActivity, shouldUseOBB)(JNIEnv *env, jobject self) {
    say(env, "shouldUseOBB()");
    return JNI_TRUE;
}

/* Constants: the real key lives in the game's binary and is written nowhere here. */
jstring FN(Constants, getInitial)(JNIEnv *env, jclass cls) {
    say(env, "getInitial()");
    return (*env)->NewStringUTF(env, "");
}

/* Helper (billing) */
void FN(Helper, notify1)(JNIEnv *env, jclass cls, jstring s) {
    say1(env, "notify1", s);
}

void FN(Helper, notify2)(JNIEnv *env, jclass cls, jstring s) {
    say1(env, "notify2", s);
}

void FN(Helper, notify3)(JNIEnv *env, jclass cls, jstring status, jstring details) {
    char a[1024], d[4096];
    say(env, "notify3(%s, %s)", str(env, status, a, sizeof a), str(env, details, d, sizeof d));
}

void FN(Helper, notify4)(JNIEnv *env, jclass cls, jstring s) {
    say1(env, "notify4", s);
}

void FN(Helper, notify5)(JNIEnv *env, jclass cls, jobjectArray owned) {
    char out[6144] = "", item[1024];
    jsize n = owned == NULL ? 0 : (*env)->GetArrayLength(env, owned);
    for (jsize k = 0; k < n; k++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, owned, k);
        if (k > 0) strncat(out, ", ", sizeof out - strlen(out) - 1);
        strncat(out, str(env, s, item, sizeof item), sizeof out - strlen(out) - 1);
    }
    say(env, "notify5([%s])", out);
}

void FN(Helper, fetch)(JNIEnv *env, jclass cls, jboolean force) {
    say(env, "fetch(%s)", b(force));
}

/* GameServices */
void FN(GameServices, nativeGotHttpResponse)(JNIEnv *env, jclass cls, jboolean failed, jint status,
        jstring body, jstring error) {
    char bd[4096], er[2048];
    say(env, "nativeGotHttpResponse(%s, %d, %s, %s)", b(failed), status, str(env, body, bd, sizeof bd),
            str(env, error, er, sizeof er));
}

void FN(GameServices, setCalibrationValues)(JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat z) {
    say(env, "setCalibrationValues(%.3f, %.3f, %.3f)", x, y, z);
}

/* SensorHelper */
void FN(SensorHelper, accelerometerValueChanged)(JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat z) {
    say(env, "accelerometerValueChanged(%.3f, %.3f, %.3f)", x, y, z);
}

/* CloudSaveHelper */
void FN(CloudSaveHelper, saveDataToCloudCallback)(JNIEnv *env, jclass cls, jstring name, jboolean ok) {
    char a[1024];
    say(env, "saveDataToCloudCallback(%s, %s)", str(env, name, a, sizeof a), b(ok));
}

void FN(CloudSaveHelper, loadSaveDataFromCloudCallback)(JNIEnv *env, jclass cls, jstring name,
        jbyteArray data, jboolean ok) {
    char a[1024], text[4096] = "";
    if (data == NULL) {
        say(env, "loadSaveDataFromCloudCallback(%s, null, %s)", str(env, name, a, sizeof a), b(ok));
        return;
    }
    jsize n = (*env)->GetArrayLength(env, data);
    jsize m = n < (jsize) sizeof text - 1 ? n : (jsize) sizeof text - 1;
    (*env)->GetByteArrayRegion(env, data, 0, m, (jbyte *) text);
    text[m] = 0;
    say(env, "loadSaveDataFromCloudCallback(%s, %d bytes: %s, %s)", str(env, name, a, sizeof a), n, text, b(ok));
}

/* MyAssetDownloaderHelper */
#undef FN
#define FN(name) JNICALL Java_com_belrelio_subdivision_expansion_MyAssetDownloaderHelper_##name

void FN(nativeNotifyProgress)(JNIEnv *env, jobject self, jstring message, jfloat progress) {
    char a[2048];
    say(env, "nativeNotifyProgress(%s, %.3f)", str(env, message, a, sizeof a), progress);
}

void FN(nativePermissionsDenied)(JNIEnv *env, jobject self) {
    say(env, "nativePermissionsDenied()");
}

void FN(nativeShowPermissionRationale)(JNIEnv *env, jobject self) {
    say(env, "nativeShowPermissionRationale()");
}

void FN(nativeNotifyStateUpdated)(JNIEnv *env, jobject self, jint state, jboolean active) {
    say(env, "nativeNotifyStateUpdated(%d, %s)", state, b(active));
}
