/*
 * libvfserial: the natives of VFSerial, a byte link to the unit: TCP, or channel 1 frames on the
 * accessory.
 */
#include "vflink.h"

#include <stdlib.h>

typedef struct serial {
	vf_link link;
	jmethodID didConnect, didSend, didRecv, didClose;
} serial;

static void call_with_bytes (vf_link *link, JNIEnv *env, jmethodID method, const uint8_t *data, uint32_t size) {
	jbyteArray bytes = (*env)->NewByteArray (env, size);
	(*env)->SetByteArrayRegion (env, bytes, 0, size, (const jbyte *) data);
	vf_call (link, env, method, bytes);
	(*env)->DeleteLocalRef (env, bytes);
}

static void received (vf_link *link, JNIEnv *env, const uint8_t *data, uint32_t size) {
	call_with_bytes (link, env, ((serial *) link)->didRecv, data, size);
}

static void dropped (vf_link *link, JNIEnv *env) {
	vf_call (link, env, ((serial *) link)->didClose, JNI_TRUE);
}

JNIEXPORT jlong JNICALL Java_com_bravatix_vflibrary_serial_VFSerial_init (JNIEnv *env, jobject thiz, jboolean usesUSB) {
	serial *s = calloc (1, sizeof *s);
	jclass cls = (*env)->GetObjectClass (env, thiz);
	if (s == NULL) {
		return 0;
	}
	s->didConnect = (*env)->GetMethodID (env, cls, "didConnect", "(Z)V");
	s->didSend = (*env)->GetMethodID (env, cls, "didSend", "([B)V");
	s->didRecv = (*env)->GetMethodID (env, cls, "didRecv", "([B)V");
	s->didClose = (*env)->GetMethodID (env, cls, "didClose", "(Z)V");
	s->link.frame = received;
	s->link.dropped = dropped;
	vf_link_init (&s->link, env, thiz, VF_CH_SERIAL, usesUSB);
	return (jlong) (intptr_t) s;
}

JNIEXPORT void JNICALL Java_com_bravatix_vflibrary_serial_VFSerial_dealloc (JNIEnv *env, jobject thiz, jlong pserial) {
	if (pserial != 0) {
		vf_link_free ((vf_link *) (intptr_t) pserial, env);
	}
}

JNIEXPORT void JNICALL Java_com_bravatix_vflibrary_serial_VFSerial_connect (JNIEnv *env, jobject thiz, jlong pserial, jstring hostname, jint port, jint timeout) {
	serial *s = (serial *) (intptr_t) pserial;
	const char *host = hostname != NULL ? (*env)->GetStringUTFChars (env, hostname, NULL) : NULL;
	int connected = vf_link_open (&s->link, host != NULL ? host : "", port, timeout);
	if (host != NULL) {
		(*env)->ReleaseStringUTFChars (env, hostname, host);
	}
	vf_call (&s->link, env, s->didConnect, (jboolean) connected);
}

JNIEXPORT jboolean JNICALL Java_com_bravatix_vflibrary_serial_VFSerial_connected (JNIEnv *env, jobject thiz, jlong pserial) {
	return vf_link_connected ((vf_link *) (intptr_t) pserial);
}

JNIEXPORT void JNICALL Java_com_bravatix_vflibrary_serial_VFSerial_close (JNIEnv *env, jobject thiz, jlong pserial) {
	serial *s = (serial *) (intptr_t) pserial;
	if (vf_link_close (&s->link)) {
		dropped (&s->link, env);
	}
}

JNIEXPORT jboolean JNICALL Java_com_bravatix_vflibrary_serial_VFSerial_send (JNIEnv *env, jobject thiz, jlong pserial, jbyteArray bytes) {
	serial *s = (serial *) (intptr_t) pserial;
	jsize size = (*env)->GetArrayLength (env, bytes);
	jbyte *data = (*env)->GetByteArrayElements (env, bytes, NULL);
	int sent = data != NULL && vf_link_send (&s->link, (const uint8_t *) data, size) >= 0;
	if (data != NULL) {
		(*env)->ReleaseByteArrayElements (env, bytes, data, JNI_ABORT);
	}
	if (sent) {
		vf_call (&s->link, env, s->didSend, bytes);
	}
	return sent;
}
