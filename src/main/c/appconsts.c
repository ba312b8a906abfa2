/*
 * The appconsts native library that AppConsts loads. The app's Google Play licence key is not part
 * of this source: getAppLicenseKey returns an empty string, so no purchase signature verifies.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_jp_valdefen_slingshot_AppConsts_getAppLicenseKey(JNIEnv *env, jclass clazz)
{
	return (*env)->NewStringUTF(env, "");
}
