/* The app's JNI library jniTest: the native side of MainActivity's file timings. */
#include <fcntl.h>
#include <jni.h>
#include <unistd.h>

static const char TEXT[] = "Text written by jniTest\n";

/* Writes TEXT to fd and closes it; returns the bytes written, or -1. */
static int writeTextAndClose(int fd) {
    if (fd < 0) {
        return -1;
    }
    int written = write(fd, TEXT, sizeof TEXT - 1);
    close(fd);
    return written;
}

static int createFile(const char *path) {
    int fd = creat(path, 0666);
    return fd < 0 ? -1 : close(fd);
}

static int openFile(const char *path) {
    return writeTextAndClose(open(path, O_RDWR));
}

/* Runs op on the path's characters; a null path (nothing created yet) gives -1. */
static int onPath(JNIEnv *env, jstring filePath, int (*op)(const char *)) {
    if (filePath == NULL) {
        return -1;
    }
    const char *path = (*env)->GetStringUTFChars(env, filePath, NULL);
    int result = op(path);
    (*env)->ReleaseStringUTFChars(env, filePath, path);
    return result;
}

JNIEXPORT jint JNICALL Java_com_example_jnitest_MainActivity_nativeCreateFile(JNIEnv *env, jobject thiz, jstring filePath) {
    return onPath(env, filePath, createFile);
}

JNIEXPORT jint JNICALL Java_com_example_jnitest_MainActivity_nativeOpenFile(JNIEnv *env, jobject thiz, jstring filePath) {
    return onPath(env, filePath, openFile);
}

JNIEXPORT jint JNICALL Java_com_example_jnitest_MainActivity_nativeWriteTextAndClose(JNIEnv *env, jobject thiz, jint fd) {
    return writeTextAndClose(fd);
}

JNIEXPORT jint JNICALL Java_com_example_jnitest_MainActivity_nativeDeleteFile(JNIEnv *env, jobject thiz, jstring filePath) {
    return onPath(env, filePath, unlink);
}
