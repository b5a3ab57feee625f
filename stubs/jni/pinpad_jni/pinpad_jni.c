/*
 * Stand-in for libpinpad_jni.so, the terminal's PIN pad device library: the natives of
 * com.landicorp.pinpad.PinpadDevice and the two of com.landicorp.pinpad.Utils. It is not the
 * device. It keeps the key areas (KAP) and keys of the pads "IPP" and "COM_EPP" in a plain file,
 * does the DES/TDEA work in software (des.c) and takes the keys a user would press from the run.
 *
 * Key store: the file named by the system property "pinpad.store", else by the environment
 * variable PINPAD_STORE, else "target/pinpad-store.txt" under the working directory. It is read
 * when a device opens while no other is open, and rewritten after every change, so keys survive
 * a restart. Keys are kept in clear: this is a test stand-in, not a secure element.
 *
 * PIN entry: when an entry starts, the keys pressed on the pad are read from the system property
 * "pinpad.keys", else from the environment variable PINPAD_KEYS: '0'-'9' digits, 'E' ENTER,
 * 'C' CANCEL, 'R' CLEAR; other characters are skipped. Keys injected by the app
 * (injectPinEntryFuncKey) come after them. Events go to the listener on a thread of this library.
 * Without keys the entry waits for injected keys, a cancel, or its timeout.
 */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include "des.h"

#define SUCCESS 0
#define ERROR 1
#define ERR_NO_SUCH_PINPAD 32
#define ERR_INVALID_ARGUMENT 33
#define ERR_NO_ENOUGH_SPACE 34
#define ERR_UNSUPPORTED_FUNC 37
#define ERR_BUSY 38
#define ERR_NO_SUCH_KEY 39
#define ERR_BAD_STATUS 46
#define ERR_NO_SUCH_KAP 50
#define ERR_KAP_ALREADY_EXIST 51
#define ERR_REFER_TO_KEY_OUTSIDE_KAP 54
#define ERR_WRONG_KAP_MODE 64
#define ERR_KEYBUNDLE_ERR 77

#define KEY_ENTER 13
#define KEY_CANCEL 27
#define KEY_MUL 42
#define KEY_0 48
#define KEY_9 57
#define KEY_CLEAR 101
#define PINPAD_NO_KEY 65535

#define PES_WAIT_FOR_CONTINUING 0
#define PES_END_SUCCESS 1
#define PES_TIMEOUT 3
#define PES_ABOLISH 4
#define PES_NOPIN 5
#define PES_CANCELLED_BY_APP 8

#define PEWM_GET_ONLINE_PIN 0
#define PEWM_GET_OFFLINE_PIN 3

#define PERM_NO_PAD_CANCEL 1
#define PERM_APP_ENTER 2
#define PERM_NO_AUTO_END 4
#define PERM_APP_CANCEL 8

#define KAP_MODE_WORK 1
#define MAX_DEVS 16
#define MAX_KAPS 64
#define MAX_KEYS 1024
#define NAME_LEN 16
#define MAX_PIN_LEN 12
#define MAX_MAC_DATA 65536

typedef struct { int used; char dev[NAME_LEN]; int region, kap, mode; } Kap;
typedef struct {
	int used; char dev[NAME_LEN]; int region, kap, ks, id;
	int usage, alg, mou, kvn, ke, len; uint8_t val[24];
} Key;
typedef struct { int region, kap, ks, id; } Handle;
typedef struct {
	int used; char name[NAME_LEN];
	int macOn, macPad, macKeyLen, macLen; uint8_t macKey[24], macIcv[8]; uint8_t *macData;
} Dev;
typedef struct {
	int dev, dead, cancelled, ended;
	jobject listener; jclass evCls; jmethodID evCtor, onEvent;
	int workMode, keyLen, maxLen, tmoKeys, tmoTotal, reaction, qn, n;
	uint8_t key[24], card[8], lenOk[MAX_PIN_LEN + 1];
	char feed[128], pin[MAX_PIN_LEN];
	int q[16];
} Sess;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_cond = PTHREAD_COND_INITIALIZER;
static JavaVM *g_vm;
static Kap g_kaps[MAX_KAPS];
static Key g_keys[MAX_KEYS];
static Dev g_devs[MAX_DEVS];
static Sess *g_sess;
static char g_storePath[512];

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	g_vm = vm;
	return JNI_VERSION_1_6;
}

/* ---------- Java helpers ---------- */

static int getIntF(JNIEnv *env, jobject o, const char *name)
{
	return (*env)->GetIntField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "I"));
}

static void setIntF(JNIEnv *env, jobject o, const char *name, int v)
{
	(*env)->SetIntField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "I"), v);
}

static int getByteF(JNIEnv *env, jobject o, const char *name)
{
	return (*env)->GetByteField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "B"));
}

static int getCharF(JNIEnv *env, jobject o, const char *name)
{
	return (*env)->GetCharField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "C"));
}

static jobject getObjF(JNIEnv *env, jobject o, const char *name, const char *sig)
{
	return (*env)->GetObjectField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, sig));
}

static void setBoolF(JNIEnv *env, jobject o, const char *name, int v)
{
	(*env)->SetBooleanField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "Z"),
			v ? JNI_TRUE : JNI_FALSE);
}

/* Bytes of a Java array into buf (at most max); returns the array length, or -1 for null. */
static int getBytes(JNIEnv *env, jbyteArray a, uint8_t *buf, int max)
{
	int n;
	if (a == NULL)
		return -1;
	n = (*env)->GetArrayLength(env, a);
	(*env)->GetByteArrayRegion(env, a, 0, n < max ? n : max, (jbyte *) buf);
	return n;
}

