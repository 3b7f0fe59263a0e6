/*
 * libvfconfig: the natives of VFConfig. Commands go to the ground unit as config payloads (1 byte
 * isGround, 1 byte cmd, 4 bytes big-endian param, data), air commands through it; each answer
 * goes to VFConfig.didExecute.
 */
#include "vflink.h"

#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/* The ground unit's address on its Wi-Fi; the system properties vfconfig.host and vfconfig.port
 * override it. */
#define DEFAULT_HOST "192.168.1.1"
#define DEFAULT_PORT "8000"

#define PAYLOAD_HEADER 6
#define SCAN_WAIT_MS 5000

#define CMD_ScanDlChannels 36
#define CMD_UpdateFirmware 37
#define CMD_UpdateDlFirmware 38
#define CMD_Connect 81
#define CMD_Connected 82
#define CMD_Close 83

typedef struct config {
	vf_link link;
	jmethodID didExecute;
	int ground, air, scanning, scan_channel;	/* under link.lock */
	pthread_cond_t scanned;
} config;

static void report (config *c, JNIEnv *env, int isGround, int cmd, int param, const uint8_t *data, uint32_t size) {
	char *text = malloc (size + 1);
	if (text == NULL) {
		return;
	}
	memcpy (text, data, size);
	text[size] = 0;
	jstring string = (*env)->NewStringUTF (env, text);
	free (text);
	vf_call (&c->link, env, c->didExecute, (jboolean) isGround, (jint) cmd, (jint) param, string);
	(*env)->DeleteLocalRef (env, string);
}

/* The ground link is gone: both sides are cleared and a ground close is reported. */
static void dropped (vf_link *link, JNIEnv *env) {
	config *c = (config *) link;
	pthread_mutex_lock (&link->lock);
	c->ground = c->air = 0;
	pthread_mutex_unlock (&link->lock);
	report (c, env, 1, CMD_Close, 1, NULL, 0);
}

static void answer (vf_link *link, JNIEnv *env, const uint8_t *data, uint32_t size) {
	config *c = (config *) link;
	if (size < PAYLOAD_HEADER) {
		return;
	}
	int isGround = data[0] != 0, cmd = data[1], param = (int32_t) vf_get32 (data + 2);
	pthread_mutex_lock (&link->lock);
	if (cmd == CMD_Connect) {
		*(isGround ? &c->ground : &c->air) = param == 1;
	} else if (cmd == CMD_Close && !isGround) {
		c->air = 0;
	} else if (cmd == CMD_ScanDlChannels && isGround && c->scanning) {
		c->scanning = 0;
		c->scan_channel = param;
		pthread_cond_broadcast (&c->scanned);
	}
	pthread_mutex_unlock (&link->lock);
	report (c, env, isGround, cmd, param, data + PAYLOAD_HEADER, size - PAYLOAD_HEADER);
}

static int send_command (config *c, int isGround, int cmd, int param, const void *data, uint32_t size) {
	uint8_t *payload = malloc (PAYLOAD_HEADER + size);
	int ret;
	if (payload == NULL) {
		return -1;
	}
	payload[0] = isGround != 0;
	payload[1] = cmd;
	vf_put32 (payload + 2, param);
	if (size > 0) {
		memcpy (payload + PAYLOAD_HEADER, data, size);
	}
	ret = vf_link_send (&c->link, payload, PAYLOAD_HEADER + size);
	free (payload);
	return ret;
}

