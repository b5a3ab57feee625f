/*
 * JNI side of com.landicorp.android.finance.packet.ISO8583Config and its PacketData.
 *
 * Native objects are kept in a handle table: Java holds an int (index + 1, 0 is invalid), since a
 * pointer does not fit in it on 64-bit. apply()/applyForResponse() make a config's layout the
 * current one; a new PacketData takes a copy of it, so later applies don't change existing data.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#include "iso8583.h"

#define KIND_CONFIG 1
#define KIND_DATA 2

struct handle {
	int kind;
	void *p;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct handle *table;
static int table_size;
static struct iso_layout *current;

/* both under lock */
static int handle_new(int kind, void *p)
{
	int i;
	for (i = 0; i < table_size; i++) {
		if (table[i].kind == 0)
			break;
	}
	if (i == table_size) {
		int size = table_size ? table_size * 2 : 64;
		struct handle *t = realloc(table, size * sizeof(*t));
		if (t == NULL)
			return 0;
		memset(t + table_size, 0, (size - table_size) * sizeof(*t));
		table = t;
		table_size = size;
	}
	table[i].kind = kind;
	table[i].p = p;
	return i + 1;
}

static void *handle_get(int kind, int h)
{
	if (h <= 0 || h > table_size || table[h - 1].kind != kind)
		return NULL;
	return table[h - 1].p;
}

static void *handle_free(int kind, int h)
{
	void *p = handle_get(kind, h);
	if (p != NULL) {
		table[h - 1].kind = 0;
		table[h - 1].p = NULL;
	}
	return p;
}

static int inner_object(JNIEnv *env, jobject thiz)
{
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jfieldID fid = (*env)->GetFieldID(env, cls, "innerObject", "I");
	(*env)->DeleteLocalRef(env, cls);
	return fid == NULL ? 0 : (*env)->GetIntField(env, thiz, fid);
}

/* ---- ISO8583Config ---- */

JNIEXPORT jint JNICALL Java_com_landicorp_android_finance_packet_ISO8583Config_createInnerObject(
		JNIEnv *env, jclass cls, jboolean compress)
{
	struct iso_config *c = malloc(sizeof(*c));
	int h;
	if (c == NULL)
		return 0;
	iso_config_init(c, compress ? 1 : 0);
	pthread_mutex_lock(&lock);
	h = handle_new(KIND_CONFIG, c);
	pthread_mutex_unlock(&lock);
	if (h == 0)
		free(c);
	return h;
}

JNIEXPORT void JNICALL Java_com_landicorp_android_finance_packet_ISO8583Config_destroyInnerObject(
		JNIEnv *env, jclass cls, jint h)
{
	void *c;
	pthread_mutex_lock(&lock);
	c = handle_free(KIND_CONFIG, h);
	pthread_mutex_unlock(&lock);
	free(c);
}

static void add_field(JNIEnv *env, jobject thiz, int resp, jint id, jstring type, jint len,
		jboolean align_right, jboolean is_var, jboolean is_long_var)
{
	const char *name;
	struct iso_config *c;
	if (type == NULL)
		return;
	name = (*env)->GetStringUTFChars(env, type, NULL);
	if (name == NULL)
		return;
	pthread_mutex_lock(&lock);
	c = handle_get(KIND_CONFIG, inner_object(env, thiz));
	if (c != NULL)
		iso_config_add(c, resp, id, name, len, align_right, is_var, is_long_var);
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, type, name);
}

JNIEXPORT void JNICALL Java_com_landicorp_android_finance_packet_ISO8583Config_addFieldConfig(
		JNIEnv *env, jobject thiz, jint id, jstring type, jint len, jboolean align_right,
		jboolean is_var, jboolean is_long_var)
{
	add_field(env, thiz, 0, id, type, len, align_right, is_var, is_long_var);
}

JNIEXPORT void JNICALL Java_com_landicorp_android_finance_packet_ISO8583Config_addResponseFieldConfig(
		JNIEnv *env, jobject thiz, jint id, jstring type, jint len, jboolean align_right,
		jboolean is_var, jboolean is_long_var)
{
	add_field(env, thiz, 1, id, type, len, align_right, is_var, is_long_var);
}