/* System property prop, else environment variable envName, into buf; returns 1 if found. */
static int getSetting(JNIEnv *env, const char *prop, const char *envName, char *buf, size_t size)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID m = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring key = (*env)->NewStringUTF(env, prop);
	jstring v = (jstring) (*env)->CallStaticObjectMethod(env, sys, m, key);
	buf[0] = 0;
	if (v != NULL) {
		const char *c = (*env)->GetStringUTFChars(env, v, NULL);
		snprintf(buf, size, "%s", c);
		(*env)->ReleaseStringUTFChars(env, v, c);
		(*env)->DeleteLocalRef(env, v);
	} else if (getenv(envName) != NULL) {
		snprintf(buf, size, "%s", getenv(envName));
	}
	(*env)->DeleteLocalRef(env, key);
	(*env)->DeleteLocalRef(env, sys);
	return buf[0] != 0;
}

static int getHandle(JNIEnv *env, jobject h, Handle *out)
{
	jobject kap;
	if (h == NULL || (kap = getObjF(env, h, "mKapId", "Lcom/landicorp/pinpad/KapId;")) == NULL)
		return -1;
	out->region = getIntF(env, kap, "mRegionId");
	out->kap = getIntF(env, kap, "mKapNum");
	out->ks = getIntF(env, h, "mKeySystem");
	out->id = getIntF(env, h, "mKeyId");
	return 0;
}

static Dev *devOf(JNIEnv *env, jobject thiz)
{
	int ctx = getIntF(env, thiz, "mPinpadContext");
	return (ctx > 0 && ctx <= MAX_DEVS && g_devs[ctx - 1].used) ? &g_devs[ctx - 1] : NULL;
}

/* ---------- key store ---------- */

static Kap *findKap(const Dev *d, int region, int kap)
{
	int i;
	for (i = 0; i < MAX_KAPS; i++)
		if (g_kaps[i].used && !strcmp(g_kaps[i].dev, d->name) && g_kaps[i].region == region && g_kaps[i].kap == kap)
			return &g_kaps[i];
	return NULL;
}

static Key *findKey(const Dev *d, const Handle *h)
{
	int i;
	for (i = 0; i < MAX_KEYS; i++) {
		Key *k = &g_keys[i];
		if (k->used && !strcmp(k->dev, d->name) && k->region == h->region && k->kap == h->kap
				&& k->ks == h->ks && k->id == h->id)
			return k;
	}
	return NULL;
}

/* Removes the keys of a KAP (kap < 0: of every KAP of the device). */
static void eraseKeys(const Dev *d, int region, int kap)
{
	int i;
	for (i = 0; i < MAX_KEYS; i++)
		if (g_keys[i].used && !strcmp(g_keys[i].dev, d->name)
				&& (kap < 0 || (g_keys[i].region == region && g_keys[i].kap == kap)))
			memset(&g_keys[i], 0, sizeof(Key));
}

static void saveStore(void)
{
	char tmp[600];
	FILE *f;
	int i, j;
	snprintf(tmp, sizeof(tmp), "%s.tmp", g_storePath);
	if ((f = fopen(tmp, "w")) == NULL) {
		fprintf(stderr, "E/pinpad_jni: cannot write %s\n", tmp);
		return;
	}
	for (i = 0; i < MAX_KAPS; i++)
		if (g_kaps[i].used)
			fprintf(f, "KAP %s %d %d %d\n", g_kaps[i].dev, g_kaps[i].region, g_kaps[i].kap, g_kaps[i].mode);
	for (i = 0; i < MAX_KEYS; i++) {
		Key *k = &g_keys[i];
		if (!k->used)
			continue;
		fprintf(f, "KEY %s %d %d %d %d %d %d %d %d %d ", k->dev, k->region, k->kap, k->ks, k->id,
				k->usage, k->alg, k->mou, k->kvn, k->ke);
		for (j = 0; j < k->len; j++)
			fprintf(f, "%02X", k->val[j]);
		fputc('\n', f);
	}
	fclose(f);
	rename(tmp, g_storePath);
}

static void loadStore(JNIEnv *env)
{
	char line[256], hex[64], *slash;
	FILE *f;
	int nk = 0, nkey = 0, j;
	if (!getSetting(env, "pinpad.store", "PINPAD_STORE", g_storePath, sizeof(g_storePath)))
		snprintf(g_storePath, sizeof(g_storePath), "target/pinpad-store.txt");
	if ((slash = strrchr(g_storePath, '/')) != NULL && slash != g_storePath) {
		*slash = 0;
		mkdir(g_storePath, 0777);
		*slash = '/';
	}
	memset(g_kaps, 0, sizeof(g_kaps));
	memset(g_keys, 0, sizeof(g_keys));
	if ((f = fopen(g_storePath, "r")) == NULL)
		return;
	while (fgets(line, sizeof(line), f) != NULL) {
		Kap *a = &g_kaps[nk];
		Key *k = &g_keys[nkey];
		if (nk < MAX_KAPS && sscanf(line, "KAP %15s %d %d %d", a->dev, &a->region, &a->kap, &a->mode) == 4) {
			a->used = 1;
			nk++;
		} else if (nkey < MAX_KEYS && sscanf(line, "KEY %15s %d %d %d %d %d %d %d %d %d %48s", k->dev, &k->region,
				&k->kap, &k->ks, &k->id, &k->usage, &k->alg, &k->mou, &k->kvn, &k->ke, hex) == 11) {
			k->len = (int) strlen(hex) / 2;
			for (j = 0; j < k->len; j++) {
				unsigned v;
				sscanf(hex + 2 * j, "%2x", &v);
				k->val[j] = (uint8_t) v;
			}
			k->used = 1;
			nkey++;
		}
	}
	fclose(f);
}