static char *property (JNIEnv *env, const char *name, const char *fallback) {
	jclass system = (*env)->FindClass (env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID (env, system, "getProperty", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
	jstring value = (*env)->CallStaticObjectMethod (env, system, get, (*env)->NewStringUTF (env, name), (*env)->NewStringUTF (env, fallback));
	const char *chars = (*env)->GetStringUTFChars (env, value, NULL);
	char *copy = strdup (chars);
	(*env)->ReleaseStringUTFChars (env, value, chars);
	return copy;
}

static int open_link (config *c, JNIEnv *env, int timeout_ms) {
	char *host = property (env, "vfconfig.host", DEFAULT_HOST);
	char *port = property (env, "vfconfig.port", DEFAULT_PORT);
	int ret = vf_link_open (&c->link, host, atoi (port), timeout_ms);
	free (host);
	free (port);
	return ret;
}

static uint8_t *read_file (const char *path, uint32_t *size) {
	FILE *file = fopen (path, "rb");
	uint8_t *data = NULL;
	long length = 0;
	if (file == NULL) {
		return NULL;
	}
	if (fseek (file, 0, SEEK_END) == 0 && (length = ftell (file)) >= 0 && fseek (file, 0, SEEK_SET) == 0
			&& (data = malloc (length + 1)) != NULL && fread (data, 1, length, file) != (size_t) length) {
		free (data);
		data = NULL;
	}
	*size = length;
	fclose (file);
	return data;
}

JNIEXPORT jlong JNICALL Java_com_bravatix_vflibrary_config_VFConfig_init (JNIEnv *env, jobject thiz, jboolean usesUSB) {
	config *c = calloc (1, sizeof *c);
	if (c == NULL) {
		return 0;
	}
	c->didExecute = (*env)->GetMethodID (env, (*env)->GetObjectClass (env, thiz), "didExecute", "(ZIILjava/lang/String;)V");
	c->link.frame = answer;
	c->link.dropped = dropped;
	pthread_cond_init (&c->scanned, NULL);
	vf_link_init (&c->link, env, thiz, VF_CH_CONFIG, usesUSB);
	return (jlong) (intptr_t) c;
}

JNIEXPORT void JNICALL Java_com_bravatix_vflibrary_config_VFConfig_dealloc (JNIEnv *env, jobject thiz, jlong pconfig) {
	if (pconfig != 0) {
		vf_link_free ((vf_link *) (intptr_t) pconfig, env);
	}
}

JNIEXPORT jint JNICALL Java_com_bravatix_vflibrary_config_VFConfig_execute (JNIEnv *env, jobject thiz, jlong pconfig, jboolean isGround, jint cmd, jint param, jstring data) {
	config *c = (config *) (intptr_t) pconfig;
	const char *chars = NULL;
	uint8_t *file = NULL;
	uint32_t size = 0;
	int ret;
	if (cmd == CMD_Connected) {
		pthread_mutex_lock (&c->link.lock);
		ret = isGround ? c->ground : c->air;
		pthread_mutex_unlock (&c->link.lock);
		return ret;
	}
	if (isGround && cmd == CMD_Close) {
		vf_link_close (&c->link);
		dropped (&c->link, env);
		return 1;
	}
	if (isGround && cmd == CMD_Connect && !open_link (c, env, param)) {
		report (c, env, 1, CMD_Connect, 0, NULL, 0);
		return 0;
	}
	if (data != NULL) {
		chars = (*env)->GetStringUTFChars (env, data, NULL);
		size = strlen (chars);
	}
	if (cmd == CMD_UpdateFirmware || cmd == CMD_UpdateDlFirmware) {
		file = chars != NULL ? read_file (chars, &size) : NULL;
		ret = file != NULL ? send_command (c, isGround, cmd, param, file, size) : 0;
		free (file);
	} else {
		ret = send_command (c, isGround, cmd, param, chars, size);
	}
	if (chars != NULL) {
		(*env)->ReleaseStringUTFChars (env, data, chars);
	}
	return ret;
}

/* Asks the ground unit to scan and waits, bounded, for the channel it answers; -1 without. */
JNIEXPORT jint JNICALL Java_com_bravatix_vflibrary_config_VFConfig_scanChannels (JNIEnv *env, jobject thiz) {
	jfieldID field = (*env)->GetFieldID (env, (*env)->GetObjectClass (env, thiz), "_pconfig", "J");
	config *c = (config *) (intptr_t) (*env)->GetLongField (env, thiz, field);
	struct timespec deadline;
	int channel = -1;
	pthread_mutex_lock (&c->link.lock);
	c->scanning = 1;
	pthread_mutex_unlock (&c->link.lock);
	clock_gettime (CLOCK_REALTIME, &deadline);
	deadline.tv_sec += SCAN_WAIT_MS / 1000;
	int sent = send_command (c, 1, CMD_ScanDlChannels, 0, NULL, 0) > 0;
	pthread_mutex_lock (&c->link.lock);
	while (sent && c->scanning && pthread_cond_timedwait (&c->scanned, &c->link.lock, &deadline) != ETIMEDOUT) {
	}
	if (sent && !c->scanning) {
		channel = c->scan_channel;
	}
	c->scanning = 0;
	pthread_mutex_unlock (&c->link.lock);
	return channel;
}
