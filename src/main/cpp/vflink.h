/*
 * The link to the ground unit, shared by libvfconfig and libvfserial and held in libvfusb: a TCP
 * socket with its reader thread, or the one USB accessory. A frame is 1 byte channel, 4 bytes
 * big-endian payload length, the payload; serial over TCP is raw bytes.
 */
#ifndef VFLINK_H
#define VFLINK_H

#include <jni.h>
#include <pthread.h>
#include <stdint.h>

#define VF_CH_CONFIG 0
#define VF_CH_SERIAL 1
#define VF_HEADER 5

typedef struct vf_link vf_link;

struct vf_link {
	/* Set by the owner; both run on the thread that reads the link. */
	void (*frame) (vf_link *link, JNIEnv *env, const uint8_t *data, uint32_t size);
	void (*dropped) (vf_link *link, JNIEnv *env);
	jobject self;		/* the Java object, held weakly */
	int channel, usb;	/* fixed at init */
	int on, fd, readers, dead;	/* under lock */
	pthread_mutex_t lock, wlock;	/* wlock: one write at a time, and no close during one */
};

void vf_put32 (uint8_t *p, uint32_t value);
uint32_t vf_get32 (const uint8_t *p);

/* Calls a void method of the link's Java object, if it is still there. */
void vf_call (vf_link *link, JNIEnv *env, jmethodID method, ...);

void vf_link_init (vf_link *link, JNIEnv *env, jobject thiz, int channel, int usb);
/* Opens the link unless it is open (usb: the accessory must be open); 1 when it is open. */
int vf_link_open (vf_link *link, const char *host, int port, int timeout_ms);
int vf_link_connected (vf_link *link);
/* Ends the link; 1 when it was open. The reader does not report a link closed here. */
int vf_link_close (vf_link *link);
/* Sends data (framed, except serial over TCP); the bytes written, 0 or less with no link. */
int vf_link_send (vf_link *link, const uint8_t *data, uint32_t size);
/* Closes the link and frees it, at once or when its last reader ends. */
void vf_link_free (vf_link *link, JNIEnv *env);

#endif
