// Stands in for the native library "translate" that com.tormeria.module.offline.OfflineTranslate loads:
// keeps the loaded language pairs ("from-to" -> model folder) and hands the text to Debian's apertium
// (en-es = `apertium eng-spa`), chaining through a loaded pivot pair; a pair not loaded is an error.
#include <jni.h>
#include <pthread.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/wait.h>
#include <unistd.h>

extern char **environ;

#define MAX_PAIRS 64
static char pairs[MAX_PAIRS][64];
static int npairs;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static const char *codes[][2] = {{"en", "eng"}, {"es", "spa"}, {"fr", "fra"}, {"ca", "cat"},
                                 {"pt", "por"}, {"it", "ita"}, {"de", "deu"}, {"zh", "zho"}};

static const char *iso3(const char *lang) {
    for (size_t i = 0; i < sizeof codes / sizeof codes[0]; i++)
        if (strcmp(codes[i][0], lang) == 0) return codes[i][1];
    return lang;
}

static void fail(JNIEnv *env, const char *fmt, const char *a, const char *b) {
    char msg[256];
    snprintf(msg, sizeof msg, fmt, a, b);
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), msg);
}

static int find(const char *key) {
    for (int i = 0; i < npairs; i++)
        if (strcmp(pairs[i], key) == 0) return i;
    return -1;
}

static int loaded(const char *from, const char *to) {
    char key[64];
    snprintf(key, sizeof key, "%s-%s", from, to);
    pthread_mutex_lock(&lock);
    int found = find(key) >= 0;
    pthread_mutex_unlock(&lock);
    return found;
}

// Runs `apertium -u <from3>-<to3>` on text; returns its output (malloc'd, trailing space trimmed) or NULL.
static char *apertium(const char *from, const char *to, const char *text) {
    char mode[64];
    snprintf(mode, sizeof mode, "%s-%s", iso3(from), iso3(to));
    int in[2], out[2];
    if (pipe(in) || pipe(out)) return NULL;
    posix_spawn_file_actions_t fa;
    posix_spawn_file_actions_init(&fa);
    posix_spawn_file_actions_adddup2(&fa, in[0], 0);
    posix_spawn_file_actions_adddup2(&fa, out[1], 1);
    posix_spawn_file_actions_addclose(&fa, in[1]);
    posix_spawn_file_actions_addclose(&fa, out[0]);
    char *argv[] = {"apertium", "-u", mode, NULL};
    pid_t pid;
    int rc = posix_spawnp(&pid, "apertium", &fa, NULL, argv, environ);
    posix_spawn_file_actions_destroy(&fa);
    close(in[0]);
    close(out[1]);
    if (rc != 0) {
        close(in[1]);
        close(out[0]);
        return NULL;
    }
    size_t len = strlen(text);
    for (size_t done = 0; done < len;) {
        ssize_t n = write(in[1], text + done, len - done);
        if (n <= 0) break;
        done += n;
    }
    close(in[1]);
    size_t cap = 1024, size = 0;
    char *buf = malloc(cap);
    ssize_t n;
    while ((n = read(out[0], buf + size, cap - size - 1)) > 0) {
        size += n;
        if (cap - size < 2) buf = realloc(buf, cap *= 2);
    }
    close(out[0]);
    int status;
    waitpid(pid, &status, 0);
    if (!WIFEXITED(status) || WEXITSTATUS(status) != 0) {
        free(buf);
        return NULL;
    }
    while (size > 0 && (buf[size - 1] == '\n' || buf[size - 1] == ' ')) size--;
    buf[size] = 0;
    return buf;
}

JNIEXPORT void JNICALL Java_com_tormeria_module_offline_OfflineTranslate_initTranslateModel(
        JNIEnv *env, jclass cls, jstring jkey, jstring jdir) {
    const char *key = (*env)->GetStringUTFChars(env, jkey, NULL);
    const char *dir = (*env)->GetStringUTFChars(env, jdir, NULL);
    struct stat st;
    if (stat(dir, &st) != 0 || !S_ISDIR(st.st_mode)) {
        fail(env, "translate model folder %s for %s not found", dir, key);
    } else {
        pthread_mutex_lock(&lock);
        if (find(key) < 0 && npairs < MAX_PAIRS) snprintf(pairs[npairs++], sizeof pairs[0], "%s", key);
        pthread_mutex_unlock(&lock);
    }
    (*env)->ReleaseStringUTFChars(env, jkey, key);
    (*env)->ReleaseStringUTFChars(env, jdir, dir);
}

JNIEXPORT void JNICALL Java_com_tormeria_module_offline_OfflineTranslate_deleteTranslateModel(
        JNIEnv *env, jclass cls, jstring jkey) {
    const char *key = (*env)->GetStringUTFChars(env, jkey, NULL);
    pthread_mutex_lock(&lock);
    int i = find(key);
    if (i >= 0) memcpy(pairs[i], pairs[--npairs], sizeof pairs[0]);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, jkey, key);
}

JNIEXPORT jobjectArray JNICALL Java_com_tormeria_module_offline_OfflineTranslate_getAllLoadedModels(
        JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jobjectArray arr = (*env)->NewObjectArray(env, npairs, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < npairs; i++)
        (*env)->SetObjectArrayElement(env, arr, i, (*env)->NewStringUTF(env, pairs[i]));
    pthread_mutex_unlock(&lock);
    return arr;
}

JNIEXPORT jstring JNICALL Java_com_tormeria_module_offline_OfflineTranslate_translateFromJNI(
        JNIEnv *env, jclass cls, jstring jtext, jstring jfrom, jstring jto) {
    const char *text = (*env)->GetStringUTFChars(env, jtext, NULL);
    const char *from = (*env)->GetStringUTFChars(env, jfrom, NULL);
    const char *to = (*env)->GetStringUTFChars(env, jto, NULL);
    char *result = NULL;
    char pivot[64] = "";
    if (loaded(from, to)) {
        result = apertium(from, to, text);
    } else {
        // chain from -> pivot -> to when both legs are loaded
        size_t flen = strlen(from);
        pthread_mutex_lock(&lock);
        for (int i = 0; i < npairs && !pivot[0]; i++) {
            if (strncmp(pairs[i], from, flen) == 0 && pairs[i][flen] == '-') {
                char key[64];
                snprintf(key, sizeof key, "%s-%s", pairs[i] + flen + 1, to);
                if (find(key) >= 0) snprintf(pivot, sizeof pivot, "%s", pairs[i] + flen + 1);
            }
        }
        pthread_mutex_unlock(&lock);
        if (pivot[0]) {
            char *mid = apertium(from, pivot, text);
            if (mid) result = apertium(pivot, to, mid);
            free(mid);
        }
    }
    jstring out = NULL;
    if (result) {
        out = (*env)->NewStringUTF(env, result);
        free(result);
    } else if (loaded(from, to) || pivot[0]) {
        fail(env, "apertium could not translate %s-%s", from, to);
    } else {
        fail(env, "translate model for %s-%s not loaded", from, to);
    }
    (*env)->ReleaseStringUTFChars(env, jtext, text);
    (*env)->ReleaseStringUTFChars(env, jfrom, from);
    (*env)->ReleaseStringUTFChars(env, jto, to);
    return out;
}