/* Stores a key (8, 16 or 24 bytes) under handle h with the attributes of KeyCfg cfg. */
static int putKey(JNIEnv *env, const Dev *d, const Handle *h, jobject cfg, const uint8_t *val, int len)
{
	Key *k = findKey(d, h);
	int i;
	for (i = 0; k == NULL && i < MAX_KEYS; i++)
		if (!g_keys[i].used)
			k = &g_keys[i];
	if (k == NULL)
		return ERR_NO_ENOUGH_SPACE;
	memset(k, 0, sizeof(Key));
	k->used = 1;
	snprintf(k->dev, NAME_LEN, "%s", d->name);
	k->region = h->region;
	k->kap = h->kap;
	k->ks = h->ks;
	k->id = h->id;
	k->usage = getByteF(env, cfg, "mKeyUsage");
	k->alg = getCharF(env, cfg, "mKeyAlgorithm");
	k->mou = getCharF(env, cfg, "mModeOfUse");
	k->kvn = getByteF(env, cfg, "mVersionNumber");
	k->ke = getByteF(env, cfg, "mExportability");
	k->len = len;
	memcpy(k->val, val, len);
	saveStore();
	return SUCCESS;
}

static int keyLenOk(int n)
{
	return n == 8 || n == 16 || n == 24;
}

/* The key of a handle that must be in an existing KAP: 0, ERR_NO_SUCH_KAP or ERR_NO_SUCH_KEY. */
static int lookupKey(JNIEnv *env, const Dev *d, jobject jh, Key **out)
{
	Handle h;
	if (getHandle(env, jh, &h))
		return ERR_INVALID_ARGUMENT;
	if (findKap(d, h.region, h.kap) == NULL)
		return ERR_NO_SUCH_KAP;
	return (*out = findKey(d, &h)) != NULL ? SUCCESS : ERR_NO_SUCH_KEY;
}

/* ISO 9797-1 MAC algorithm 3 (for an 8-byte key, algorithm 1): single-DES CBC under K1, the last
 * block under the whole key; padding method 1 (zeros) or 2 (0x80 then zeros). */
static void macCompute(const Dev *d, uint8_t out[8])
{
	int len = d->macLen, total, i, j;
	uint8_t h[8], x[8];
	total = d->macPad == 16 ? (len / 8 + 1) * 8 : (len == 0 ? 8 : (len + 7) / 8 * 8);
	memcpy(h, d->macIcv, 8);
	for (i = 0; i < total; i += 8) {
		for (j = 0; j < 8; j++) {
			int p = i + j;
			uint8_t b = p < len ? d->macData[p] : (p == len && d->macPad == 16 ? 0x80 : 0);
			x[j] = h[j] ^ b;
		}
		if (i + 8 < total)
			des_block(d->macKey, x, h, 0);
		else
			tdes_block(d->macKey, d->macKeyLen, x, h, 0);
	}
	memcpy(out, h, 8);
}

/* ---------- PinpadDevice natives ---------- */

#define NATIVE(ret, name) JNIEXPORT ret JNICALL Java_com_landicorp_pinpad_PinpadDevice_##name
#define BEGIN Dev *d; int ret; pthread_mutex_lock(&g_lock); \
	if ((d = devOf(env, thiz)) == NULL) { ret = ERR_NO_SUCH_PINPAD; goto out; }
#define END out: pthread_mutex_unlock(&g_lock); return ret;
#define UNSUPPORTED(name, ...) NATIVE(jint, name)(JNIEnv *env, __VA_ARGS__) { return ERR_UNSUPPORTED_FUNC; }

UNSUPPORTED(getAllPinpadsInfo_1native, jclass c, jobject n, jobjectArray infos)
UNSUPPORTED(getPinpadInfo_1native, jobject thiz, jobject info)
UNSUPPORTED(setPinpadSerialNum_1native, jobject thiz, jbyteArray sn)
UNSUPPORTED(generateKey_1native, jobject thiz, jchar ks, jobject kek, jbyteArray f, jobject cfg, jobject out,
		jobject kcvLen, jbyteArray kcv)
UNSUPPORTED(loadDukptInitialKeyFromKap_1native, jobject thiz, jobject kap, jint index, jbyteArray ksn)
UNSUPPORTED(getExistentKapIds_1native, jobject thiz, jint max, jobjectArray list, jobject n)
UNSUPPORTED(setKapCfg_1native, jobject thiz, jobject kap, jobject cfg)
UNSUPPORTED(setKapAuthenData_1native, jobject thiz, jobject kap, jobject o, jobject n)
UNSUPPORTED(loadPlainTextKeyWithAuthen_1native, jobject thiz, jobject h, jobject cfg, jbyteArray key, jobject a)
UNSUPPORTED(getExistentKeyIdsInKeySystem_1native, jobject thiz, jobject kap, jint ks, jbyte u, jint n,
		jintArray ids, jobject actual)
UNSUPPORTED(startTouchScreenPinEntry_1native, jobject thiz, jobject layout, jobject cfg)
UNSUPPORTED(getPinEntryInfo_1native, jobject thiz, jobject info)
UNSUPPORTED(startPinEntryAndVerifyWithIcCard_1native, jobject thiz, jobject cfg, jobject vcfg)
UNSUPPORTED(startTouchScreenPinEntryAndVerifyWithIcCard_1native, jobject thiz, jobject cfg, jobject layout,
		jobject vcfg)

