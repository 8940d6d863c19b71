/*
 * Stand-in for the maker's native label converters (libcpl2sbpl, libcpl2zpl, libcpl2dp), which
 * can't be had. The build compiles this one file into each of the three libraries. Convert hands
 * the label bytes back unchanged, so what the drivers send is the label as the library prepared it.
 */
#include <jni.h>

static jbyteArray copy(JNIEnv *env, jbyteArray src)
{
    jsize length = (*env)->GetArrayLength(env, src);
    jbyteArray result = (*env)->NewByteArray(env, length);
    jbyte *bytes = (*env)->GetByteArrayElements(env, src, NULL);
    (*env)->SetByteArrayRegion(env, result, 0, length, bytes);
    (*env)->ReleaseByteArrayElements(env, src, bytes, JNI_ABORT);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_app_captureid_cidprinterlibrary_converters_CPL2SBPL_Convert(
        JNIEnv *env, jobject self, jbyteArray src, jint printerType, jint resolution, jint width)
{
    return copy(env, src);
}

JNIEXPORT jbyteArray JNICALL Java_app_captureid_cidprinterlibrary_converters_CPL2ZPL_Convert(
        JNIEnv *env, jobject self, jbyteArray src, jint printerType, jint resolution, jint width)
{
    return copy(env, src);
}

JNIEXPORT jbyteArray JNICALL Java_app_captureid_cidprinterlibrary_converters_CPL2DP_Convert(
        JNIEnv *env, jobject self, jbyteArray src, jint printerType, jint resolution, jint width)
{
    return copy(env, src);
}
