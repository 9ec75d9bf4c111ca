/*
 * Stand-in for libAppIron-jni_v2.11.5.so, AppIron's native library, which can't be had here.
 * It holds the six native methods of com.ixvivia.appiron.android.AppIron: the on-device check,
 * a device id kept in the app's files dir, and form POSTs to the inspection server over plain
 * http://host[:port]/path URLs. STUB_ERROR is this stand-in's own code: the server could not be
 * reached, timed out or gave an unreadable reply.
 */
#include <jni.h>
#include <ctype.h>
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define STUB_ERROR "9999"
#define SUCCESS "0000"
#define DETECT_ROOT_DEVICE "9002"

/* session id and token of the last "0000" of authApp; null for Java before the first */
static char session_id[256];
static char token[256];
static int has_session = 0;

/* "9002" when Build.TAGS holds test-keys or an su binary exists, else "0000" */
static const char *check_device(JNIEnv *env)
{
    jclass build = (*env)->FindClass(env, "android/os/Build");
    jfieldID field = (*env)->GetStaticFieldID(env, build, "TAGS", "Ljava/lang/String;");
    jstring tags = (jstring)(*env)->GetStaticObjectField(env, build, field);
    int rooted = 0;

    if (tags != NULL) {
        const char *text = (*env)->GetStringUTFChars(env, tags, NULL);
        rooted = strstr(text, "test-keys") != NULL;
        (*env)->ReleaseStringUTFChars(env, tags, text);
    }
    if (rooted || access("/system/bin/su", F_OK) == 0 || access("/system/xbin/su", F_OK) == 0) {
        return DETECT_ROOT_DEVICE;
    }
    return SUCCESS;
}

/* 32 hex characters, made once from /dev/urandom and kept in <filesDir>/appiron.id */
static void device_id(JNIEnv *env, jobject context, char id[33])
{
    jmethodID getFilesDir = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, context),
                                                "getFilesDir", "()Ljava/io/File;");
    jobject dir = (*env)->CallObjectMethod(env, context, getFilesDir);
    jmethodID getPath = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, dir),
                                            "getPath", "()Ljava/lang/String;");
    jstring dirPath = (jstring)(*env)->CallObjectMethod(env, dir, getPath);
    const char *text = (*env)->GetStringUTFChars(env, dirPath, NULL);
    char path[4096];
    unsigned char bytes[16];
    FILE *file;
    int i;

    snprintf(path, sizeof(path), "%s/appiron.id", text);
    (*env)->ReleaseStringUTFChars(env, dirPath, text);

    file = fopen(path, "r");
    if (file != NULL) {
        size_t n = fread(id, 1, 32, file);
        fclose(file);
        if (n == 32) {
            id[32] = '\0';
            return;
        }
    }

    file = fopen("/dev/urandom", "r");
    if (file == NULL || fread(bytes, 1, sizeof(bytes), file) != sizeof(bytes)) {
        memset(bytes, 0, sizeof(bytes));
    }
    if (file != NULL) {
        fclose(file);
    }
    for (i = 0; i < 16; i++) {
        sprintf(id + 2 * i, "%02x", bytes[i]);
    }
    file = fopen(path, "w");
    if (file != NULL) {
        fputs(id, file);
        fclose(file);
    }
}

/* appends "&name=value" to form, the value percent-encoded */
static void append_field(char *form, size_t size, const char *name, const char *value)
{
    size_t n = strlen(form);

    n += snprintf(form + n, size - n, "%s%s=", n > 0 ? "&" : "", name);
    for (; *value != '\0' && n + 4 < size; value++) {
        unsigned char c = (unsigned char)*value;
        if (isalnum(c) || strchr("-_.~", c) != NULL) {
            form[n++] = (char)c;
        } else {
            n += sprintf(form + n, "%%%02X", c);
        }
    }
    form[n] = '\0';
}

static void append_jfield(JNIEnv *env, char *form, size_t size, const char *name, jstring value)
{
    const char *text = value == NULL ? NULL : (*env)->GetStringUTFChars(env, value, NULL);

    append_field(form, size, name, text == NULL ? "" : text);
    if (text != NULL) {
        (*env)->ReleaseStringUTFChars(env, value, text);
    }
}

/*
 * POSTs form to url + action and splits the reply body into at most max lines. Returns the number
 * of lines, or 0 when the server can't be reached, times out or its reply has no numeric code.
 */