NATIVE(jint, openDevice_1native)(JNIEnv *env, jobject thiz, jstring jname)
{
	const char *name;
	int i, slot = -1, open = 0, ret = ERR_NO_SUCH_PINPAD;
	if (jname == NULL)
		return ERR_NO_SUCH_PINPAD;
	name = (*env)->GetStringUTFChars(env, jname, NULL);
	pthread_mutex_lock(&g_lock);
	for (i = 0; i < MAX_DEVS; i++) {
		open |= g_devs[i].used;
		if (!g_devs[i].used && slot < 0)
			slot = i;
	}
	if (strcmp(name, "IPP") && strcmp(name, "COM_EPP")) {
		ret = ERR_NO_SUCH_PINPAD;
	} else if (slot < 0) {
		ret = ERR_NO_ENOUGH_SPACE;
	} else {
		if (!open)
			loadStore(env);
		memset(&g_devs[slot], 0, sizeof(Dev));
		g_devs[slot].used = 1;
		snprintf(g_devs[slot].name, NAME_LEN, "%s", name);
		setIntF(env, thiz, "mPinpadContext", slot + 1);
		ret = SUCCESS;
	}
	pthread_mutex_unlock(&g_lock);
	(*env)->ReleaseStringUTFChars(env, jname, name);
	return ret;
}

NATIVE(void, closeDevice_1native)(JNIEnv *env, jobject thiz)
{
	Dev *d;
	pthread_mutex_lock(&g_lock);
	if ((d = devOf(env, thiz)) != NULL) {
		if (g_sess != NULL && g_sess->dev == d - g_devs) {
			g_sess->dead = 1;
			g_sess = NULL;
			pthread_cond_broadcast(&g_cond);
		}
		free(d->macData);
		memset(d, 0, sizeof(Dev));
	}
	setIntF(env, thiz, "mPinpadContext", 0);
	pthread_mutex_unlock(&g_lock);
}

NATIVE(jint, setPinpadCfg_1native)(JNIEnv *env, jobject thiz, jobject cfg)
{
	BEGIN
	ret = SUCCESS;
	END
}

NATIVE(jint, resetPinpad_1native)(JNIEnv *env, jobject thiz, jobject cfg)
{
	BEGIN
	ret = SUCCESS;
	END
}

NATIVE(jint, formatPinpad_1native)(JNIEnv *env, jobject thiz)
{
	int i;
	BEGIN
	eraseKeys(d, 0, -1);
	for (i = 0; i < MAX_KAPS; i++)
		if (g_kaps[i].used && !strcmp(g_kaps[i].dev, d->name))
			g_kaps[i].used = 0;
	saveStore();
	ret = SUCCESS;
	END
}

NATIVE(jint, dispPinpad_1native)(JNIEnv *env, jobject thiz, jint line, jstring msg)
{
	const char *c = (*env)->GetStringUTFChars(env, msg, NULL);
	BEGIN
	fprintf(stderr, "I/pinpad_jni: %s line %d: %s\n", d->name, line, c);
	ret = SUCCESS;
	out:
	pthread_mutex_unlock(&g_lock);
	(*env)->ReleaseStringUTFChars(env, msg, c);
	return ret;
}

NATIVE(jint, locatePinpadLcd_1native)(JNIEnv *env, jobject thiz, jint col)
{
	BEGIN
	ret = SUCCESS;
	END
}

NATIVE(jint, pinpadBeep_1native)(JNIEnv *env, jobject thiz, jint ms)
{
	BEGIN
	ret = SUCCESS;
	END
}

NATIVE(jint, getRandom_1native)(JNIEnv *env, jobject thiz, jint len, jbyteArray buf)
{
	uint8_t r[1024];
	FILE *f;
	BEGIN
	if (len < 0) {
		ret = ERR_INVALID_ARGUMENT;
		goto out;
	}
	if ((f = fopen("/dev/urandom", "rb")) == NULL || fread(r, 1, len, f) != (size_t) len) {
		ret = ERROR;
	} else {
		(*env)->SetByteArrayRegion(env, buf, 0, len, (jbyte *) r);
		ret = SUCCESS;
	}
	if (f != NULL)
		fclose(f);
	END
}

NATIVE(jint, loadEncKey_1native)(JNIEnv *env, jobject thiz, jobject jmk, jobject jnk, jint fmt, jobject cfg,
		jbyteArray enc)
{
	Handle mk, nk;
	Key *m;
	uint8_t in[24], plain[24];
	int n;
	BEGIN
	if (getHandle(env, jmk, &mk) || getHandle(env, jnk, &nk)) {
		ret = ERR_INVALID_ARGUMENT;
	} else if (fmt != 0) {
		ret = ERR_UNSUPPORTED_FUNC;
	} else if (findKap(d, nk.region, nk.kap) == NULL) {
		ret = ERR_NO_SUCH_KAP;
	} else if (mk.region != nk.region || mk.kap != nk.kap) {
		ret = ERR_REFER_TO_KEY_OUTSIDE_KAP;
	} else if (mk.ks == nk.ks && mk.id == nk.id) {
		ret = ERR_KEYBUNDLE_ERR;
	} else if ((m = findKey(d, &mk)) == NULL) {
		ret = ERR_NO_SUCH_KEY;
	} else if (!keyLenOk(n = getBytes(env, enc, in, sizeof(in)))) {
		ret = ERR_INVALID_ARGUMENT;
	} else {
		tdes_crypt(m->val, m->len, 1, 0, NULL, in, n, plain);
		ret = putKey(env, d, &nk, cfg, plain, n);
	}
	END
}

NATIVE(jint, checkKey_1native)(JNIEnv *env, jobject thiz, jobject jh, jobject exists, jobject info)
{
	Key *k;
	BEGIN
	ret = lookupKey(env, d, jh, &k);
	if (ret == SUCCESS || ret == ERR_NO_SUCH_KEY) {
		setBoolF(env, exists, "mBooleanValue", ret == SUCCESS);
		ret = SUCCESS;
	}
	END
}

