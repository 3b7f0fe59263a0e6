/*
 * libvfusb: the natives of VFUSBManager, the one accessory link, and the TCP link that
 * libvfconfig and libvfserial share (vflink.h).
 */
#define _GNU_SOURCE
#include "vflink.h"

#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define RECV_SIZE 16384

static JavaVM *vm;

static void keep_vm (JNIEnv *env) {
	if (vm == NULL) {
		(*env)->GetJavaVM (env, &vm);
	}
}

/* The accessory: the VFUSBManager that opened it, whether it is open, and the client of each
 * channel, which the reader's dispatch holds (recursively: a callback may make a new client). */
static jobject manager;
static jmethodID writeData;
static int opened;
static vf_link *clients[2];
static pthread_mutex_t clients_lock = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;
static pthread_mutex_t usb_lock = PTHREAD_MUTEX_INITIALIZER;
static uint8_t *received;
static size_t received_size;

void vf_put32 (uint8_t *p, uint32_t value) {
	p[0] = value >> 24;
	p[1] = value >> 16;
	p[2] = value >> 8;
	p[3] = value;
}

uint32_t vf_get32 (const uint8_t *p) {
	return (uint32_t) p[0] << 24 | (uint32_t) p[1] << 16 | (uint32_t) p[2] << 8 | p[3];
}

void vf_call (vf_link *link, JNIEnv *env, jmethodID method, ...) {
	va_list args;
	jobject self = (*env)->NewLocalRef (env, link->self);
	if (self == NULL) {
		return;
	}
	va_start (args, method);
	(*env)->CallVoidMethodV (env, self, method, args);
	va_end (args);
	if ((*env)->ExceptionCheck (env)) {
		(*env)->ExceptionDescribe (env);
	}
	(*env)->DeleteLocalRef (env, self);
}

static void each_client (JNIEnv *env, int channel, const uint8_t *data, uint32_t size) {
	int i;
	pthread_mutex_lock (&clients_lock);
	for (i = 0; i < 2; ++i) {
		if (clients[i] != NULL && channel < 0) {
			vf_link *link = clients[i];
			pthread_mutex_lock (&link->lock);
			int was = link->on;
			link->on = 0;
			pthread_mutex_unlock (&link->lock);
			if (was) {
				link->dropped (link, env);
			}
		} else if (clients[i] != NULL && channel == i) {
			clients[i]->frame (clients[i], env, data, size);
		}
	}
	pthread_mutex_unlock (&clients_lock);
}

static int usb_write (const uint8_t *frame, uint32_t size) {
	JNIEnv *env;
	jobject self;
	int ret = 0;
	pthread_mutex_lock (&usb_lock);
	if (opened && (*vm)->GetEnv (vm, (void **) &env, JNI_VERSION_1_6) == JNI_OK
			&& (self = (*env)->NewLocalRef (env, manager)) != NULL) {
		jbyteArray buff = (*env)->NewByteArray (env, size);
		(*env)->SetByteArrayRegion (env, buff, 0, size, (const jbyte *) frame);
		ret = (*env)->CallIntMethod (env, self, writeData, buff, (jint) size);
		(*env)->DeleteLocalRef (env, buff);
		(*env)->DeleteLocalRef (env, self);
	}
	pthread_mutex_unlock (&usb_lock);
	return ret;
}

static int tcp_connect (const char *host, int port, int timeout_ms) {
	struct addrinfo hints, *res, *ai;
	char service[16];
	int fd = -1;
	memset (&hints, 0, sizeof hints);
	hints.ai_socktype = SOCK_STREAM;
	snprintf (service, sizeof service, "%d", port);
	if (getaddrinfo (host, service, &hints, &res) != 0) {
		return -1;
	}
	for (ai = res; ai != NULL && fd < 0; ai = ai->ai_next) {
		struct pollfd pfd;
		int err = 0;
		socklen_t len = sizeof err;
		fd = socket (ai->ai_family, ai->ai_socktype | SOCK_CLOEXEC | SOCK_NONBLOCK, ai->ai_protocol);
		if (fd < 0) {
			continue;
		}
		pfd.fd = fd;
		pfd.events = POLLOUT;
		if (connect (fd, ai->ai_addr, ai->ai_addrlen) != 0
				&& (errno != EINPROGRESS || poll (&pfd, 1, timeout_ms) != 1
					|| getsockopt (fd, SOL_SOCKET, SO_ERROR, &err, &len) != 0 || err != 0)) {
			close (fd);
			fd = -1;
			continue;
		}
		fcntl (fd, F_SETFL, fcntl (fd, F_GETFL) & ~O_NONBLOCK);
	}
	freeaddrinfo (res);
	return fd;
}

static int read_full (int fd, uint8_t *p, size_t size) {
	while (size > 0) {
		ssize_t n = recv (fd, p, size, 0);
		if (n <= 0) {
			return -1;
		}
		p += n;
		size -= n;
	}
	return 0;
}

