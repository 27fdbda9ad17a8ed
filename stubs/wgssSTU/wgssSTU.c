/*
 * Stand-in for the native driver libwgssSTU, which is the maker's and not to be had here.
 * It implements the native methods that the library's Java classes declare, and nothing more,
 * by talking to a simulated tablet (stubs/tablet/SimulatedTablet.java) over a Unix domain socket.
 *
 * Framing on the socket, both ways: one type byte, a 4-byte big-endian length, the payload.
 * To the tablet: 'I' identify, 'C' connect (payload: 'U' USB, 'S' serial, 'T' TLS, 'O' TLS
 * out of band only), 'G' get feature report, 'S' set feature report, 'W' write report, 'g' get
 * and 's' set out-of-band report, 'L' the peer certificate, 'T' a TLS packet.
 * From the tablet: 'A' the answer to the last request (a result byte, 0 for success, then any
 * data), 'N' an input report, 'P' a TLS packet.
 * A reader thread on each connection puts answers on one queue, TLS return value packets (0x0080)
 * on the connection's tag queue, which TlsInterface.send waits on, and input reports and other
 * packets on the connection's InterfaceQueue; when the tablet goes away all fail, so a waiting
 * read throws STUException. There is no real TLS session: the packets go as they are.
 */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <sys/un.h>
#include <unistd.h>

typedef struct item { struct item *next; int len; unsigned char data[]; } item;

typedef struct queue {
	pthread_mutex_t m;
	pthread_cond_t c;
	item *head, *tail;
	int predicate, failed, refs;
} queue;

typedef struct conn {
	int fd, connected, closing;
	char kind;
	pthread_t reader;
	queue *reports, *answers, *tag;
	pthread_mutex_t request;
	short productId;
} conn;

static jfieldID handleField;

/* ---- queues ---- */

static queue *q_new(void)
{
	queue *q = calloc(1, sizeof(queue));
	pthread_mutex_init(&q->m, NULL);
	pthread_cond_init(&q->c, NULL);
	q->refs = 1;
	return q;
}

static void q_clear_locked(queue *q)
{
	while (q->head) { item *i = q->head; q->head = i->next; free(i); }
	q->tail = NULL;
}

static void q_ref(queue *q) { pthread_mutex_lock(&q->m); q->refs++; pthread_mutex_unlock(&q->m); }

static void q_unref(queue *q)
{
	pthread_mutex_lock(&q->m);
	int last = (--q->refs == 0);
	if (last) q_clear_locked(q);
	pthread_mutex_unlock(&q->m);
	if (last) { pthread_mutex_destroy(&q->m); pthread_cond_destroy(&q->c); free(q); }
}

static void q_push(queue *q, const unsigned char *data, int len)
{
	item *i = malloc(sizeof(item) + len);
	i->next = NULL;
	i->len = len;
	memcpy(i->data, data, len);
	pthread_mutex_lock(&q->m);
	if (q->tail) q->tail->next = i; else q->head = i;
	q->tail = i;
	pthread_cond_broadcast(&q->c);
	pthread_mutex_unlock(&q->m);
}

static void q_fail(queue *q)
{
	pthread_mutex_lock(&q->m);
	q->failed = 1;
	pthread_cond_broadcast(&q->c);
	pthread_mutex_unlock(&q->m);
}

static void q_notify_all(queue *q)
{
	pthread_mutex_lock(&q->m); pthread_cond_broadcast(&q->c); pthread_mutex_unlock(&q->m);
}

static item *q_take_locked(queue *q)
{
	item *i = q->head;
	if (i) { q->head = i->next; if (!q->head) q->tail = NULL; }
	return i;
}

/* Waits until an item comes, the deadline (NULL: none) passes, the predicate is set (when
 * usePredicate; it is then cleared) or the queue fails; *failed tells the last. */
