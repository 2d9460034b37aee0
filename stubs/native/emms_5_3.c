/*
 * Stand-in for the recognition SDK's native library emms_5_3, because the library can't be had.
 * It has the natives of com.ixdavan.ConnectedClient.DEVICESDKJNI that the app calls: starting,
 * changing the locale and shutting down always succeed (0), and a display string is the id
 * itself as text (the library's own tables of names are not available).
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jint JNICALL Java_com_ixdavan_ConnectedClient_DEVICESDKJNI_nativeInitialize(JNIEnv *env, jobject self) {
  (void) env; (void) self;
  return 0;
}

JNIEXPORT jint JNICALL Java_com_ixdavan_ConnectedClient_DEVICESDKJNI_nativeChangeLocale(JNIEnv *env, jobject self, jstring locale) {
  (void) env; (void) self; (void) locale;
  return 0;
}

JNIEXPORT jint JNICALL Java_com_ixdavan_ConnectedClient_DEVICESDKJNI_nativeShutdown(JNIEnv *env, jobject self) {
  (void) env; (void) self;
  return 0;
}

JNIEXPORT jstring JNICALL Java_com_ixdavan_ConnectedClient_DEVICESDKJNI_nativeRetrieveDisplayString(JNIEnv *env, jobject self,
    jint localeId, jint displayCategory, jint displayId) {
  char text[16];
  (void) self; (void) localeId; (void) displayCategory;
  snprintf(text, sizeof text, "%d", (int) displayId);
  return (*env)->NewStringUTF(env, text);
}
