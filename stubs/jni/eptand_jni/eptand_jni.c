/*
 * Stand-in for the terminal's device library libeptand_jni.so (natives of the SDK classes
 * Beeper, SerialPort, IModem, IModem.DeviceHandle and IParameterFile), for machines without the
 * terminal. It is not the terminal's library: it lets the SDK's own code run.
 *
 * - Beeper: no sound; the last duration asked for is kept.
 * - SerialPort: the port named <name> is the one the system property "eptand.serial.<name>" gives
 *   a path for: bytes arriving at the terminal are read from <path>.in (each once, in order), bytes
 *   it sends are appended to <path>.out. Without that setting open() answers ERROR_DEVICE_DISABLE
 *   (0x8d) and the callers take their "no device" path.
 * - IModem: a dial-up line carried over TCP. dial() connects to the address that the system
 *   property "eptand.modem.<number dialled>" gives (<ip>:<port>); without one the line has no
 *   carrier. Each write is one message and each read gives one, framed on the TCP link with a
 *   2-byte big-endian length as the host's network access point does. Answering and ring
 *   detection are not supported (ERROR_NOTSUPPORT, 78).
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
#include <arpa/inet.h>
#include <netinet/in.h>
#include <poll.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <unistd.h>
#include <utime.h>

#define ERROR_DEVICE_DISABLE 0x8d
#define ERROR_NOTSUPPORT 78

static volatile jint last_beep = 0;

JNIEXPORT void JNICALL Java_com_landicorp_android_eptapi_device_Beeper_beep(JNIEnv *env, jclass cls, jint msec)
{
	last_beep = msec;
}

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

/* The system property name as a malloc'd string, or NULL when it is unset or empty. */
static char *property(JNIEnv *env, const char *name)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring key = (*env)->NewStringUTF(env, name);
	jstring val = (jstring) (*env)->CallStaticObjectMethod(env, sys, get, key);
	const char *c;
	char *copy;
	if (val == NULL) {
		return NULL;
	}
	c = (*env)->GetStringUTFChars(env, val, NULL);
	copy = strdup(c);
	(*env)->ReleaseStringUTFChars(env, val, c);
	if (copy[0] == '\0') {
		free(copy);
		return NULL;
	}
	return copy;
}

static long now_ms(void)
{
	struct timeval tv;
	gettimeofday(&tv, NULL);
	return tv.tv_sec * 1000L + tv.tv_usec / 1000;
}

/* ---- SerialPort ---- */

#define MAX_PORTS 8

/* An open port: bytes arriving are read from <path>.in from pos on, bytes sent are appended to <path>.out. */
static struct {
	char *path;
	long pos;
} ports[MAX_PORTS];

static jfieldID handle_field(JNIEnv *env, jobject self)
{
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "devHandle", "I");
}

/* The open port of this SerialPort, or -1 */
static int port_of(JNIEnv *env, jobject self)
{
	int h = (*env)->GetIntField(env, self, handle_field(env, self)) - 1;
	return (h >= 0 && h < MAX_PORTS && ports[h].path != NULL) ? h : -1;
}

static char *port_file(int h, const char *suffix)
{
	char *f = malloc(strlen(ports[h].path) + 5);
	sprintf(f, "%s.%s", ports[h].path, suffix);
	return f;
}

/* bytes that have arrived and are not read yet */
static long port_pending(int h)
{
	struct stat st;
	char *in = port_file(h, "in");
	long n = stat(in, &st) == 0 ? st.st_size - ports[h].pos : 0;
	free(in);
	return n > 0 ? n : 0;
}

JNIEXPORT jint JNICALL Java_com_landicorp_android_eptapi_device_SerialPort_open(JNIEnv *env, jobject self)
{
	char *name = get_string_field(env, self, "devName");
	char key[128];
	char *path;
	int h;
	snprintf(key, sizeof(key), "eptand.serial.%s", name == NULL ? "" : name);
	free(name);
	path = property(env, key);
	for (h = 0; path != NULL && h < MAX_PORTS; h++) {
		if (ports[h].path == NULL) {
			ports[h].path = path;
			ports[h].pos = 0;
			(*env)->SetIntField(env, self, handle_field(env, self), h + 1);
			return 0;
		}
	}
	free(path);
	return ERROR_DEVICE_DISABLE;
}

JNIEXPORT jint JNICALL Java_com_landicorp_android_eptapi_device_SerialPort_init(JNIEnv *env, jobject self, jint bps, jint parity, jint bits)
{
	return port_of(env, self) < 0 ? ERROR_DEVICE_DISABLE : 0;
}

JNIEXPORT jint JNICALL Java_com_landicorp_android_eptapi_device_SerialPort_close(JNIEnv *env, jobject self)
{
	int h = port_of(env, self);
	if (h >= 0) {
		free(ports[h].path);
		ports[h].path = NULL;
		(*env)->SetIntField(env, self, handle_field(env, self), 0);
	}
	return 0;
}