static item *q_wait(queue *q, const struct timespec *deadline, int usePredicate, int *failed)
{
	item *i = NULL;
	*failed = 0;
	pthread_mutex_lock(&q->m);
	for (;;)
	{
		if (usePredicate && q->predicate) { q->predicate = 0; break; }
		if ((i = q_take_locked(q)) != NULL) break;
		if (q->failed) { *failed = 1; break; }
		if (deadline) { if (pthread_cond_timedwait(&q->c, &q->m, deadline) == ETIMEDOUT) { i = q_take_locked(q); break; } }
		else pthread_cond_wait(&q->c, &q->m);
	}
	pthread_mutex_unlock(&q->m);
	return i;
}

/* ---- JNI helpers ---- */

static void *handle(JNIEnv *env, jobject obj) { return (void *)(intptr_t)(*env)->GetLongField(env, obj, handleField); }
static void setHandle(JNIEnv *env, jobject obj, void *p) { (*env)->SetLongField(env, obj, handleField, (jlong)(intptr_t)p); }

static void throwSTU(JNIEnv *env, const char *message)
{
	jclass c = (*env)->FindClass(env, "com/ValneVel/STU/STUException");
	if (c) (*env)->ThrowNew(env, c, message);
}

static jbyteArray toArray(JNIEnv *env, const unsigned char *data, int len)
{
	jbyteArray a = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *)data);
	return a;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	JNIEnv *env;
	if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_8) != JNI_OK) return JNI_ERR;
	jclass c = (*env)->FindClass(env, "com/ValneVel/NativeObject");
	handleField = (*env)->GetFieldID(env, c, "nativeObject", "J");
	return JNI_VERSION_1_8;
}

/* ---- the socket ---- */

static int writeAll(int fd, const unsigned char *p, int n)
{
	while (n > 0) { ssize_t w = write(fd, p, n); if (w <= 0) return -1; p += w; n -= w; }
	return 0;
}

static int readAll(int fd, unsigned char *p, int n)
{
	while (n > 0) { ssize_t r = read(fd, p, n); if (r <= 0) return -1; p += r; n -= r; }
	return 0;
}

static int sendFrame(int fd, char type, const unsigned char *data, int len)
{
	unsigned char h[5] = { (unsigned char)type, len >> 24, len >> 16, len >> 8, len };
	return (writeAll(fd, h, 5) || writeAll(fd, data, len)) ? -1 : 0;
}

/* Reads one frame; returns its payload (malloc'd) or NULL at the end of the stream. */
static unsigned char *readFrame(int fd, char *type, int *len)
{
	unsigned char h[5];
	if (readAll(fd, h, 5)) return NULL;
	*type = h[0];
	*len = (h[1] << 24) | (h[2] << 16) | (h[3] << 8) | h[4];
	unsigned char *p = malloc(*len + 1);
	if (readAll(fd, p, *len)) { free(p); return NULL; }
	return p;
}

static int openSocket(const char *path)
{
	struct sockaddr_un a;
	memset(&a, 0, sizeof a);
	a.sun_family = AF_UNIX;
	strncpy(a.sun_path, path, sizeof a.sun_path - 1);
	int fd = socket(AF_UNIX, SOCK_STREAM, 0);
	if (fd < 0) return -errno;
	if (connect(fd, (struct sockaddr *)&a, sizeof a) < 0) { int e = errno; close(fd); return -e; }
	return fd;
}

/* Sends one request and waits for its answer: 0 and the answer in *answer, else -1. */
static int requestOn(int fd, queue *answers, char type, const unsigned char *data, int len, item **answer)
{
	struct timespec deadline;
	int failed;
	clock_gettime(CLOCK_REALTIME, &deadline);
	deadline.tv_sec += 5;
	pthread_mutex_lock(&answers->m); q_clear_locked(answers); pthread_mutex_unlock(&answers->m);
	if (sendFrame(fd, type, data, len)) return -1;
	*answer = q_wait(answers, &deadline, 0, &failed);
	return *answer ? 0 : -1;
}

static void *readerThread(void *arg)
{
	conn *c = arg;
	char type;
	int len;
	unsigned char *p;
	while ((p = readFrame(c->fd, &type, &len)) != NULL)
	{
		int returnValue = type == 'P' && len >= 6 && p[4] == 0 && p[5] == 0x80;
		q_push(type == 'A' ? c->answers : returnValue ? c->tag : c->reports, p, len);
		free(p);
	}
	if (!c->closing) { q_fail(c->reports); q_fail(c->answers); q_fail(c->tag); }
	return NULL;
}

