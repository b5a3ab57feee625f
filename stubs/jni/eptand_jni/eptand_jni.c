/*
 * Stand-in for the terminal's device library libeptand_jni.so (natives of the SDK classes
 * Beeper, SerialPort, IModem, IModem.DeviceHandle and IParameterFile), for machines without the
 * terminal. It is not the terminal's library: it lets the SDK's own code run.
 *
 * - Beeper: no sound; the last duration asked for is kept.
 * - SerialPort: there is no serial device, so open() answers ERROR_DEVICE_DISABLE (0x8d) and the
 *   callers take their "no device" path.
 * - IModem: no modem; every call answers ERROR_NOTSUPPORT (78), open sets DeviceHandle.error.
 * - IParameterFile: reads the terminal parameter file <dir>/<moduleName>/<fileName>, where <dir>
 *   is the system property "eptand.paramdir" or else the environment variable EPTAND_PARAM_DIR.
 *   The file holds plain "key=value" lines ('#' starts a comment line). Without a folder or a file
 *   the terminal has no parameter file: isExists() is false and every getter gives its default.
 *   isFirstRun() is true while the file is newer than its stamp "<file>.run", which the call then
 *   writes, so a newly provisioned file counts as first run once.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <utime.h>

#define ERROR_DEVICE_DISABLE 0x8d
#define ERROR_NOTSUPPORT 78

static volatile jint last_beep = 0;

JNIEXPORT void JNICALL Java_com_landicorp_android_eptapi_device_Beeper_beep(JNIEnv *env, jclass cls, jint msec)
{
	last_beep = msec;
}

/* ---- SerialPort ---- */

JNIEXPORT jint JNICALL Java_com_landicorp_android_eptapi_device_SerialPort_open(JNIEnv *env, jobject self)
{
	return ERROR_DEVICE_DISABLE;
}

JNIEXPORT jint JNICALL Java_com_landicorp_android_eptapi_device_SerialPort_init(JNIEnv *env, jobject self, jint bps, jint parity, jint bits)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_landicorp_android_eptapi_device_SerialPort_close(JNIEnv *env, jobject self)
{
	return 0;
}