JNIEXPORT jboolean JNICALL Java_com_landicorp_android_eptapi_device_SerialPort_isBufferEmpty(JNIEnv *env, jobject self, jboolean wait)
{
	int h = port_of(env, self);
	return (h < 0 || port_pending(h) == 0) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_landicorp_android_eptapi_device_SerialPort_clearInputBuffer(JNIEnv *env, jobject self)
{
	int h = port_of(env, self);
	if (h < 0) {
		return ERROR_DEVICE_DISABLE;
	}
	ports[h].pos += port_pending(h);
	return 0;
}

/* Waits up to timeout ms for the whole buffer, then gives what has arrived (0: nothing). */
JNIEXPORT jint JNICALL Java_com_landicorp_android_eptapi_device_SerialPort_read(JNIEnv *env, jobject self, jbyteArray buf, jint timeout)
{
	int h = port_of(env, self);
	jsize len = (*env)->GetArrayLength(env, buf);
	long end = now_ms() + timeout;
	char *in;
	FILE *f;
	jbyte *data;
	size_t n;
	if (h < 0) {
		return -1;
	}
	while (port_pending(h) < len && now_ms() < end) {
		usleep(10000);
	}
	in = port_file(h, "in");
	f = fopen(in, "rb");
	free(in);
	if (f == NULL) {
		return 0;
	}
	data = malloc(len);
	fseek(f, ports[h].pos, SEEK_SET);
	n = fread(data, 1, len, f);
	fclose(f);
	ports[h].pos += n;
	(*env)->SetByteArrayRegion(env, buf, 0, n, data);
	free(data);
	return n;
}

JNIEXPORT jint JNICALL Java_com_landicorp_android_eptapi_device_SerialPort_write(JNIEnv *env, jobject self, jbyteArray buf, jint timeout)
{
	int h = port_of(env, self);
	jsize len = (*env)->GetArrayLength(env, buf);
	char *out;
	FILE *f;
	jbyte *data;
	size_t n;
	if (h < 0) {
		return -1;
	}
	out = port_file(h, "out");
	f = fopen(out, "ab");
	free(out);
	if (f == NULL) {
		return -1;
	}
	data = (*env)->GetByteArrayElements(env, buf, NULL);
	n = fwrite(data, 1, len, f);
	(*env)->ReleaseByteArrayElements(env, buf, data, JNI_ABORT);
	fclose(f);
	return n;
}

/* ---- IModem ---- */

#define STATE_OK 0
#define STATE_NOCARRIER 51
#define ERROR_HANGUP 79

/* the line: a TCP connection to the address the dialled number maps to, -1 when on hook */
static int line = -1;

static void hang_up(void)
{
	if (line >= 0) {
		close(line);
		line = -1;
	}
}

/* Waits up to ms for the line to have bytes; 1 ready, 0 not */
static int line_ready(long ms)
{
	struct pollfd p;
	p.fd = line;
	p.events = POLLIN;
	return line >= 0 && poll(&p, 1, ms < 0 ? 0 : ms) > 0;
}

/* Reads n bytes before the deadline; 0 when they don't all come */
static int line_read(unsigned char *buf, int n, long end)
{
	int got = 0, r;
	while (got < n) {
		if (!line_ready(end - now_ms()) || (r = recv(line, buf + got, n - got, 0)) <= 0) {
			return 0;
		}
		got += r;
	}
	return 1;
}

JNIEXPORT jint JNICALL Java_com_landicorp_android_eptapi_device_IModem_initSdlc(JNIEnv *env, jobject self, jint port, jint baud, jint bytesMode, jint mode)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_landicorp_android_eptapi_device_IModem_clearInputBuffer(JNIEnv *env, jobject self, jint port)
{
	unsigned char b[256];
	while (line_ready(0) && recv(line, b, sizeof(b), 0) > 0) {
	}
	return 0;
}

JNIEXPORT jboolean JNICALL Java_com_landicorp_android_eptapi_device_IModem_isInputBufferEmpty(JNIEnv *env, jobject self, jint port)
{
	return line_ready(0) ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_landicorp_android_eptapi_device_IModem_initDial(JNIEnv *env, jobject self, jint port, jint baud, jint blind, jint check)
{
	return 0;
}

/*
 * Dials: the digits after the last ',' (what comes before is the outside-line prefix) name the
 * setting eptand.modem.<digits> = <ip>:<port>, and the line connects there. The number is always
 * taken (0); getLineStatus then tells connected or no carrier.
 */
JNIEXPORT jint JNICALL Java_com_landicorp_android_eptapi_device_IModem_dial(JNIEnv *env, jobject self, jint port, jstring tel)
{
	const char *t = (*env)->GetStringUTFChars(env, tel, NULL);
	const char *p = strrchr(t, ',') != NULL ? strrchr(t, ',') + 1 : t;
	char key[128] = "eptand.modem.";
	char *addr, *colon;
	size_t k = strlen(key);
	struct sockaddr_in sa;
	for (; *p != '\0' && k < sizeof(key) - 1; p++) {
		if (*p >= '0' && *p <= '9') {
			key[k++] = *p;
		}
	}
	key[k] = '\0';
	(*env)->ReleaseStringUTFChars(env, tel, t);
	hang_up();
	addr = property(env, key);
	if (addr == NULL || (colon = strrchr(addr, ':')) == NULL) {
		free(addr);
		return 0;
	}
	*colon = '\0';
	memset(&sa, 0, sizeof(sa));
	sa.sin_family = AF_INET;
	sa.sin_port = htons(atoi(colon + 1));
	if (inet_pton(AF_INET, addr, &sa.sin_addr) == 1) {
		line = socket(AF_INET, SOCK_STREAM, 0);
		if (line >= 0 && connect(line, (struct sockaddr *) &sa, sizeof(sa)) != 0) {
			hang_up();
		}
	}
	free(addr);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_landicorp_android_eptapi_device_IModem_answer(JNIEnv *env, jobject self, jint port, jint isAnswer, jobject out)
{
	return ERROR_NOTSUPPORT;
}

JNIEXPORT jint JNICALL Java_com_landicorp_android_eptapi_device_IModem_dialOff(JNIEnv *env, jobject self, jint port)
{
	hang_up();
	return 0;
}

/* One frame from the line (2-byte big-endian length, then the message): its message, at most len bytes; 0 when none comes in time, -1 when the line is down. */
JNIEXPORT jint JNICALL Java_com_landicorp_android_eptapi_device_IModem_read(JNIEnv *env, jobject self, jint port, jint timeout, jbyteArray buf, jint off, jint len)
{
	long end = now_ms() + timeout;
	unsigned char head[2], *msg;
	int n;
	if (line < 0) {
		return -1;
	}
	if (!line_read(head, 2, end)) {
		return 0;
	}
	n = head[0] << 8 | head[1];
	msg = malloc(n + 1);
	if (!line_read(msg, n, end)) {
		free(msg);
		return 0;
	}
	n = n < len ? n : len;
	(*env)->SetByteArrayRegion(env, buf, off, n, (jbyte *) msg);
	free(msg);
	return n;
}

/* Sends the whole array as one frame; the SDK's Modem.write hands its timeout in the length's place. */
JNIEXPORT jint JNICALL Java_com_landicorp_android_eptapi_device_IModem_write(JNIEnv *env, jobject self, jint port, jint len, jbyteArray buf)
{
	jsize n = (*env)->GetArrayLength(env, buf);
	unsigned char *frame = malloc(n + 2);
	int ok;
	if (line < 0) {
		free(frame);
		return ERROR_HANGUP;
	}
	frame[0] = n >> 8;
	frame[1] = n;
	(*env)->GetByteArrayRegion(env, buf, 0, n, (jbyte *) frame + 2);
	ok = send(line, frame, n + 2, MSG_NOSIGNAL) == n + 2;
	free(frame);
	return ok ? 0 : ERROR_HANGUP;
}

JNIEXPORT jint JNICALL Java_com_landicorp_android_eptapi_device_IModem_ringDetect(JNIEnv *env, jobject self, jint port)
{
	return ERROR_NOTSUPPORT;
}

JNIEXPORT jint JNICALL Java_com_landicorp_android_eptapi_device_IModem_ioctl(JNIEnv *env, jobject self, jint port, jint req, jstring args)
{
	return 0;
}

/* The line's state as the result: STATE_OK while connected, else no carrier. */
JNIEXPORT jint JNICALL Java_com_landicorp_android_eptapi_device_IModem_getLineStatus(JNIEnv *env, jobject self, jint port, jobject stat)
{
	return line >= 0 ? STATE_OK : STATE_NOCARRIER;
}

JNIEXPORT jboolean JNICALL Java_com_landicorp_android_eptapi_device_IModem_00024DeviceHandle_openInner(JNIEnv *env, jobject self, jstring path, jint mode)
{
	jclass cls = (*env)->GetObjectClass(env, self);
	jfieldID error = (*env)->GetFieldID(env, cls, "error", "I");
	jfieldID value = (*env)->GetFieldID(env, cls, "value", "I");
	if (error == NULL || value == NULL) {
		return JNI_FALSE;
	}
	(*env)->SetIntField(env, self, value, 1);
	(*env)->SetIntField(env, self, error, 0);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_landicorp_android_eptapi_device_IModem_00024DeviceHandle_closeInner(JNIEnv *env, jobject self)
{
	hang_up();
	return JNI_TRUE;
}

/* ---- IParameterFile ---- */

static char *param_dir(JNIEnv *env)
{
	char *dir = property(env, "eptand.paramdir");
	const char *env_dir = getenv("EPTAND_PARAM_DIR");
	if (dir != NULL) {
		return dir;
	}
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