/* Identifies the tablet at path: vendor, product and release; 0 on success. */
static int identify(const char *path, unsigned char ids[6])
{
	int fd = openSocket(path);
	if (fd < 0) return -1;
	char type;
	int len, e = -1;
	unsigned char *p = NULL;
	if (sendFrame(fd, 'I', NULL, 0) == 0 && (p = readFrame(fd, &type, &len)) != NULL && len >= 7 && p[0] == 0)
	{
		memcpy(ids, p + 1, 6);
		e = 0;
	}
	free(p);
	close(fd);
	return e;
}

static jint connectTo(JNIEnv *env, jobject obj, jstring fileName, char kind)
{
	conn *c = handle(env, obj);
	if (c->connected) return -EISCONN;
	if (!fileName) return -EINVAL;
	const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
	unsigned char ids[6];
	int ok = identify(path, ids);
	int fd = (ok == 0) ? openSocket(path) : -ENOENT;
	(*env)->ReleaseStringUTFChars(env, fileName, path);
	if (fd < 0) return fd;
	c->fd = fd;
	c->closing = 0;
	c->productId = (short)((ids[2] << 8) | ids[3]);
	q_unref(c->reports); q_unref(c->answers); q_unref(c->tag);
	c->reports = q_new(); c->answers = q_new(); c->tag = q_new();
	c->kind = kind;
	unsigned char k = kind;
	item *answer = NULL;
	pthread_create(&c->reader, NULL, readerThread, c);
	if (requestOn(fd, c->answers, 'C', &k, 1, &answer) || answer->data[0] != 0)
	{
		c->closing = 1;
		shutdown(fd, SHUT_RDWR);
		pthread_join(c->reader, NULL);
		close(fd);
		free(answer);
		return -ECONNREFUSED;
	}
	free(answer);
	c->connected = 1;
	return 0;
}

static void disconnectConn(conn *c)
{
	if (!c->connected) return;
	c->connected = 0;
	c->closing = 1;
	shutdown(c->fd, SHUT_RDWR);
	pthread_join(c->reader, NULL);
	close(c->fd);
}

/* Sends a request on a connected interface; throws and returns NULL when it fails. */
static item *request(JNIEnv *env, conn *c, char type, jbyteArray data)
{
	if (!c->connected) { throwSTU(env, "not connected"); return NULL; }
	int len = data ? (*env)->GetArrayLength(env, data) : 0;
	unsigned char *buf = malloc(len + 1);
	if (len) (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)buf);
	item *answer = NULL;
	pthread_mutex_lock(&c->request);
	int e = requestOn(c->fd, c->answers, type, buf, len, &answer);
	pthread_mutex_unlock(&c->request);
	free(buf);
	if (e) { throwSTU(env, "the tablet did not answer"); return NULL; }
	if (answer->data[0] != 0) { free(answer); throwSTU(env, "the tablet refused the report"); return NULL; }
	return answer;
}

static jobject newInterfaceQueue(JNIEnv *env, queue *q)
{
	jclass k = (*env)->FindClass(env, "com/ValneVel/STU/InterfaceQueue");
	jobject o = (*env)->NewObject(env, k, (*env)->GetMethodID(env, k, "<init>", "()V"));
	q_ref(q);
	setHandle(env, o, q);
	return o;
}

/* Lists one device of class className for each tablet socket in STU_TABLETS that answers. */
static jobjectArray listDevices(JNIEnv *env, const char *className)
{
	jclass k = (*env)->FindClass(env, className);
	jmethodID init = (*env)->GetMethodID(env, k, "<init>", "(Ljava/lang/String;SSS)V");
	const char *list = getenv("STU_TABLETS");
	char *paths = strdup(list ? list : ""), *save = NULL;
	jobject found[64];
	int n = 0;
	for (char *path = strtok_r(paths, ":", &save); path && n < 64; path = strtok_r(NULL, ":", &save))
	{
		unsigned char ids[6];
		if (identify(path, ids)) continue;
		found[n++] = (*env)->NewObject(env, k, init, (*env)->NewStringUTF(env, path),
			(jshort)((ids[0] << 8) | ids[1]), (jshort)((ids[2] << 8) | ids[3]), (jshort)((ids[4] << 8) | ids[5]));
	}
	free(paths);
	jobjectArray a = (*env)->NewObjectArray(env, n, k, NULL);
	for (int i = 0; i < n; ++i) (*env)->SetObjectArrayElement(env, a, i, found[i]);
	return a;
}

