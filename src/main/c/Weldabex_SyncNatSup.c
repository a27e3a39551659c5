/* Native support for com.weldabex.utillib.CldWrapper: maps an open file descriptor to the path of
 * its file, and closes a descriptor. Loaded by com.weldabex.avarSync.NativeSupport. */
#include <jni.h>
#include <limits.h>
#include <stdio.h>
#include <unistd.h>

JNIEXPORT jstring JNICALL
Java_com_weldabex_utillib_CldWrapper_fdToFileNameNative(JNIEnv *env, jclass cls, jint fd) {
    char link[64];
    char path[PATH_MAX];
    snprintf(link, sizeof link, "/proc/self/fd/%d", (int) fd);
    ssize_t len = readlink(link, path, sizeof path - 1);
    if (len < 0)
        return NULL;
    path[len] = '\0';
    return (*env)->NewStringUTF(env, path);
}

JNIEXPORT jint JNICALL
Java_com_weldabex_utillib_CldWrapper_closeFdNative(JNIEnv *env, jclass cls, jint fd) {
    return close((int) fd);
}
