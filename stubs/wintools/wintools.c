/*
 * Stands in for the Windows registry API (RegOpenKeyEx, RegQueryValueEx, RegCloseKey) behind the
 * product's DLL, so that welroren.windows.WinTools runs on Linux. The registry is a text file named
 * by the environment variable WINTOOLS_REGISTRY, one value a line: ROOT\path\key\name=value, where
 * ROOT is a predefined key such as HKEY_LOCAL_MACHINE. Names are compared without case, as Windows
 * does; the access flags are ignored. Errors are thrown as java.io.IOException.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

/* The predefined root keys, handles 0x80000000 to 0x80000005. */
static const char *roots[] = { "HKEY_CLASSES_ROOT", "HKEY_CURRENT_USER", "HKEY_LOCAL_MACHINE",
                               "HKEY_USERS", "HKEY_PERFORMANCE_DATA", "HKEY_CURRENT_CONFIG" };

static void fail(JNIEnv *env, const char *what, const char *name) {
    char msg[1024];
    snprintf(msg, sizeof msg, "%s: %s", what, name);
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), msg);
}

/* Finds the first line that starts with prefix (of length n) and returns a copy of it, or NULL;
 * with exact set, the line's name must end at n with '='. */
static char *find(JNIEnv *env, const char *prefix, size_t n, int exact) {
    const char *path = getenv("WINTOOLS_REGISTRY");
    FILE *f;
    char *line = NULL;
    size_t cap = 0;
    if (path == NULL) {
        fail(env, "Registry file not set", "WINTOOLS_REGISTRY");
        return NULL;
    }
    if ((f = fopen(path, "r")) == NULL) {
        fail(env, "Cannot read registry file", path);
        return NULL;
    }
    while (getline(&line, &cap, f) > 0) {
        if (strncasecmp(line, prefix, n) == 0 && (!exact || line[n] == '=')) {
            fclose(f);
            line[strcspn(line, "\r\n")] = 0;
            return line;
        }
    }
    fclose(f);
    free(line);
    return NULL;
}

/* Opens ROOT\key when a value exists under it; the handle holds the key's full path. */
JNIEXPORT jlong JNICALL Java_welroren_windows_WinTools_regOpenKeyEx(JNIEnv *env, jobject self,
        jlong root, jstring key, jlong flags) {
    const char *k;
    char *handle, *line;
    size_t n;
    if (root < 0x80000000LL || root > 0x80000005LL) {
        fail(env, "RegOpenKeyEx: unknown root key", "");
        return 0;
    }
    k = (*env)->GetStringUTFChars(env, key, NULL);
    n = strlen(roots[root - 0x80000000LL]) + strlen(k) + 2;
    handle = malloc(n + 1);
    snprintf(handle, n + 1, "%s\\%s\\", roots[root - 0x80000000LL], k);
    (*env)->ReleaseStringUTFChars(env, key, k);
    line = find(env, handle, n, 0);
    if (line == NULL) {
        if (!(*env)->ExceptionCheck(env)) {
            fail(env, "RegOpenKeyEx: key not found", handle);
        }
        free(handle);
        return 0;
    }
    free(line);
    return (jlong) (intptr_t) handle;
}

/* Frees the handle of an opened key. */
JNIEXPORT void JNICALL Java_welroren_windows_WinTools_regCloseKey(JNIEnv *env, jobject self,
        jlong handle) {
    free((char *) (intptr_t) handle);
}

/* Returns the value of name under the opened key. */
JNIEXPORT jstring JNICALL Java_welroren_windows_WinTools_regQueryValueEx(JNIEnv *env, jobject self,
        jlong handle, jstring name) {
    const char *key = (const char *) (intptr_t) handle, *v = (*env)->GetStringUTFChars(env, name, NULL);
    size_t n = strlen(key) + strlen(v);
    char *prefix = malloc(n + 1), *line;
    jstring value = NULL;
    snprintf(prefix, n + 1, "%s%s", key, v);
    (*env)->ReleaseStringUTFChars(env, name, v);
    line = find(env, prefix, n, 1);
    if (line != NULL) {
        value = (*env)->NewStringUTF(env, line + n + 1);
        free(line);
    } else if (!(*env)->ExceptionCheck(env)) {
        fail(env, "RegQueryValueEx: value not found", prefix);
    }
    free(prefix);
    return value;
}
