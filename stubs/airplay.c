/*
 * Stand-in for the native receiver libraries libairplay.so and libsupport.so (the device-side
 * AirPlay renderer and server, which is not rebuilt here). It keeps the JNI members that
 * MainActivity calls: nativestartmqtt runs Debian's mosquitto as the local MQTT broker on
 * 127.0.0.1:1883; the others record what they are given. Each log line goes to stderr and is
 * appended to /data/data/com.belmelia.airplay/log.txt, the file that show_logs() shows.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <ifaddrs.h>
#include <net/if.h>
#include <netpacket/packet.h>
#include <signal.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/prctl.h>
#include <sys/stat.h>
#include <sys/wait.h>
#include <fcntl.h>
#include <unistd.h>

#define LOG_DIR "/data/data/com.belmelia.airplay"

static void log_line(const char *fmt, ...) {
    char line[512];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    fprintf(stderr, "airplay: %s\n", line);
    mkdir("/data", 0755);
    mkdir("/data/data", 0755);
    mkdir(LOG_DIR, 0755);
    FILE *f = fopen(LOG_DIR "/log.txt", "a");
    if (f) {
        fprintf(f, "%s\n", line);
        fclose(f);
    }
}

JNIEXPORT void JNICALL Java_com_belmelia_airplay_MainActivity_nativestart(JNIEnv *env, jclass cls, jstring p, jstring name) {
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "get_buffer_size", "()I");
    jint size = m ? (*env)->CallStaticIntMethod(env, cls, m) : -1;
    log_line("receiver started: device name %s, audio buffer %d bytes", n, size);
    (*env)->ReleaseStringUTFChars(env, name, n);
}

/* Runs the broker until it ends; it gets SIGTERM when this thread, and so the JVM, ends. */
JNIEXPORT void JNICALL Java_com_belmelia_airplay_MainActivity_nativestartmqtt(JNIEnv *env, jclass cls) {
    int conf[2];
    if (pipe(conf) < 0) return;
    pid_t parent = getpid();
    pid_t pid = fork();
    if (pid == 0) {
        prctl(PR_SET_PDEATHSIG, SIGTERM);
        if (getppid() != parent) _exit(1);
        int null = open("/dev/null", O_RDWR);
        dup2(conf[0], 0);
        dup2(null, 1);
        dup2(null, 2);
        close_range(3, ~0U, 0);
        execlp("mosquitto", "mosquitto", "-c", "/dev/stdin", (char *) NULL);
        _exit(127);
    }
    close(conf[0]);
    if (pid > 0) dprintf(conf[1], "listener 1883 127.0.0.1\nallow_anonymous true\nuser root\n");
    close(conf[1]);
    if (pid < 0) {
        log_line("broker not started");
        return;
    }
    log_line("broker started on 127.0.0.1:1883 (mosquitto, pid %d)", (int) pid);
    int status = 0;
    waitpid(pid, &status, 0);
    log_line("broker ended (status %d)", WIFEXITED(status) ? WEXITSTATUS(status) : -WTERMSIG(status));
}

JNIEXPORT void JNICALL Java_com_belmelia_airplay_MainActivity_nativeSetPort(JNIEnv *env, jclass cls, jstring id, jint port) {
    const char *s = (*env)->GetStringUTFChars(env, id, NULL);
    log_line("DACP remote %s on port %d", s, port);
    (*env)->ReleaseStringUTFChars(env, id, s);
}

JNIEXPORT void JNICALL Java_com_belmelia_airplay_MainActivity_set(JNIEnv *env, jclass cls, jint mode) {
    log_line("set %d", mode);
}

/* The AirPlay id: this machine's first non-loopback hardware address as 12 hex digits. */
JNIEXPORT jstring JNICALL Java_com_belmelia_airplay_MainActivity_getap1id(JNIEnv *env, jobject self) {
    char id[13] = "000000000000";
    struct ifaddrs *list, *a;
    if (getifaddrs(&list) == 0) {
        for (a = list; a; a = a->ifa_next) {
            if (!a->ifa_addr || a->ifa_addr->sa_family != AF_PACKET || (a->ifa_flags & IFF_LOOPBACK)) continue;
            struct sockaddr_ll *ll = (struct sockaddr_ll *) a->ifa_addr;
            unsigned char *m = ll->sll_addr;
            if (ll->sll_halen != 6 || !(m[0] | m[1] | m[2] | m[3] | m[4] | m[5])) continue;
            snprintf(id, sizeof id, "%02X%02X%02X%02X%02X%02X", m[0], m[1], m[2], m[3], m[4], m[5]);
            break;
        }
        freeifaddrs(list);
    }
    return (*env)->NewStringUTF(env, id);
}