/* A reader ends, or the owner lets go (dead); the last of them frees the link. */
static void release (vf_link *link, JNIEnv *env, int reader) {
	pthread_mutex_lock (&link->lock);
	if (reader) {
		link->readers--;
	} else {
		link->dead = 1;
	}
	int gone = link->dead && link->readers == 0;
	pthread_mutex_unlock (&link->lock);
	if (gone) {
		(*env)->DeleteWeakGlobalRef (env, link->self);
		pthread_mutex_destroy (&link->lock);
		pthread_mutex_destroy (&link->wlock);
		free (link);
	}
}

typedef struct reader_arg {
	vf_link *link;
	int fd;
} reader_arg;

/* Reads one TCP link until it ends: config frames of channel 0, or serial chunks. */
static void *reader (void *arg) {
	vf_link *link = ((reader_arg *) arg)->link;
	int fd = ((reader_arg *) arg)->fd;
	uint8_t head[VF_HEADER];
	JNIEnv *env;
	free (arg);
	(*vm)->AttachCurrentThreadAsDaemon (vm, (void **) &env, NULL);
	for (;;) {
		uint32_t size = RECV_SIZE;
		ssize_t n = -1;
		if (link->channel == VF_CH_CONFIG) {
			if (read_full (fd, head, VF_HEADER) != 0) {
				break;
			}
			size = vf_get32 (head + 1);
		}
		uint8_t *data = malloc (size + 1);
		if (data != NULL) {
			n = link->channel == VF_CH_SERIAL ? recv (fd, data, size, 0) : read_full (fd, data, size) == 0 ? (ssize_t) size : -1;
		}
		if (n > 0 && (link->channel == VF_CH_SERIAL || head[0] == VF_CH_CONFIG)) {
			link->frame (link, env, data, n);
		}
		free (data);
		if (n <= 0) {
			break;
		}
	}
	pthread_mutex_lock (&link->lock);
	int dropped = link->fd == fd;
	if (dropped) {
		link->fd = -1;
		link->on = 0;
	}
	pthread_mutex_unlock (&link->lock);
	pthread_mutex_lock (&link->wlock);
	close (fd);
	pthread_mutex_unlock (&link->wlock);
	if (dropped) {
		link->dropped (link, env);
	}
	release (link, env, 1);
	(*vm)->DetachCurrentThread (vm);
	return NULL;
}

void vf_link_init (vf_link *link, JNIEnv *env, jobject thiz, int channel, int usb) {
	keep_vm (env);
	link->self = (*env)->NewWeakGlobalRef (env, thiz);
	link->channel = channel;
	link->usb = usb;
	link->fd = -1;
	pthread_mutex_init (&link->lock, NULL);
	pthread_mutex_init (&link->wlock, NULL);
	if (usb) {
		pthread_mutex_lock (&clients_lock);
		clients[channel] = link;
		pthread_mutex_unlock (&clients_lock);
	}
}

int vf_link_open (vf_link *link, const char *host, int port, int timeout_ms) {
	pthread_t thread;
	reader_arg *arg;
	int fd;
	if (vf_link_connected (link)) {
		return 1;
	}
	if (link->usb) {
		pthread_mutex_lock (&link->lock);
		link->on = opened;
		pthread_mutex_unlock (&link->lock);
		return link->on;
	}
	if ((fd = tcp_connect (host, port, timeout_ms)) < 0 || (arg = malloc (sizeof *arg)) == NULL) {
		if (fd >= 0) {
			close (fd);
		}
		return 0;
	}
	arg->link = link;
	arg->fd = fd;
	pthread_mutex_lock (&link->lock);
	link->fd = fd;
	link->on = 1;
	link->readers++;
	pthread_mutex_unlock (&link->lock);
	if (pthread_create (&thread, NULL, reader, arg) != 0) {
		pthread_mutex_lock (&link->lock);
		link->fd = -1;
		link->on = 0;
		link->readers--;
		pthread_mutex_unlock (&link->lock);
		close (fd);
		free (arg);
		return 0;
	}
	pthread_detach (thread);
	return 1;
}

int vf_link_connected (vf_link *link) {
	pthread_mutex_lock (&link->lock);
	int on = link->on && (!link->usb || opened);
	pthread_mutex_unlock (&link->lock);
	return on;
}

int vf_link_close (vf_link *link) {
	pthread_mutex_lock (&link->lock);
	int was = link->on, fd = link->fd;
	link->on = 0;
	link->fd = -1;
	pthread_mutex_unlock (&link->lock);
	if (fd >= 0) {
		shutdown (fd, SHUT_RDWR);
	}
	return was;
}

