/*
 * Stand-in for the native library neon-checker, which no registry serves for this machine. The
 * stand-in meter reader (meter_reader.c) has no NEON code, so every CPU is supported.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL Java_com_lorlebex_meterreading_NativeLibraryHelper_isNeonSupported(JNIEnv *env, jclass cls)
{
	return JNI_TRUE;
}