static void createConn(JNIEnv *env, jobject obj)
{
	conn *c = calloc(1, sizeof(conn));
	c->fd = -1;
	c->reports = q_new();
	c->answers = q_new();
	c->tag = q_new();
	pthread_mutex_init(&c->request, NULL);
	setHandle(env, obj, c);
}

static void freeConn(JNIEnv *env, jobject obj)
{
	conn *c = handle(env, obj);
	if (!c) return;
	disconnectConn(c);
	q_unref(c->reports);
	q_unref(c->answers);
	q_unref(c->tag);
	pthread_mutex_destroy(&c->request);
	free(c);
	setHandle(env, obj, NULL);
}

static jstring deviceFileName(JNIEnv *env, jobject device)
{
	if (!device) return NULL;
	jclass k = (*env)->GetObjectClass(env, device);
	return (*env)->CallObjectMethod(env, device, (*env)->GetMethodID(env, k, "getFileName", "()Ljava/lang/String;"));
}

/* ---- InterfaceQueue ---- */

#define QUEUE(env, obj) ((queue *)handle(env, obj))

JNIEXPORT void JNICALL Java_com_ValneVel_STU_InterfaceQueue_create(JNIEnv *env, jobject obj) {}

JNIEXPORT void JNICALL Java_com_ValneVel_STU_InterfaceQueue_free(JNIEnv *env, jobject obj)
{
	queue *q = QUEUE(env, obj);
	if (q) { q_unref(q); setHandle(env, obj, NULL); }
}

JNIEXPORT void JNICALL Java_com_ValneVel_STU_InterfaceQueue_clear(JNIEnv *env, jobject obj)
{
	queue *q = QUEUE(env, obj);
	pthread_mutex_lock(&q->m); q_clear_locked(q); pthread_mutex_unlock(&q->m);
}

JNIEXPORT jboolean JNICALL Java_com_ValneVel_STU_InterfaceQueue_isEmpty(JNIEnv *env, jobject obj)
{
	queue *q = QUEUE(env, obj);
	pthread_mutex_lock(&q->m);
	jboolean empty = q->head == NULL;
	pthread_mutex_unlock(&q->m);
	return empty;
}

JNIEXPORT void JNICALL Java_com_ValneVel_STU_InterfaceQueue_notify_1getReport(JNIEnv *env, jobject obj)
{
	queue *q = QUEUE(env, obj);
	pthread_mutex_lock(&q->m); pthread_cond_signal(&q->c); pthread_mutex_unlock(&q->m);
}

JNIEXPORT void JNICALL Java_com_ValneVel_STU_InterfaceQueue_notifyAll_1getReport(JNIEnv *env, jobject obj)
{
	q_notify_all(QUEUE(env, obj));
}

JNIEXPORT jboolean JNICALL Java_com_ValneVel_STU_InterfaceQueue_get_1predicate(JNIEnv *env, jobject obj)
{
	return QUEUE(env, obj)->predicate;
}

JNIEXPORT void JNICALL Java_com_ValneVel_STU_InterfaceQueue_set_1predicate(JNIEnv *env, jobject obj, jboolean value)
{
	queue *q = QUEUE(env, obj);
	pthread_mutex_lock(&q->m); q->predicate = value; pthread_mutex_unlock(&q->m);
}

static jbyteArray takeReport(JNIEnv *env, item *i, int failed)
{
	if (failed) { throwSTU(env, "the tablet went away"); return NULL; }
	if (!i) return NULL;
	jbyteArray a = toArray(env, i->data, i->len);
	free(i);
	return a;
}

