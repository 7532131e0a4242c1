/*
 * Stand-in for the tunnel SDK's native library "agora_dtd" (io.agora.proxy.d2d.FpaProxyClientImpl).
 *
 * The real library opens a peer-to-peer tunnel to the storage device and maps a local port onto
 * the device's service port. Here the device stand-in listens on this machine, so no tunnel is
 * needed: a connection to a non-empty session id succeeds, and mapping target port P answers P
 * (the device is reached at 127.0.0.1:P).
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define CONN_ERROR_NONE 0
#define CONN_SERVER_INVALID_SID (-1003)
#define CONN_CLIENT_TUNNEL_NOT_EXIST (-3005)

static long next_connection = 1;

static jstring make_string(JNIEnv *env, const char *text) {
    return (*env)->NewStringUTF(env, text);
}

static int is_blank(JNIEnv *env, jstring text) {
    return text == NULL || (*env)->GetStringUTFLength(env, text) == 0;
}

JNIEXPORT jstring JNICALL Java_io_agora_proxy_d2d_FpaProxyClientImpl_GetSdkVersion(JNIEnv *env, jclass cls) {
    return make_string(env, "stand-in-1.0");
}

JNIEXPORT jstring JNICALL Java_io_agora_proxy_d2d_FpaProxyClientImpl_GetSdkBuildInfo(JNIEnv *env, jclass cls) {
    return make_string(env, "stand-in build, loopback only");
}

JNIEXPORT jstring JNICALL Java_io_agora_proxy_d2d_FpaProxyClientImpl_Init(JNIEnv *env, jclass cls, jobject config) {
    char id[64];
    snprintf(id, sizeof id, "install-%ld-%ld", (long) getpid(), (long) time(NULL));
    return make_string(env, id);
}

JNIEXPORT void JNICALL Java_io_agora_proxy_d2d_FpaProxyClientImpl_MakeTestCrash(JNIEnv *env, jclass cls) {
}

JNIEXPORT jobject JNICALL Java_io_agora_proxy_d2d_FpaProxyClientImpl_StartConnClient(
        JNIEnv *env, jclass cls, jstring entry, jstring dst_server, jint dst_port) {
    jclass result_class = (*env)->FindClass(env, "io/agora/proxy/d2d/ConnectResultValue");
    if (result_class == NULL) {
        return NULL;
    }
    jmethodID init = (*env)->GetMethodID(env, result_class, "<init>", "(ILjava/lang/String;)V");
    if (init == NULL) {
        return NULL;
    }
    if (is_blank(env, entry)) {
        return (*env)->NewObject(env, result_class, init, (jint) CONN_SERVER_INVALID_SID, NULL);
    }
    char id[64];
    snprintf(id, sizeof id, "conn-%ld", __sync_fetch_and_add(&next_connection, 1));
    return (*env)->NewObject(env, result_class, init, (jint) CONN_ERROR_NONE, make_string(env, id));
}

JNIEXPORT jint JNICALL Java_io_agora_proxy_d2d_FpaProxyClientImpl_StopConnClient(JNIEnv *env, jclass cls, jstring conn) {
    return 0;
}

JNIEXPORT jint JNICALL Java_io_agora_proxy_d2d_FpaProxyClientImpl_AddClientPortMapping(
        JNIEnv *env, jclass cls, jstring conn, jint local_port, jint target_port) {
    if (is_blank(env, conn)) {
        return CONN_CLIENT_TUNNEL_NOT_EXIST;
    }
    return target_port;
}

JNIEXPORT jint JNICALL Java_io_agora_proxy_d2d_FpaProxyClientImpl_DeleteClientPortMapping(
        JNIEnv *env, jclass cls, jstring conn, jint target_port) {
    return 0;
}