NATIVE(jint, deleteKey_1native)(JNIEnv *env, jobject thiz, jobject jh)
{
	Key *k;
	BEGIN
	if ((ret = lookupKey(env, d, jh, &k)) == SUCCESS) {
		memset(k, 0, sizeof(Key));
		saveStore();
	}
	END
}

NATIVE(jint, getKcv_1native)(JNIEnv *env, jobject thiz, jobject jh, jbyteArray kcv)
{
	Key *k;
	uint8_t zero[8] = { 0 }, out[8];
	BEGIN
	if ((ret = lookupKey(env, d, jh, &k)) == SUCCESS) {
		tdes_block(k->val, k->len, zero, out, 0);
		(*env)->SetByteArrayRegion(env, kcv, 0, 4, (jbyte *) out);
	}
	END
}

NATIVE(jint, macInit_1native)(JNIEnv *env, jobject thiz, jobject mode, jbyteArray icv, jchar keyType, jobject jh)
{
	Key *k;
	BEGIN
	d->macOn = 0;
	if (keyType != 0 || getByteF(env, mode, "mMacAlgorithm") != 0) {
		ret = ERR_UNSUPPORTED_FUNC;
	} else if ((ret = lookupKey(env, d, jh, &k)) == SUCCESS) {
		d->macPad = getByteF(env, mode, "mPaddingMode");
		d->macKeyLen = k->len;
		memcpy(d->macKey, k->val, k->len);
		getBytes(env, icv, d->macIcv, 8);
		d->macLen = 0;
		d->macOn = 1;
	}
	END
}

NATIVE(jint, macLoadData_1native)(JNIEnv *env, jobject thiz, jbyteArray data)
{
	int n;
	BEGIN
	n = (*env)->GetArrayLength(env, data);
	if (!d->macOn) {
		ret = ERR_BAD_STATUS;
	} else if (d->macLen + n > MAX_MAC_DATA) {
		ret = ERR_NO_ENOUGH_SPACE;
	} else {
		if (d->macData == NULL)
			d->macData = malloc(MAX_MAC_DATA);
		(*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *) d->macData + d->macLen);
		d->macLen += n;
		ret = SUCCESS;
	}
	END
}

NATIVE(jint, macGenerate_1native)(JNIEnv *env, jobject thiz, jbyteArray outBuf)
{
	uint8_t mac[8];
	BEGIN
	if (!d->macOn) {
		ret = ERR_BAD_STATUS;
	} else {
		macCompute(d, mac);
		d->macOn = 0;
		(*env)->SetByteArrayRegion(env, outBuf, 0, 8, (jbyte *) mac);
		ret = SUCCESS;
	}
	END
}

NATIVE(jint, macVerify_1native)(JNIEnv *env, jobject thiz, jbyteArray given, jobject result)
{
	uint8_t mac[8], in[8];
	BEGIN
	if (!d->macOn) {
		ret = ERR_BAD_STATUS;
	} else {
		macCompute(d, mac);
		d->macOn = 0;
		getBytes(env, given, in, 8);
		setBoolF(env, result, "mBooleanValue", !memcmp(mac, in, 8));
		ret = SUCCESS;
	}
	END
}

NATIVE(jint, calculateDes_1native)(JNIEnv *env, jobject thiz, jobject jh, jobject mode, jbyteArray icv,
		jbyteArray in, jobject outLen, jbyteArray out)
{
	Key *k;
	uint8_t iv[8], src[1024], dst[1024];
	int n;
	BEGIN
	n = getBytes(env, in, src, sizeof(src));
	if ((ret = lookupKey(env, d, jh, &k)) == SUCCESS) {
		if (n % 8 != 0) {
			ret = ERR_INVALID_ARGUMENT;
		} else {
			tdes_crypt(k->val, k->len, getByteF(env, mode, "mEncOrDec") == 1,
					getByteF(env, mode, "mOperateMode") == 1, getBytes(env, icv, iv, 8) == 8 ? iv : NULL,
					src, n, dst);
			(*env)->SetByteArrayRegion(env, out, 0, n, (jbyte *) dst);
			setIntF(env, outLen, "mIntValue", n);
		}
	}
	END
}

/* TDEA-ECB under the track data key, the data zero-padded to a multiple of 8. The key system
 * and clear-mode arguments are not used: the stand-in has only the MK/SK key system. */
NATIVE(jint, encryptMagTrackData_1native)(JNIEnv *env, jobject thiz, jobject jh, jchar ks, jboolean force,
		jbyteArray in, jobject outLen, jbyteArray out)
{
	Key *k;
	uint8_t src[1032] = { 0 }, dst[1032];
	int n;
	BEGIN
	n = getBytes(env, in, src, 1024);
	n = (n + 7) / 8 * 8;
	if ((ret = lookupKey(env, d, jh, &k)) == SUCCESS) {
		if ((*env)->GetArrayLength(env, out) < n) {
			ret = ERR_INVALID_ARGUMENT;
		} else {
			tdes_crypt(k->val, k->len, 0, 0, NULL, src, n, dst);
			(*env)->SetByteArrayRegion(env, out, 0, n, (jbyte *) dst);
			setIntF(env, outLen, "mIntValue", n);
		}
	}
	END
}

static Kap *kapOf(JNIEnv *env, const Dev *d, jobject kapId)
{
	return findKap(d, getIntF(env, kapId, "mRegionId"), getIntF(env, kapId, "mKapNum"));
}