JNIEXPORT jboolean JNICALL Java_com_landicorp_android_eptapi_device_SerialPort_isBufferEmpty(JNIEnv *env, jobject self, jboolean wait)
{
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_landicorp_android_eptapi_device_SerialPort_clearInputBuffer(JNIEnv *env, jobject self)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_landicorp_android_eptapi_device_SerialPort_read(JNIEnv *env, jobject self, jbyteArray buf, jint timeout)
{
	return -1;
}

JNIEXPORT jint JNICALL Java_com_landicorp_android_eptapi_device_SerialPort_write(JNIEnv *env, jobject self, jbyteArray buf, jint timeout)
{
	return -1;
}

/* ---- IModem ---- */

JNIEXPORT jint JNICALL Java_com_landicorp_android_eptapi_device_IModem_initSdlc(JNIEnv *env, jobject self, jint port, jint baud, jint bytesMode, jint mode)
{
	return ERROR_NOTSUPPORT;
}

JNIEXPORT jint JNICALL Java_com_landicorp_android_eptapi_device_IModem_clearInputBuffer(JNIEnv *env, jobject self, jint port)
{
	return ERROR_NOTSUPPORT;
}

JNIEXPORT jboolean JNICALL Java_com_landicorp_android_eptapi_device_IModem_isInputBufferEmpty(JNIEnv *env, jobject self, jint port)
{
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_landicorp_android_eptapi_device_IModem_initDial(JNIEnv *env, jobject self, jint port, jint baud, jint blind, jint check)
{
	return ERROR_NOTSUPPORT;
}

JNIEXPORT jint JNICALL Java_com_landicorp_android_eptapi_device_IModem_dial(JNIEnv *env, jobject self, jint port, jstring tel)
{
	return ERROR_NOTSUPPORT;
}

JNIEXPORT jint JNICALL Java_com_landicorp_android_eptapi_device_IModem_answer(JNIEnv *env, jobject self, jint port, jint isAnswer, jobject out)
{
	return ERROR_NOTSUPPORT;
}

JNIEXPORT jint JNICALL Java_com_landicorp_android_eptapi_device_IModem_dialOff(JNIEnv *env, jobject self, jint port)
{
	return ERROR_NOTSUPPORT;
}

JNIEXPORT jint JNICALL Java_com_landicorp_android_eptapi_device_IModem_read(JNIEnv *env, jobject self, jint port, jint timeout, jbyteArray buf, jint off, jint len)
{
	return ERROR_NOTSUPPORT;
}

JNIEXPORT jint JNICALL Java_com_landicorp_android_eptapi_device_IModem_write(JNIEnv *env, jobject self, jint port, jint len, jbyteArray buf)
{
	return ERROR_NOTSUPPORT;
}

JNIEXPORT jint JNICALL Java_com_landicorp_android_eptapi_device_IModem_ringDetect(JNIEnv *env, jobject self, jint port)
{
	return ERROR_NOTSUPPORT;
}

JNIEXPORT jint JNICALL Java_com_landicorp_android_eptapi_device_IModem_ioctl(JNIEnv *env, jobject self, jint port, jint req, jstring args)
{
	return ERROR_NOTSUPPORT;
}

JNIEXPORT jint JNICALL Java_com_landicorp_android_eptapi_device_IModem_getLineStatus(JNIEnv *env, jobject self, jint port, jobject stat)
{
	return ERROR_NOTSUPPORT;
}

JNIEXPORT jboolean JNICALL Java_com_landicorp_android_eptapi_device_IModem_00024DeviceHandle_openInner(JNIEnv *env, jobject self, jstring path, jint mode)
{
	jclass cls = (*env)->GetObjectClass(env, self);
	jfieldID error = (*env)->GetFieldID(env, cls, "error", "I");
	jfieldID value = (*env)->GetFieldID(env, cls, "value", "I");
	if (error == NULL || value == NULL) {
		return JNI_FALSE;
	}
	(*env)->SetIntField(env, self, value, -1);
	(*env)->SetIntField(env, self, error, ERROR_DEVICE_DISABLE);
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_landicorp_android_eptapi_device_IModem_00024DeviceHandle_closeInner(JNIEnv *env, jobject self)
{
	return JNI_TRUE;
}

/* ---- IParameterFile ---- */

static char *get_string_field(JNIEnv *env, jobject self, const char *name)
{
	jclass cls = (*env)->GetObjectClass(env, self);
	jfieldID fid = (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;");
	jstring s;
	const char *c;
	char *copy;
	if (fid == NULL) {
		return NULL;
	}
	s = (jstring) (*env)->GetObjectField(env, self, fid);
	if (s == NULL) {
		return NULL;
	}
	c = (*env)->GetStringUTFChars(env, s, NULL);
	copy = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return copy;
}

static char *param_dir(JNIEnv *env)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring key = (*env)->NewStringUTF(env, "eptand.paramdir");
	jstring val = (jstring) (*env)->CallStaticObjectMethod(env, sys, get, key);
	const char *env_dir;
	if (val != NULL) {
		const char *c = (*env)->GetStringUTFChars(env, val, NULL);
		char *copy = strdup(c);
		(*env)->ReleaseStringUTFChars(env, val, c);
		if (copy[0] != '\0') {
			return copy;
		}
		free(copy);
	}
	env_dir = getenv("EPTAND_PARAM_DIR");
	return (env_dir != NULL && env_dir[0] != '\0') ? strdup(env_dir) : NULL;
}

/* The path of the parameter file, or NULL when the run names no folder. */
static char *param_path(JNIEnv *env, jobject self)
{
	char *dir = param_dir(env);
	char *module = get_string_field(env, self, "moduleName");
	char *file = get_string_field(env, self, "fileName");
	char *path = NULL;
	if (dir != NULL && module != NULL && file != NULL) {
		size_t n = strlen(dir) + strlen(module) + strlen(file) + 3;
		path = malloc(n);
		snprintf(path, n, "%s/%s/%s", dir, module, file);
	}
	free(dir);
	free(module);
	free(file);
	return path;
}

static void trim(char *s)
{
	size_t n = strlen(s);
	size_t i = 0;
	while (n > 0 && (s[n - 1] == '\n' || s[n - 1] == '\r' || s[n - 1] == ' ' || s[n - 1] == '\t')) {
		s[--n] = '\0';
	}
	while (s[i] == ' ' || s[i] == '\t') {
		i++;
	}
	if (i > 0) {
		memmove(s, s + i, n - i + 1);
	}
}

/* Looks key up in the file; returns a malloc'd value or NULL when absent. */
static char *lookup(JNIEnv *env, jobject self, jstring jkey)
{
	char *path;
	FILE *f;
	const char *key;
	char line[4096];
	char *found = NULL;
	if (jkey == NULL) {
		return NULL;
	}
	path = param_path(env, self);
	if (path == NULL) {
		return NULL;
	}
	f = fopen(path, "r");
	free(path);
	if (f == NULL) {
		return NULL;
	}
	key = (*env)->GetStringUTFChars(env, jkey, NULL);
	while (found == NULL && fgets(line, sizeof(line), f) != NULL) {
		char *eq;
		trim(line);
		if (line[0] == '#' || (eq = strchr(line, '=')) == NULL) {
			continue;
		}
		*eq = '\0';
		trim(line);
		if (strcmp(line, key) == 0) {
			found = strdup(eq + 1);
			trim(found);
		}
	}
	(*env)->ReleaseStringUTFChars(env, jkey, key);
	fclose(f);
	return found;
}

JNIEXPORT jboolean JNICALL Java_com_landicorp_android_eptapi_file_IParameterFile_isExists(JNIEnv *env, jobject self)
{
	struct stat st;
	char *path = param_path(env, self);
	jboolean ret = (path != NULL && stat(path, &st) == 0 && S_ISREG(st.st_mode)) ? JNI_TRUE : JNI_FALSE;
	free(path);
	return ret;
}

JNIEXPORT jboolean JNICALL Java_com_landicorp_android_eptapi_file_IParameterFile_isFirstRun(JNIEnv *env, jobject self)
{
	struct stat st, stamp;
	char *path = param_path(env, self);
	char *stampPath;
	jboolean ret = JNI_FALSE;
	FILE *f;
	if (path == NULL || stat(path, &st) != 0) {
		free(path);
		return JNI_FALSE;
	}
	stampPath = malloc(strlen(path) + 5);
	sprintf(stampPath, "%s.run", path);
	if (stat(stampPath, &stamp) != 0 || stamp.st_mtime < st.st_mtime) {
		ret = JNI_TRUE;
		f = fopen(stampPath, "w");
		if (f != NULL) {
			fclose(f);
		}
		utime(stampPath, NULL);
	}
	free(stampPath);
	free(path);
	return ret;
}

JNIEXPORT jstring JNICALL Java_com_landicorp_android_eptapi_file_IParameterFile_getString(JNIEnv *env, jobject self, jstring key, jstring def)
{
	char *v = lookup(env, self, key);
	jstring ret;
	if (v == NULL) {
		return def;
	}
	ret = (*env)->NewStringUTF(env, v);
	free(v);
	return ret;
}

JNIEXPORT jboolean JNICALL Java_com_landicorp_android_eptapi_file_IParameterFile_getBoolean(JNIEnv *env, jobject self, jstring key, jboolean def)
{
	char *v = lookup(env, self, key);
	jboolean ret = def;
	if (v == NULL) {
		return def;
	}
	if (strcmp(v, "1") == 0 || strcasecmp(v, "true") == 0 || strcasecmp(v, "y") == 0) {
		ret = JNI_TRUE;
	} else if (strcmp(v, "0") == 0 || strcasecmp(v, "false") == 0 || strcasecmp(v, "n") == 0) {
		ret = JNI_FALSE;
	}
	free(v);
	return ret;
}