int vf_link_send (vf_link *link, const uint8_t *data, uint32_t size) {
	int raw = !link->usb && link->channel == VF_CH_SERIAL, ret = -1;
	uint32_t total = size + (raw ? 0 : VF_HEADER);
	uint8_t *frame = malloc (total + 1);
	if (frame == NULL || !vf_link_connected (link)) {
		free (frame);
		return -1;
	}
	if (!raw) {
		frame[0] = link->channel;
		vf_put32 (frame + 1, size);
	}
	if (size > 0) {
		memcpy (frame + total - size, data, size);
	}
	if (link->usb) {
		ret = usb_write (frame, total);
	} else {
		pthread_mutex_lock (&link->wlock);
		pthread_mutex_lock (&link->lock);
		int fd = link->fd;
		pthread_mutex_unlock (&link->lock);
		ssize_t n = 0;
		for (uint32_t done = 0; fd >= 0 && n >= 0 && done < total; done += n) {
			n = send (fd, frame + done, total - done, MSG_NOSIGNAL);
		}
		ret = fd >= 0 && n >= 0 ? (int) total : -1;
		pthread_mutex_unlock (&link->wlock);
	}
	free (frame);
	return ret;
}

void vf_link_free (vf_link *link, JNIEnv *env) {
	pthread_mutex_lock (&clients_lock);
	if (clients[link->channel] == link) {
		clients[link->channel] = NULL;
	}
	pthread_mutex_unlock (&clients_lock);
	vf_link_close (link);
	release (link, env, 0);
}

/* VFUSBManager */

JNIEXPORT jlong JNICALL Java_com_bravatix_vflibrary_usb_VFUSBManager_init (JNIEnv *env, jobject thiz) {
	keep_vm (env);
	return (jlong) (intptr_t) clients;
}

JNIEXPORT void JNICALL Java_com_bravatix_vflibrary_usb_VFUSBManager_dealloc (JNIEnv *env, jobject thiz, jlong pusbmanager) {
	/* The link is the library's one accessory link; the manager's handle owns nothing. */
}

/* The accessory is there and permitted: the manager opens it, calling back onUSBOpened. */
JNIEXPORT void JNICALL Java_com_bravatix_vflibrary_usb_VFUSBManager_onUSBConnected (JNIEnv *env, jobject thiz, jlong pusbmanager) {
	jclass cls = (*env)->GetObjectClass (env, thiz);
	jmethodID openUSB = (*env)->GetMethodID (env, cls, "openUSB", "()Z");
	keep_vm (env);
	pthread_mutex_lock (&usb_lock);
	if (manager != NULL) {
		(*env)->DeleteWeakGlobalRef (env, manager);
	}
	manager = (*env)->NewWeakGlobalRef (env, thiz);
	writeData = (*env)->GetMethodID (env, cls, "writeData", "([BI)I");
	pthread_mutex_unlock (&usb_lock);
	(*env)->CallBooleanMethod (env, thiz, openUSB);
}

JNIEXPORT void JNICALL Java_com_bravatix_vflibrary_usb_VFUSBManager_onUSBOpened (JNIEnv *env, jobject thiz, jlong pusbmanager) {
	pthread_mutex_lock (&usb_lock);
	opened = 1;
	pthread_mutex_unlock (&usb_lock);
}

JNIEXPORT void JNICALL Java_com_bravatix_vflibrary_usb_VFUSBManager_onUSBWritable (JNIEnv *env, jobject thiz, jlong pusbmanager) {
	Java_com_bravatix_vflibrary_usb_VFUSBManager_onUSBOpened (env, thiz, pusbmanager);
}

JNIEXPORT void JNICALL Java_com_bravatix_vflibrary_usb_VFUSBManager_onUSBClosed (JNIEnv *env, jobject thiz, jlong pusbmanager) {
	pthread_mutex_lock (&usb_lock);
	opened = 0;
	pthread_mutex_unlock (&usb_lock);
	each_client (env, -1, NULL, 0);
}

JNIEXPORT void JNICALL Java_com_bravatix_vflibrary_usb_VFUSBManager_onUSBDisconnected (JNIEnv *env, jobject thiz, jlong pusbmanager) {
	Java_com_bravatix_vflibrary_usb_VFUSBManager_onUSBClosed (env, thiz, pusbmanager);
}

/* Called on the accessory's reader thread only: cuts whole frames out of what has arrived. */
JNIEXPORT jboolean JNICALL Java_com_bravatix_vflibrary_usb_VFUSBManager_onUSBReceive (JNIEnv *env, jobject thiz, jlong pusbmanager, jbyteArray buff, jint size) {
	uint8_t *grown = realloc (received, received_size + size);
	size_t used = 0;
	if (grown == NULL) {
		return JNI_FALSE;
	}
	received = grown;
	(*env)->GetByteArrayRegion (env, buff, 0, size, (jbyte *) received + received_size);
	received_size += size;
	while (received_size - used >= VF_HEADER) {
		uint32_t length = vf_get32 (received + used + 1);
		if (received_size - used - VF_HEADER < length) {
			break;
		}
		each_client (env, received[used], received + used + VF_HEADER, length);
		used += VF_HEADER + length;
	}
	memmove (received, received + used, received_size - used);
	received_size -= used;
	return JNI_TRUE;
}