JNIEXPORT jbyteArray JNICALL Java_com_ValneVel_STU_InterfaceQueue_try_1getReport(JNIEnv *env, jobject obj)
{
	struct timespec now;
	int failed;
	clock_gettime(CLOCK_REALTIME, &now);
	item *i = q_wait(QUEUE(env, obj), &now, 0, &failed);
	return takeReport(env, i, failed);
}

JNIEXPORT jbyteArray JNICALL Java_com_ValneVel_STU_InterfaceQueue_wait_1until_1getReport(JNIEnv *env, jobject obj, jobject date)
{
	jlong ms = (*env)->CallLongMethod(env, date, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, date), "getTime", "()J"));
	struct timespec deadline = { ms / 1000, (ms % 1000) * 1000000 };
	int failed;
	item *i = q_wait(QUEUE(env, obj), &deadline, 0, &failed);
	return takeReport(env, i, failed);
}

JNIEXPORT jbyteArray JNICALL Java_com_ValneVel_STU_InterfaceQueue_wait_1getReport_1predicate(JNIEnv *env, jobject obj)
{
	int failed;
	item *i = q_wait(QUEUE(env, obj), NULL, 1, &failed);
	return takeReport(env, i, failed);
}

/* ---- NativeInterface, UsbInterface, SerialInterface, UsbDevice ---- */

#define CONN(env, obj) ((conn *)handle(env, obj))

JNIEXPORT void JNICALL Java_com_ValneVel_STU_UsbInterface_create(JNIEnv *env, jobject obj) { createConn(env, obj); }
JNIEXPORT void JNICALL Java_com_ValneVel_STU_UsbInterface_free(JNIEnv *env, jobject obj) { freeConn(env, obj); }
JNIEXPORT void JNICALL Java_com_ValneVel_STU_SerialInterface_create(JNIEnv *env, jobject obj) { createConn(env, obj); }
JNIEXPORT void JNICALL Java_com_ValneVel_STU_SerialInterface_free(JNIEnv *env, jobject obj) { freeConn(env, obj); }

JNIEXPORT jint JNICALL Java_com_ValneVel_STU_UsbInterface_connect(JNIEnv *env, jobject obj, jobject usbDevice, jboolean exclusiveLock)
{
	return connectTo(env, obj, deviceFileName(env, usbDevice), 'U');
}

JNIEXPORT jint JNICALL Java_com_ValneVel_STU_SerialInterface_connect(JNIEnv *env, jobject obj, jstring fileName, jint baudRate, jboolean useCrc)
{
	return connectTo(env, obj, fileName, 'S');
}

JNIEXPORT jobjectArray JNICALL Java_com_ValneVel_STU_UsbDevice_getUsbDevices(JNIEnv *env, jclass k)
{
	return listDevices(env, "com/ValneVel/STU/UsbDevice");
}

JNIEXPORT void JNICALL Java_com_ValneVel_STU_NativeInterface_disconnect(JNIEnv *env, jobject obj) { disconnectConn(CONN(env, obj)); }

/* Over TLS the report channel is open only on an SSL connection, not an out-of-band one. */
static jboolean isConnected(conn *c) { return c->connected && c->kind != 'O' && !c->reports->failed; }

JNIEXPORT jboolean JNICALL Java_com_ValneVel_STU_NativeInterface_isConnected(JNIEnv *env, jobject obj) { return isConnected(CONN(env, obj)); }

/* Fills data in place with the answer to a get request of type. */
static jbyteArray getInto(JNIEnv *env, jobject obj, char type, jbyteArray data)
{
	item *answer = request(env, CONN(env, obj), type, data);
	if (!answer) return NULL;
	int len = (*env)->GetArrayLength(env, data);
	if (answer->len - 1 < len) len = answer->len - 1;
	(*env)->SetByteArrayRegion(env, data, 0, len, (const jbyte *)answer->data + 1);
	free(answer);
	return data;
}

JNIEXPORT jbyteArray JNICALL Java_com_ValneVel_STU_NativeInterface_get(JNIEnv *env, jobject obj, jbyteArray data) { return getInto(env, obj, 'G', data); }

JNIEXPORT void JNICALL Java_com_ValneVel_STU_NativeInterface_set(JNIEnv *env, jobject obj, jbyteArray data)
{
	free(request(env, CONN(env, obj), 'S', data));
}