NATIVE(jint, createKap_1native)(JNIEnv *env, jobject thiz, jobject kapId, jstring name, jobject cfg)
{
	int i;
	BEGIN
	if (kapOf(env, d, kapId) != NULL) {
		ret = ERR_KAP_ALREADY_EXIST;
		goto out;
	}
	ret = ERR_NO_ENOUGH_SPACE;
	for (i = 0; i < MAX_KAPS; i++) {
		Kap *a = &g_kaps[i];
		if (!a->used) {
			a->used = 1;
			snprintf(a->dev, NAME_LEN, "%s", d->name);
			a->region = getIntF(env, kapId, "mRegionId");
			a->kap = getIntF(env, kapId, "mKapNum");
			a->mode = 0;
			saveStore();
			ret = SUCCESS;
			break;
		}
	}
	END
}

/* what: 0 delete the KAP, 1 erase its keys, 2 format (erase, back to administration mode),
 * 3 switch to work mode. */
static int kapOp(JNIEnv *env, jobject thiz, jobject kapId, int what)
{
	Kap *a;
	BEGIN
	if ((a = kapOf(env, d, kapId)) == NULL) {
		ret = ERR_NO_SUCH_KAP;
		goto out;
	}
	if (what <= 2)
		eraseKeys(d, a->region, a->kap);
	if (what == 0)
		a->used = 0;
	else if (what >= 2)
		a->mode = what == 3 ? KAP_MODE_WORK : 0;
	saveStore();
	ret = SUCCESS;
	END
}

NATIVE(jint, deleteKap_1native)(JNIEnv *env, jobject thiz, jobject kapId)
{
	return kapOp(env, thiz, kapId, 0);
}

NATIVE(jint, eraseAllKeysWithinKap_1native)(JNIEnv *env, jobject thiz, jobject kapId)
{
	return kapOp(env, thiz, kapId, 1);
}

NATIVE(jint, formatKap_1native)(JNIEnv *env, jobject thiz, jobject kapId, jobject cfg)
{
	return kapOp(env, thiz, kapId, 2);
}

NATIVE(jint, switchKapToWorkMode_1native)(JNIEnv *env, jobject thiz, jobject kapId)
{
	return kapOp(env, thiz, kapId, 3);
}

NATIVE(jint, deleteAllKaps_1native)(JNIEnv *env, jobject thiz)
{
	return Java_com_landicorp_pinpad_PinpadDevice_formatPinpad_1native(env, thiz);
}

NATIVE(jint, getKapMode_1native)(JNIEnv *env, jobject thiz, jobject kapId, jobject mode)
{
	Kap *a;
	BEGIN
	if ((a = kapOf(env, d, kapId)) == NULL) {
		ret = ERR_NO_SUCH_KAP;
	} else {
		setIntF(env, mode, "mIntValue", a->mode);
		ret = SUCCESS;
	}
	END
}

NATIVE(jint, getKapInfo_1native)(JNIEnv *env, jobject thiz, jobject kapId, jobject info)
{
	BEGIN
	ret = kapOf(env, d, kapId) != NULL ? SUCCESS : ERR_NO_SUCH_KAP;
	END
}

/* A clear key is taken only while its KAP is in administration (download) mode. */
NATIVE(jint, loadPlainTextKey_1native)(JNIEnv *env, jobject thiz, jobject jh, jobject cfg, jbyteArray key)
{
	Handle h;
	Kap *a;
	uint8_t val[24];
	int n;
	BEGIN
	if (getHandle(env, jh, &h)) {
		ret = ERR_INVALID_ARGUMENT;
	} else if ((a = findKap(d, h.region, h.kap)) == NULL) {
		ret = ERR_NO_SUCH_KAP;
	} else if (a->mode == KAP_MODE_WORK) {
		ret = ERR_WRONG_KAP_MODE;
	} else if (!keyLenOk(n = getBytes(env, key, val, sizeof(val)))) {
		ret = ERR_INVALID_ARGUMENT;
	} else {
		ret = putKey(env, d, &h, cfg, val, n);
	}
	END
}

/* ---------- PIN entry ---------- */

static void endSession(Sess *s)
{
	s->ended = 1;
	if (g_sess == s)
		g_sess = NULL;
}

/* Calls the listener with g_lock released; nothing once the session was dropped. */
static void deliver(JNIEnv *env, Sess *s, int state, int key, const uint8_t *block, int len)
{
	jbyteArray arr = NULL;
	jobject ev;
	if (s->dead)
		return;
	if (block != NULL) {
		arr = (*env)->NewByteArray(env, len);
		(*env)->SetByteArrayRegion(env, arr, 0, len, (const jbyte *) block);
	}
	pthread_mutex_unlock(&g_lock);
	ev = (*env)->NewObject(env, s->evCls, s->evCtor, (jbyte) s->workMode, (jint) state, (jbyte) s->n,
			(jint) key, arr);
	if (ev != NULL)
		(*env)->CallIntMethod(env, s->listener, s->onEvent, ev);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	(*env)->DeleteLocalRef(env, ev);
	(*env)->DeleteLocalRef(env, arr);
	pthread_mutex_lock(&g_lock);
}

/* Ends with the PIN: online, the ISO 9564 format 0 block encrypted under the PIN key, each
 * nibble as one byte 0x30 + nibble (16 bytes); offline, the digits in ASCII. */
static void finish(JNIEnv *env, Sess *s)
{
	uint8_t field[8], enc[8], out[16];
	int i, len = s->n;
	if (s->n == 0) {
		endSession(s);
		deliver(env, s, PES_NOPIN, KEY_ENTER, NULL, 0);
		return;
	}
	if (s->workMode == PEWM_GET_ONLINE_PIN) {
		memset(field, 0xff, 8);
		field[0] = (uint8_t) s->n;
		for (i = 0; i < s->n; i++) {
			int v = s->pin[i] - '0';
			field[1 + i / 2] = (uint8_t) (i % 2 ? (field[1 + i / 2] & 0xf0) | v : (v << 4) | 0x0f);
		}
		for (i = 0; i < 8; i++)
			field[i] ^= s->card[i];
		tdes_block(s->key, s->keyLen, field, enc, 0);
		for (i = 0; i < 16; i++)
			out[i] = (uint8_t) (0x30 + (i % 2 ? enc[i / 2] & 0x0f : enc[i / 2] >> 4));
		len = 16;
	} else {
		memcpy(out, s->pin, s->n);
	}
	memset(s->pin, 0, sizeof(s->pin));
	endSession(s);
	deliver(env, s, PES_END_SUCCESS, KEY_ENTER, out, len);
}

