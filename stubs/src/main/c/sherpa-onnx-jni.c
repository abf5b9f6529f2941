/* Stands in for sherpa-onnx's JNI library (libsherpa-onnx-jni), which the Voice Subtitles mod downloads and
   loads with System.load beside ONNX Runtime. It only has to load; the Java stand-in in com.k2fsa.sherpa.onnx
   does the work. */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) vm;
    (void) reserved;
    return JNI_VERSION_1_8;
}