/* Serial lines carry only feature reports here; USB also takes output reports. */
JNIEXPORT jboolean JNICALL Java_com_ValneVel_STU_NativeInterface_supportsWrite(JNIEnv *env, jobject obj)
{
	return (*env)->IsInstanceOf(env, obj, (*env)->FindClass(env, "com/ValneVel/STU/UsbInterface"));
}

JNIEXPORT void JNICALL Java_com_ValneVel_STU_NativeInterface_write(JNIEnv *env, jobject obj, jbyteArray data)
{
	free(request(env, CONN(env, obj), 'W', data));
}

JNIEXPORT jobject JNICALL Java_com_ValneVel_STU_NativeInterface_interfaceQueue(JNIEnv *env, jobject obj)
{
	return newInterfaceQueue(env, CONN(env, obj)->reports);
}

JNIEXPORT void JNICALL Java_com_ValneVel_STU_NativeInterface_queueNotifyAll(JNIEnv *env, jobject obj) { q_notify_all(CONN(env, obj)->reports); }

/* The tablet's report size collection, feature report 0xFF: 256 big-endian lengths. */
JNIEXPORT jintArray JNICALL Java_com_ValneVel_STU_NativeInterface_getReportCountLengths(JNIEnv *env, jobject obj)
{
	unsigned char r[512] = { 0xFF };
	jbyteArray data = toArray(env, r, sizeof r);
	item *answer = request(env, CONN(env, obj), 'G', data);
	if (!answer) return NULL;
	jint v[256] = { 0 };
	for (int i = 1; i < 256 && 2 * i + 2 < answer->len; ++i) v[i] = (answer->data[1 + 2 * i] << 8) | answer->data[2 + 2 * i];
	free(answer);
	jintArray a = (*env)->NewIntArray(env, 256);
	(*env)->SetIntArrayRegion(env, a, 0, 256, v);
	return a;
}

JNIEXPORT jshort JNICALL Java_com_ValneVel_STU_NativeInterface_getProductId(JNIEnv *env, jobject obj)
{
	return CONN(env, obj)->productId;
}

/* ---- TlsInterface, NativeInterfaceTLS, TlsDevice_libusb ---- */

JNIEXPORT void JNICALL Java_com_ValneVel_STU_TlsInterface_create(JNIEnv *env, jobject obj) { createConn(env, obj); }
JNIEXPORT void JNICALL Java_com_ValneVel_STU_TlsInterface_free(JNIEnv *env, jobject obj) { freeConn(env, obj); }

JNIEXPORT jobjectArray JNICALL Java_com_ValneVel_STU_TlsDevice_1libusb_getTlsDevices(JNIEnv *env, jclass k)
{
	return listDevices(env, "com/ValneVel/STU/TlsDevice_libusb");
}

JNIEXPORT jint JNICALL Java_com_ValneVel_STU_TlsInterface_connect__Lcom_ValneVel_STU_TlsDevice_1libusb_2Lcom_ValneVel_STU_InterfaceTLS_00024ConnectOption_2(JNIEnv *env, jobject obj, jobject tlsDevice, jobject connectOption)
{
	jstring name = (*env)->CallObjectMethod(env, connectOption, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, connectOption), "name", "()Ljava/lang/String;"));
	const char *option = (*env)->GetStringUTFChars(env, name, NULL);
	char kind = strcmp(option, "OOB") == 0 ? 'O' : 'T';
	(*env)->ReleaseStringUTFChars(env, name, option);
	return connectTo(env, obj, deviceFileName(env, tlsDevice), kind);
}

/* No Windows or macOS device can be reached here: those connects fail. */
JNIEXPORT jint JNICALL Java_com_ValneVel_STU_TlsInterface_connect__Lcom_ValneVel_STU_TlsDevice_1Win32_2Lcom_ValneVel_STU_InterfaceTLS_00024ConnectOption_2(JNIEnv *env, jobject obj, jobject tlsDevice, jobject connectOption)
{
	return -ENODEV;
}

