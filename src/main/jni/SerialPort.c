/*
 * Native part of com.SyreRix.serialPort.SerialPort: opens a serial node raw at a baud rate and
 * closes it again.
 */
#include <fcntl.h>
#include <termios.h>
#include <unistd.h>

#include "com_SyreRix_serialPort_SerialPort.h"

static speed_t baudrate_to_speed(jint baudrate) {
    switch (baudrate) {
    case 1200: return B1200;
    case 2400: return B2400;
    case 4800: return B4800;
    case 9600: return B9600;
    case 19200: return B19200;
    case 38400: return B38400;
    case 57600: return B57600;
    case 115200: return B115200;
    default: return 0;
    }
}

/* java.io.FileDescriptor keeps the descriptor in "descriptor" on Android and in "fd" on a desktop JVM. */
static jfieldID descriptor_field(JNIEnv *env, jclass fd_class) {
    jfieldID field = (*env)->GetFieldID(env, fd_class, "descriptor", "I");
    if (field == NULL) {
        (*env)->ExceptionClear(env);
        field = (*env)->GetFieldID(env, fd_class, "fd", "I");
    }
    return field;
}

JNIEXPORT jobject JNICALL Java_com_SyreRix_serialPort_SerialPort_open(JNIEnv *env, jclass clazz, jstring path, jint baudrate, jint flags) {
    speed_t speed = baudrate_to_speed(baudrate);
    if (speed == 0) {
        return NULL;
    }
    const char *node = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = open(node, O_RDWR | flags);
    (*env)->ReleaseStringUTFChars(env, path, node);
    if (fd < 0) {
        return NULL;
    }
    struct termios cfg;
    if (tcgetattr(fd, &cfg) != 0) {
        close(fd);
        return NULL;
    }
    cfmakeraw(&cfg);
    cfsetispeed(&cfg, speed);
    cfsetospeed(&cfg, speed);
    if (tcsetattr(fd, TCSANOW, &cfg) != 0) {
        close(fd);
        return NULL;
    }
    jclass fd_class = (*env)->FindClass(env, "java/io/FileDescriptor");
    jmethodID init = (*env)->GetMethodID(env, fd_class, "<init>", "()V");
    jobject file_descriptor = (*env)->NewObject(env, fd_class, init);
    (*env)->SetIntField(env, file_descriptor, descriptor_field(env, fd_class), fd);
    return file_descriptor;
}

JNIEXPORT void JNICALL Java_com_SyreRix_serialPort_SerialPort_close(JNIEnv *env, jobject thiz) {
    jclass port_class = (*env)->GetObjectClass(env, thiz);
    jfieldID fd_id = (*env)->GetFieldID(env, port_class, "mFd", "Ljava/io/FileDescriptor;");
    jobject file_descriptor = (*env)->GetObjectField(env, thiz, fd_id);
    if (file_descriptor == NULL) {
        return;
    }
    jclass fd_class = (*env)->FindClass(env, "java/io/FileDescriptor");
    close((*env)->GetIntField(env, file_descriptor, descriptor_field(env, fd_class)));
}
