/* Native incident module behind NativeIncidentBridge: keeps the incident pool, <files dir>/incidents. */
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

static char pool_dir[PATH_MAX];
static char crash_file[PATH_MAX];
static int ready = 0;
static unsigned counter = 0;

static const int crash_signals[] = {SIGSEGV, SIGBUS, SIGFPE, SIGILL, SIGABRT};
static struct sigaction previous_actions[NSIG];
static int handlers_installed = 0;
static volatile sig_atomic_t crashed = 0;

/* Writes the first crash signal of the process to <files dir>/native_crash, async-signal-safe calls only,
 * then hands the signal to the action that was there before. */
static void on_crash(int sig, siginfo_t *info, void *context) {
    if (__sync_lock_test_and_set(&crashed, 1) == 0) {
        int fd = open(crash_file, O_WRONLY | O_CREAT | O_TRUNC, 0600);
        if (fd >= 0) {
            char digits[12];
            int start = sizeof digits;
            for (int n = sig; start == sizeof digits || n > 0; n /= 10) digits[--start] = (char) ('0' + n % 10);
            write(fd, digits + start, sizeof digits - start);
            close(fd);
        }
    }
    sigaction(sig, &previous_actions[sig], NULL);
    raise(sig);
}

static void install_crash_handlers(void) {
    struct sigaction action;
    memset(&action, 0, sizeof action);
    action.sa_sigaction = on_crash;
    action.sa_flags = SA_SIGINFO | SA_ONSTACK;
    sigemptyset(&action.sa_mask);
    for (size_t i = 0; i < sizeof crash_signals / sizeof crash_signals[0]; i++)
        sigaction(crash_signals[i], &action, &previous_actions[crash_signals[i]]);
}

/* Reads a whole file into a NUL-terminated buffer that the caller frees; NULL when it can't. */
static char *read_file(const char *name) {
    int fd = open(name, O_RDONLY);
    if (fd < 0) return NULL;
    struct stat st;
    char *data = NULL;
    if (fstat(fd, &st) == 0 && (data = malloc(st.st_size + 1)) != NULL) {
        size_t got = 0;
        ssize_t n;
        while (got < (size_t) st.st_size && ((n = read(fd, data + got, st.st_size - got)) > 0 || (n < 0 && errno == EINTR)))
            if (n > 0) got += n;
        data[got] = '\0';
    }
    close(fd);
    return data;
}

JNIEXPORT void JNICALL Java_com_meldalio_oneapp_NativeIncidentBridge_initInstance(JNIEnv *env, jclass cls, jstring path) {
    const char *files_dir = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(pool_dir, sizeof pool_dir, "%s/incidents", files_dir);
    snprintf(crash_file, sizeof crash_file, "%s/native_crash", files_dir);
    (*env)->ReleaseStringUTFChars(env, path, files_dir);
    mkdir(pool_dir, 0700);
    if (!handlers_installed) {   /* once a process: a second install would chain the handler to itself */
        handlers_installed = 1;
        install_crash_handlers();
    }
    ready = 1;
}

JNIEXPORT jobject JNICALL Java_com_meldalio_oneapp_NativeIncidentBridge_fill(JNIEnv *env, jclass cls, jobject incident) {
    if (!ready) return NULL;
    struct timespec now;
    clock_gettime(CLOCK_REALTIME, &now);
    jfieldID time = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, incident), "time", "J");
    (*env)->SetLongField(env, incident, time, (jlong) now.tv_sec * 1000 + now.tv_nsec / 1000000);
    return incident;
}

JNIEXPORT void JNICALL Java_com_meldalio_oneapp_NativeIncidentBridge_push(JNIEnv *env, jclass cls, jstring json) {
    char name[PATH_MAX];
    struct timespec now;
    clock_gettime(CLOCK_REALTIME, &now);
    snprintf(name, sizeof name, "%s/%lld%09ld-%d-%u", pool_dir, (long long) now.tv_sec, now.tv_nsec,
             (int) getpid(), __sync_fetch_and_add(&counter, 1));
    int fd = open(name, O_WRONLY | O_CREAT | O_EXCL, 0600);
    if (fd < 0) return;
    const char *data = (*env)->GetStringUTFChars(env, json, NULL);
    size_t left = strlen(data);
    const char *p = data;
    ssize_t n;
    while (left > 0 && ((n = write(fd, p, left)) > 0 || (n < 0 && errno == EINTR)))
        if (n > 0) p += n, left -= n;
    (*env)->ReleaseStringUTFChars(env, json, data);
    close(fd);
    if (left > 0) unlink(name);   /* never leave a partial incident in the pool */
}

JNIEXPORT void JNICALL Java_com_meldalio_oneapp_NativeIncidentBridge_sendAll(JNIEnv *env, jclass cls) {
    DIR *dir = opendir(pool_dir);
    if (dir == NULL) return;
    jclass reporter = (*env)->FindClass(env, "com/meldalio/oneapp/IncidentReporter");
    jmethodID send = reporter ? (*env)->GetStaticMethodID(env, reporter, "send", "(Ljava/lang/String;)Z") : NULL;
    struct dirent *entry;
    while (send != NULL && (entry = readdir(dir)) != NULL) {
        if (entry->d_name[0] == '.') continue;
        char name[PATH_MAX];
        snprintf(name, sizeof name, "%s/%s", pool_dir, entry->d_name);
        char *data = read_file(name);
        if (data == NULL) continue;
        jstring json = (*env)->NewStringUTF(env, data);
        free(data);
        jboolean sent = (*env)->CallStaticBooleanMethod(env, reporter, send, json);
        (*env)->DeleteLocalRef(env, json);
        if ((*env)->ExceptionCheck(env)) break;
        if (sent) unlink(name);
    }
    closedir(dir);
}

JNIEXPORT void JNICALL Java_com_meldalio_oneapp_NativeIncidentBridge_checkNativeCrashes(JNIEnv *env, jclass cls) {
    char *data = read_file(crash_file);
    if (data == NULL) return;
    char text[64];
    snprintf(text, sizeof text, "Native crash: signal %d", atoi(data));
    free(data);
    unlink(crash_file);
    jclass type = (*env)->FindClass(env, "com/meldalio/oneapp/Incident$Type");
    if (type == NULL) return;
    jfieldID field = (*env)->GetStaticFieldID(env, type, "NATIVE_CRASH", "Lcom/meldalio/oneapp/Incident$Type;");
    jobject nativeCrash = (*env)->GetStaticObjectField(env, type, field);
    jint value = (*env)->CallIntMethod(env, nativeCrash, (*env)->GetMethodID(env, type, "getValue", "()I"));
    jclass reporter = (*env)->FindClass(env, "com/meldalio/oneapp/IncidentReporter");
    if (reporter == NULL) return;
    jmethodID sendIncident = (*env)->GetStaticMethodID(env, reporter, "sendIncident", "(ILjava/lang/Object;)V");
    (*env)->CallStaticVoidMethod(env, reporter, sendIncident, value, (*env)->NewStringUTF(env, text));
}