JNIEXPORT jint JNICALL Java_com_ValneVel_STU_TlsInterface_connect__Lcom_ValneVel_STU_TlsDevice_1OSX_2Lcom_ValneVel_STU_InterfaceTLS_00024ConnectOption_2(JNIEnv *env, jobject obj, jobject tlsDevice, jobject connectOption)
{
	return -ENODEV;
}

JNIEXPORT void JNICALL Java_com_ValneVel_STU_NativeInterfaceTLS_disconnect(JNIEnv *env, jobject obj) { disconnectConn(CONN(env, obj)); }
JNIEXPORT jboolean JNICALL Java_com_ValneVel_STU_NativeInterfaceTLS_isConnected(JNIEnv *env, jobject obj) { return isConnected(CONN(env, obj)); }
JNIEXPORT jobject JNICALL Java_com_ValneVel_STU_NativeInterfaceTLS_interfaceQueue(JNIEnv *env, jobject obj) { return newInterfaceQueue(env, CONN(env, obj)->reports); }
JNIEXPORT void JNICALL Java_com_ValneVel_STU_NativeInterfaceTLS_queueNotifyAll(JNIEnv *env, jobject obj) { q_notify_all(CONN(env, obj)->reports); }

JNIEXPORT jboolean JNICALL Java_com_ValneVel_STU_NativeInterfaceTLS_isConnectedOOB(JNIEnv *env, jobject obj)
{
	conn *c = CONN(env, obj);
	return c->connected && !c->answers->failed;
}

JNIEXPORT jbyteArray JNICALL Java_com_ValneVel_STU_NativeInterfaceTLS_getOOB(JNIEnv *env, jobject obj, jbyteArray data) { return getInto(env, obj, 'g', data); }
JNIEXPORT void JNICALL Java_com_ValneVel_STU_NativeInterfaceTLS_setOOB(JNIEnv *env, jobject obj, jbyteArray data) { free(request(env, CONN(env, obj), 's', data)); }

/* The certificate last imported into the tablet, or null. */
JNIEXPORT jobject JNICALL Java_com_ValneVel_STU_NativeInterfaceTLS_getPeerCertificate(JNIEnv *env, jobject obj)
{
	item *answer = request(env, CONN(env, obj), 'L', NULL);
	if (!answer) { (*env)->ExceptionClear(env); return NULL; }
	if (answer->len <= 1) { free(answer); return NULL; }
	jbyteArray der = toArray(env, answer->data + 1, answer->len - 1);
	free(answer);
	jclass f = (*env)->FindClass(env, "java/security/cert/CertificateFactory");
	jobject factory = (*env)->CallStaticObjectMethod(env, f, (*env)->GetStaticMethodID(env, f, "getInstance", "(Ljava/lang/String;)Ljava/security/cert/CertificateFactory;"), (*env)->NewStringUTF(env, "X.509"));
	jclass b = (*env)->FindClass(env, "java/io/ByteArrayInputStream");
	jobject in = (*env)->NewObject(env, b, (*env)->GetMethodID(env, b, "<init>", "([B)V"), der);
	return (*env)->CallObjectMethod(env, factory, (*env)->GetMethodID(env, f, "generateCertificate", "(Ljava/io/InputStream;)Ljava/security/cert/Certificate;"), in);
}

/* Sends a TLS packet; its return value packets arrive on the queue returned. */
JNIEXPORT jobject JNICALL Java_com_ValneVel_STU_NativeInterfaceTLS_send(JNIEnv *env, jobject obj, jbyteArray data, jobject selector)
{
	conn *c = CONN(env, obj);
	if (!isConnected(c)) { throwSTU(env, "not connected"); return NULL; }
	int len = (*env)->GetArrayLength(env, data);
	unsigned char *buf = malloc(len + 1);
	(*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)buf);
	pthread_mutex_lock(&c->tag->m); q_clear_locked(c->tag); pthread_mutex_unlock(&c->tag->m);
	pthread_mutex_lock(&c->request);
	int e = sendFrame(c->fd, 'T', buf, len);
	pthread_mutex_unlock(&c->request);
	free(buf);
	if (e) { throwSTU(env, "the tablet went away"); return NULL; }
	return newInterfaceQueue(env, c->tag);
}