static int ask_server(JNIEnv *env, jstring url, const char *action, const char *form,
                      int timeout, char *reply, size_t size, char **lines, int max)
{
    char host[256], port[8] = "80", request[4096], *cursor;
    const char *text, *rest, *body;
    struct addrinfo hints, *addr = NULL;
    struct timeval tv = { timeout > 0 ? timeout : 0, 0 };
    size_t hostLen, got = 0;
    ssize_t n = 0;
    int fd = -1, count = 0;

    if (url == NULL) {
        return 0;
    }
    text = (*env)->GetStringUTFChars(env, url, NULL);
    if (strncmp(text, "http://", 7) != 0) {
        (*env)->ReleaseStringUTFChars(env, url, text);
        return 0;
    }
    hostLen = strcspn(text + 7, ":/");
    snprintf(host, sizeof(host), "%.*s", (int)hostLen, text + 7);
    rest = text + 7 + hostLen;
    if (*rest == ':') {
        size_t portLen = strcspn(rest + 1, "/");
        snprintf(port, sizeof(port), "%.*s", (int)portLen, rest + 1);
        rest += 1 + portLen;
    }
    snprintf(request, sizeof(request),
             "POST %s%s HTTP/1.0\r\nHost: %s\r\n"
             "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: %zu\r\n\r\n%s",
             *rest == '\0' ? "" : rest, action, host, strlen(form), form);
    (*env)->ReleaseStringUTFChars(env, url, text);

    memset(&hints, 0, sizeof(hints));
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &addr) == 0) {
        fd = socket(addr->ai_family, addr->ai_socktype, addr->ai_protocol);
    }
    if (fd >= 0) {
        setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
        setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof(tv));
        if (connect(fd, addr->ai_addr, addr->ai_addrlen) == 0
                && send(fd, request, strlen(request), MSG_NOSIGNAL) == (ssize_t)strlen(request)) {
            while (got + 1 < size && (n = recv(fd, reply + got, size - 1 - got, 0)) > 0) {
                got += (size_t)n;
            }
            /* a timeout ends the reply short: it is not read as one */
            if (n < 0) {
                got = 0;
            }
        }
        close(fd);
    }
    if (addr != NULL) {
        freeaddrinfo(addr);
    }
    reply[got] = '\0';

    body = strstr(reply, "\r\n\r\n");
    if (strncmp(reply, "HTTP/1.", 7) != 0 || strncmp(reply + 8, " 200", 4) != 0 || body == NULL) {
        return 0;
    }
    memmove(reply, body + 4, strlen(body + 4) + 1);
    for (cursor = reply; count < max && *cursor != '\0'; ) {
        lines[count++] = cursor;
        cursor += strcspn(cursor, "\r\n");
        if (*cursor == '\r') {
            *cursor++ = '\0';
        }
        if (*cursor == '\n') {
            *cursor++ = '\0';
        }
    }
    if (count == 0 || *lines[0] == '\0' || strspn(lines[0], "0123456789") != strlen(lines[0])) {
        return 0;
    }
    return count;
}

JNIEXPORT jstring JNICALL Java_com_ixvivia_appiron_android_AppIron_internalAuthApp(
        JNIEnv *env, jobject self, jobject context)
{
    return (*env)->NewStringUTF(env, check_device(env));
}

JNIEXPORT jstring JNICALL Java_com_ixvivia_appiron_android_AppIron_getAppIronDeviceId(
        JNIEnv *env, jobject self, jobject context)
{
    char id[33];

    device_id(env, context, id);
    return (*env)->NewStringUTF(env, id);
}

JNIEXPORT jstring JNICALL Java_com_ixvivia_appiron_android_AppIron_authApp(
        JNIEnv *env, jobject self, jobject context, jstring url, jstring appId, jstring appVer,
        jint socketTimeout, jint deviceIdTimeout)
{
    const char *code = check_device(env);
    char id[33], form[2048] = "", reply[2048], *lines[3];
    int count;

    if (strcmp(code, SUCCESS) != 0) {
        return (*env)->NewStringUTF(env, code);
    }
    device_id(env, context, id);
    append_jfield(env, form, sizeof(form), "appId", appId);
    append_jfield(env, form, sizeof(form), "appVer", appVer);
    append_field(form, sizeof(form), "deviceId", id);

    count = ask_server(env, url, "/authApp", form, socketTimeout, reply, sizeof(reply), lines, 3);
    if (count == 0 || (strcmp(lines[0], SUCCESS) == 0 && count < 3)) {
        return (*env)->NewStringUTF(env, STUB_ERROR);
    }
    if (strcmp(lines[0], SUCCESS) == 0) {
        snprintf(session_id, sizeof(session_id), "%s", lines[1]);
        snprintf(token, sizeof(token), "%s", lines[2]);
        has_session = 1;
    }
    return (*env)->NewStringUTF(env, lines[0]);
}

JNIEXPORT jstring JNICALL Java_com_ixvivia_appiron_android_AppIron_getSessionId(
        JNIEnv *env, jobject self)
{
    return has_session ? (*env)->NewStringUTF(env, session_id) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_ixvivia_appiron_android_AppIron_getToken(
        JNIEnv *env, jobject self)
{
    return has_session ? (*env)->NewStringUTF(env, token) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_ixvivia_appiron_android_AppIron_registDevice(
        JNIEnv *env, jobject self, jobject context, jstring registNonce, jstring url)
{
    char id[33], form[2048] = "", reply[2048], *lines[1];

    device_id(env, context, id);
    append_jfield(env, form, sizeof(form), "nonce", registNonce);
    append_field(form, sizeof(form), "deviceId", id);
    if (ask_server(env, url, "/registDevice", form, 30, reply, sizeof(reply), lines, 1) == 0) {
        return (*env)->NewStringUTF(env, STUB_ERROR);
    }
    return (*env)->NewStringUTF(env, lines[0]);
}