static void handleKey(JNIEnv *env, Sess *s, int key, int fromPad)
{
	if (key >= KEY_0 && key <= KEY_9) {
		if (!fromPad || s->n >= s->maxLen)
			return;
		s->pin[s->n++] = (char) key;
		deliver(env, s, PES_WAIT_FOR_CONTINUING, KEY_MUL, NULL, 0);
		if (!(s->reaction & PERM_NO_AUTO_END) && s->n == s->maxLen && !s->ended)
			finish(env, s);
	} else if (key == KEY_ENTER) {
		if (!fromPad && !(s->reaction & PERM_APP_ENTER))
			return;
		if (s->lenOk[s->n])
			finish(env, s);
		else
			deliver(env, s, PES_WAIT_FOR_CONTINUING, KEY_ENTER, NULL, 0);
	} else if (key == KEY_CANCEL) {
		if (fromPad && (s->reaction & PERM_NO_PAD_CANCEL)) {
			deliver(env, s, PES_WAIT_FOR_CONTINUING, KEY_CANCEL, NULL, 0);
		} else if (fromPad || (s->reaction & PERM_APP_CANCEL)) {
			endSession(s);
			deliver(env, s, PES_ABOLISH, KEY_CANCEL, NULL, 0);
		}
	} else if (key == KEY_CLEAR) {
		s->n = 0;
		deliver(env, s, PES_WAIT_FOR_CONTINUING, KEY_CLEAR, NULL, 0);
	}
}

static void *pinWorker(void *arg)
{
	Sess *s = arg;
	JNIEnv *env;
	const char *p;
	struct timespec start, last, dl;
	(*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &env, NULL);
	pthread_mutex_lock(&g_lock);
	clock_gettime(CLOCK_REALTIME, &start);
	last = start;
	for (p = s->feed; *p && !s->ended && !s->dead && !s->cancelled; p++) {
		int key = *p == 'E' ? KEY_ENTER : *p == 'C' ? KEY_CANCEL : *p == 'R' ? KEY_CLEAR : *p;
		handleKey(env, s, key, 1);
	}
	while (!s->ended && !s->dead) {
		if (s->cancelled) {
			endSession(s);
			deliver(env, s, PES_CANCELLED_BY_APP, PINPAD_NO_KEY, NULL, 0);
		} else if (s->qn > 0) {
			int key = s->q[0];
			memmove(s->q, s->q + 1, --s->qn * sizeof(int));
			clock_gettime(CLOCK_REALTIME, &last);
			handleKey(env, s, key, 0);
		} else {
			dl = last;
			dl.tv_sec += s->tmoKeys;
			if (start.tv_sec + s->tmoTotal < dl.tv_sec)
				dl.tv_sec = start.tv_sec + s->tmoTotal;
			if (pthread_cond_timedwait(&g_cond, &g_lock, &dl) == ETIMEDOUT && !s->dead && !s->cancelled
					&& s->qn == 0) {
				endSession(s);
				deliver(env, s, PES_TIMEOUT, PINPAD_NO_KEY, NULL, 0);
			}
		}
	}
	if (g_sess == s)
		g_sess = NULL;
	pthread_mutex_unlock(&g_lock);
	(*env)->DeleteGlobalRef(env, s->listener);
	(*env)->DeleteGlobalRef(env, s->evCls);
	memset(s, 0, sizeof(Sess));
	free(s);
	(*g_vm)->DetachCurrentThread(g_vm);
	return NULL;
}

