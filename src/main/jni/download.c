/*
 * The app's native file allocator, declared in td/lib/Download.java: createEmptyFileJNI grows the
 * named file by the given length (it is created when missing) and returns 0 when that worked.
 */
#include <jni.h>
#include <fcntl.h>
#include <sys/stat.h>
#include <unistd.h>

JNIEXPORT jint JNICALL Java_com_soltevo_android_td_lib_Download_createEmptyFileJNI(JNIEnv *env, jobject download,
        jstring targetFile, jlong length)
{
    const char *path = (*env)->GetStringUTFChars(env, targetFile, NULL);
    struct stat st;
    int ret = -1;
    int fd;
    if (path == NULL) {
        return -1;
    }
    fd = open(path, O_WRONLY | O_CREAT, 0644);
    (*env)->ReleaseStringUTFChars(env, targetFile, path);
    if (fd < 0) {
        return -1;
    }
    if (fstat(fd, &st) == 0) {
        ret = posix_fallocate(fd, st.st_size, length);
    }
    if (close(fd) != 0 && ret == 0) {
        ret = -1;
    }
    return ret;
}