JNIEXPORT jboolean JNICALL Java_com_landicorp_android_finance_packet_ISO8583Config_isBinaryField(
		JNIEnv *env, jobject thiz, jint id)
{
	struct iso_config *c;
	int ret = 0;
	pthread_mutex_lock(&lock);
	c = handle_get(KIND_CONFIG, inner_object(env, thiz));
	if (c != NULL)
		ret = iso_config_is_binary(c, id);
	pthread_mutex_unlock(&lock);
	return ret ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_landicorp_android_finance_packet_ISO8583Config_setPadding(
		JNIEnv *env, jobject thiz, jint id, jchar padding)
{
	struct iso_config *c;
	pthread_mutex_lock(&lock);
	c = handle_get(KIND_CONFIG, inner_object(env, thiz));
	if (c != NULL)
		iso_config_set_padding(c, id, padding & 0xFF);
	pthread_mutex_unlock(&lock);
}

static void apply_layout(JNIEnv *env, jobject thiz, int for_response)
{
	struct iso_config *c;
	pthread_mutex_lock(&lock);
	c = handle_get(KIND_CONFIG, inner_object(env, thiz));
	if (c != NULL) {
		if (current == NULL)
			current = malloc(sizeof(*current));
		if (current != NULL) {
			iso_config_make_layout(c, for_response, current);
			c->resp_applied = for_response;
		}
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_landicorp_android_finance_packet_ISO8583Config_apply(
		JNIEnv *env, jobject thiz)
{
	apply_layout(env, thiz, 0);
}

JNIEXPORT void JNICALL Java_com_landicorp_android_finance_packet_ISO8583Config_applyForResponse(
		JNIEnv *env, jobject thiz)
{
	apply_layout(env, thiz, 1);
}

/* ---- ISO8583Config.PacketData ---- */

JNIEXPORT jint JNICALL Java_com_landicorp_android_finance_packet_ISO8583Config_00024PacketData_createInnerObject(
		JNIEnv *env, jclass cls)
{
	struct iso_data *d = malloc(sizeof(*d));
	int h;
	if (d == NULL)
		return 0;
	pthread_mutex_lock(&lock);
	iso_data_init(d, current);
	h = handle_new(KIND_DATA, d);
	pthread_mutex_unlock(&lock);
	if (h == 0)
		free(d);
	return h;
}

JNIEXPORT void JNICALL Java_com_landicorp_android_finance_packet_ISO8583Config_00024PacketData_destroyInnerObject(
		JNIEnv *env, jclass cls, jint h)
{
	struct iso_data *d;
	pthread_mutex_lock(&lock);
	d = handle_free(KIND_DATA, h);
	pthread_mutex_unlock(&lock);
	if (d != NULL) {
		iso_data_clear(d);
		free(d);
	}
}

JNIEXPORT jint JNICALL Java_com_landicorp_android_finance_packet_ISO8583Config_00024PacketData_fromBinary(
		JNIEnv *env, jobject thiz, jbyteArray message)
{
	struct iso_data *d;
	jbyte *bytes;
	jsize len;
	int ret;
	if (message == NULL)
		return ISO_ERR_SHORT;
	len = (*env)->GetArrayLength(env, message);
	bytes = (*env)->GetByteArrayElements(env, message, NULL);
	if (bytes == NULL)
		return ISO_ERR_SHORT;
	pthread_mutex_lock(&lock);
	d = handle_get(KIND_DATA, inner_object(env, thiz));
	ret = d == NULL ? ISO_ERR_LAYOUT : iso_data_unpack(d, (unsigned char *)bytes, (size_t)len);
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseByteArrayElements(env, message, bytes, JNI_ABORT);
	return ret;
}

JNIEXPORT jbyteArray JNICALL Java_com_landicorp_android_finance_packet_ISO8583Config_00024PacketData_toBinary(
		JNIEnv *env, jobject thiz)
{
	struct iso_data *d;
	unsigned char *msg = NULL;
	size_t len = 0;
	jbyteArray ret = NULL;
	pthread_mutex_lock(&lock);
	d = handle_get(KIND_DATA, inner_object(env, thiz));
	if (d != NULL)
		msg = iso_data_pack(d, &len);
	pthread_mutex_unlock(&lock);
	if (msg != NULL) {
		ret = (*env)->NewByteArray(env, (jsize)len);
		if (ret != NULL)
			(*env)->SetByteArrayRegion(env, ret, 0, (jsize)len, (jbyte *)msg);
		free(msg);
	}
	return ret;
}

JNIEXPORT jbyteArray JNICALL Java_com_landicorp_android_finance_packet_ISO8583Config_00024PacketData_getField(
		JNIEnv *env, jobject thiz, jint id)
{
	struct iso_data *d;
	unsigned char *copy = NULL;
	size_t len = 0;
	jbyteArray ret = NULL;
	if (id < 0 || id > ISO_MAX_FIELD || id == 1)
		return NULL;
	pthread_mutex_lock(&lock);
	d = handle_get(KIND_DATA, inner_object(env, thiz));
	if (d != NULL && d->values[id].present) {
		len = d->values[id].len;
		copy = malloc(len ? len : 1);
		if (copy != NULL)
			memcpy(copy, d->values[id].data, len);
	}
	pthread_mutex_unlock(&lock);
	if (copy != NULL) {
		ret = (*env)->NewByteArray(env, (jsize)len);
		if (ret != NULL)
			(*env)->SetByteArrayRegion(env, ret, 0, (jsize)len, (jbyte *)copy);
		free(copy);
	}
	return ret;
}

JNIEXPORT jboolean JNICALL Java_com_landicorp_android_finance_packet_ISO8583Config_00024PacketData_setField(
		JNIEnv *env, jobject thiz, jint id, jbyteArray data)
{
	struct iso_data *d;
	jbyte *bytes;
	jsize len;
	int ok = 0;
	if (data == NULL)
		return JNI_FALSE;
	len = (*env)->GetArrayLength(env, data);
	bytes = (*env)->GetByteArrayElements(env, data, NULL);
	if (bytes == NULL)
		return JNI_FALSE;
	pthread_mutex_lock(&lock);
	d = handle_get(KIND_DATA, inner_object(env, thiz));
	if (d != NULL)
		ok = iso_data_set(d, id, (unsigned char *)bytes, (size_t)len);
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	return ok ? JNI_TRUE : JNI_FALSE;
}