NATIVE(jint, startPinEntry_1native)(JNIEnv *env, jobject thiz, jobject cfg)
{
	Sess *s = calloc(1, sizeof(Sess));
	Key *k;
	jbyteArray lens;
	jobject listener;
	jclass cls;
	pthread_t tid;
	pthread_attr_t attr;
	uint8_t l[32];
	int i, n;
	BEGIN
	s->workMode = getByteF(env, cfg, "mPinEntryWorkMode");
	if (s->workMode != PEWM_GET_ONLINE_PIN && s->workMode != PEWM_GET_OFFLINE_PIN) {
		ret = ERR_UNSUPPORTED_FUNC;
		goto out;
	}
	if (s->workMode == PEWM_GET_ONLINE_PIN) {
		if ((ret = lookupKey(env, d, getObjF(env, cfg, "mPinKey", "Lcom/landicorp/pinpad/KeyHandle;"), &k)))
			goto out;
		s->keyLen = k->len;
		memcpy(s->key, k->val, k->len);
		getBytes(env, (jbyteArray) getObjF(env, cfg, "mCardNo", "[B"), s->card, 8);
	}
	lens = (jbyteArray) getObjF(env, cfg, "mPinLenTypesList", "[B");
	if ((n = getBytes(env, lens, l, sizeof(l))) <= 0) {
		n = 0;
		s->lenOk[0] = 1;
		for (i = 4; i <= MAX_PIN_LEN; i++)
			s->lenOk[i] = 1;
	}
	for (i = 0; i < n && i < (int) sizeof(l); i++)
		if (l[i] <= MAX_PIN_LEN)
			s->lenOk[l[i]] = 1;
	for (i = 0; i <= MAX_PIN_LEN; i++)
		if (s->lenOk[i])
			s->maxLen = i;
	s->tmoKeys = getIntF(env, cfg, "mTimeoutBetweenPinKeys");
	s->tmoTotal = getIntF(env, cfg, "mPinEntryTimeout");
	s->tmoKeys = s->tmoKeys > 0 ? s->tmoKeys : 60;
	s->tmoTotal = s->tmoTotal > 0 ? s->tmoTotal : 300;
	s->reaction = getIntF(env, cfg, "mReactionMode");
	getSetting(env, "pinpad.keys", "PINPAD_KEYS", s->feed, sizeof(s->feed));
	listener = getObjF(env, thiz, "mPinEntryEventListener", "Lcom/landicorp/pinpad/PinEntryEventListener;");
	cls = (*env)->FindClass(env, "com/landicorp/pinpad/PinEntryEvent");
	s->listener = (*env)->NewGlobalRef(env, listener);
	s->evCls = (jclass) (*env)->NewGlobalRef(env, cls);
	s->evCtor = (*env)->GetMethodID(env, cls, "<init>", "(BIBI[B)V");
	s->onEvent = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, listener), "onPinEntryEvent",
			"(Lcom/landicorp/pinpad/PinEntryEvent;)I");
	s->dev = (int) (d - g_devs);
	if (g_sess != NULL) {
		g_sess->dead = 1;
		pthread_cond_broadcast(&g_cond);
	}
	g_sess = s;
	pthread_attr_init(&attr);
	pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
	if (pthread_create(&tid, &attr, pinWorker, s) != 0) {
		g_sess = NULL;
		(*env)->DeleteGlobalRef(env, s->listener);
		(*env)->DeleteGlobalRef(env, s->evCls);
		ret = ERROR;
		goto out;
	}
	pthread_attr_destroy(&attr);
	s = NULL;
	ret = SUCCESS;
	out:
	pthread_mutex_unlock(&g_lock);
	free(s);
	return ret;
}

NATIVE(jint, cancelPinEntry_1native)(JNIEnv *env, jobject thiz, jchar reason)
{
	BEGIN
	if (g_sess != NULL) {
		g_sess->cancelled = 1;
		g_sess = NULL;
		pthread_cond_broadcast(&g_cond);
	}
	ret = SUCCESS;
	END
}

NATIVE(jint, injectPinEntryFuncKey_1native)(JNIEnv *env, jobject thiz, jint key)
{
	BEGIN
	if (key != KEY_ENTER && key != KEY_CANCEL && key != KEY_CLEAR) {
		ret = ERR_INVALID_ARGUMENT;
	} else if (g_sess == NULL) {
		ret = ERR_BAD_STATUS;
	} else if (g_sess->qn >= 16) {
		ret = ERR_BUSY;
	} else {
		g_sess->q[g_sess->qn++] = key;
		pthread_cond_broadcast(&g_cond);
		ret = SUCCESS;
	}
	END
}

/* ---------- Utils natives: plain software DES ---------- */

JNIEXPORT jbyteArray JNICALL Java_com_landicorp_pinpad_Utils_doTDes_1native(JNIEnv *env, jclass c, jbyte encOrDec,
		jbyte mode, jbyteArray jkey, jbyteArray jin)
{
	uint8_t key[24], *in, *out;
	int kl = getBytes(env, jkey, key, sizeof(key)), n = (*env)->GetArrayLength(env, jin), len = (n + 7) / 8 * 8;
	jbyteArray res = NULL;
	in = calloc(1, len);
	out = malloc(len);
	(*env)->GetByteArrayRegion(env, jin, 0, n, (jbyte *) in);
	if (keyLenOk(kl)) {
		tdes_crypt(key, kl, encOrDec == 1, mode == 1, NULL, in, len, out);
		res = (*env)->NewByteArray(env, len);
		(*env)->SetByteArrayRegion(env, res, 0, len, (jbyte *) out);
	}
	free(in);
	free(out);
	return res;
}

/* The clear PIN (ASCII digits) of a format 0 PIN block given in the 16-byte form of finish(). */
JNIEXPORT jbyteArray JNICALL Java_com_landicorp_pinpad_Utils_decryptPinBlock_1native(JNIEnv *env, jclass c,
		jbyteArray jwk, jbyteArray jcard, jbyteArray jblock)
{
	uint8_t wk[24], card[8], ascii[16], enc[8], field[8], pin[MAX_PIN_LEN];
	int kl = getBytes(env, jwk, wk, sizeof(wk)), i, n;
	jbyteArray res;
	getBytes(env, jcard, card, 8);
	getBytes(env, jblock, ascii, 16);
	if (!keyLenOk(kl))
		return NULL;
	for (i = 0; i < 16; i++) {
		int ch = ascii[i], v = ch >= '0' && ch <= '?' ? ch - '0' : ch >= 'A' && ch <= 'F' ? ch - 'A' + 10 : -1;
		if (v < 0)
			return NULL;
		enc[i / 2] = (uint8_t) (i % 2 ? enc[i / 2] | v : v << 4);
	}
	tdes_block(wk, kl, enc, field, 1);
	for (i = 0; i < 8; i++)
		field[i] ^= card[i];
	n = field[0] & 0x0f;
	if ((field[0] >> 4) != 0 || n > MAX_PIN_LEN)
		return NULL;
	for (i = 0; i < n; i++) {
		pin[i] = (uint8_t) ('0' + (i % 2 ? field[1 + i / 2] & 0x0f : field[1 + i / 2] >> 4));
		if (pin[i] > '9')
			return NULL;
	}
	res = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, res, 0, n, (jbyte *) pin);
	return res;
}
