/* Stand-in for the vendor's native driver core, shared by libpcsc and libtactivo_driver: the JNI
 * side (JNI_OnLoad keeps the VM, the LibUSB class and its member ids), CCID framing and the log. */
#include "usb.h"

#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

static JavaVM *vm;
static jclass libusb;
static jmethodID m_search, m_bulk, m_control, m_release, m_serial, m_log;
static jfieldID f_count, f_interface, f_ep_in, f_ep_out, f_level, f_msg;

#define LOG_CAPACITY 256
#define LOG_MSG_LEN 256
static struct { long long time; int line; int level; char msg[LOG_MSG_LEN]; } entries[LOG_CAPACITY];
static int log_first, log_count;
static pthread_mutex_t log_lock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT jint JNI_OnLoad(JavaVM *jvm, void *reserved) {
    JNIEnv *env;
    vm = jvm;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        return JNI_ERR;
    }
    jclass cls = (*env)->FindClass(env, "com/brametro/pcsc/LibUSB");
    jclass results = (*env)->FindClass(env, "com/brametro/pcsc/LibUSB$SearchResults");
    jclass entry = (*env)->FindClass(env, "com/brametro/pcsc/LibUSB$LogEntry");
    if (cls == NULL || results == NULL || entry == NULL) {
        (*env)->ExceptionDescribe(env);
        return JNI_ERR;
    }
    libusb = (*env)->NewGlobalRef(env, cls);
    m_search = (*env)->GetStaticMethodID(env, cls, "search", "(SS)Lcom/brametro/pcsc/LibUSB$SearchResults;");
    m_bulk = (*env)->GetStaticMethodID(env, cls, "bulkTransfer", "(B[BI)I");
    m_control = (*env)->GetStaticMethodID(env, cls, "controlTransfer", "(IIII[BI)I");
    m_release = (*env)->GetStaticMethodID(env, cls, "releaseInterface", "(I)I");
    m_serial = (*env)->GetStaticMethodID(env, cls, "getSerialNumber", "()Ljava/lang/String;");
    m_log = (*env)->GetStaticMethodID(env, cls, "getLogEntry", "()Lcom/brametro/pcsc/LibUSB$LogEntry;");
    f_count = (*env)->GetFieldID(env, results, "DeviceCount", "I");
    f_interface = (*env)->GetFieldID(env, results, "InterfaceNr", "B");
    f_ep_in = (*env)->GetFieldID(env, results, "EpIn", "B");
    f_ep_out = (*env)->GetFieldID(env, results, "EpOut", "B");
    f_level = (*env)->GetFieldID(env, entry, "Level", "I");
    f_msg = (*env)->GetFieldID(env, entry, "Msg", "Ljava/lang/String;");
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        return JNI_ERR;
    }
    return JNI_VERSION_1_6;
}

/* The calling thread's JNIEnv: the drivers are called on the API's worker thread, a Java thread. */
static JNIEnv *jni(void) {
    JNIEnv *env = NULL;
    if (vm == NULL || (*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        return NULL;
    }
    return env;
}

/* Moves LibUSB's log entries into this library's log; clears a pending Java exception (0 if there was one). */
static int after_call(JNIEnv *env) {
    int ok = 1;
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        LOG(LOG_ERROR, "Exception in LibUSB");
        ok = 0;
    }
    jobject entry;
    while ((entry = (*env)->CallStaticObjectMethod(env, libusb, m_log)) != NULL) {
        jstring msg = (*env)->GetObjectField(env, entry, f_msg);
        const char *text = msg ? (*env)->GetStringUTFChars(env, msg, NULL) : NULL;
        log_add(0, (*env)->GetIntField(env, entry, f_level), "LibUSB: %s", text ? text : "");
        if (text) {
            (*env)->ReleaseStringUTFChars(env, msg, text);
        }
        (*env)->DeleteLocalRef(env, entry);
    }
    return ok;
}

int usb_search(usb_dev *dev, short vid, short pid) {
    JNIEnv *env = jni();
    if (env == NULL) {
        LOG(LOG_ERROR, "No Java environment");
        return -1;
    }
    dev->open = 0;
    jobject results = (*env)->CallStaticObjectMethod(env, libusb, m_search, (jshort) vid, (jshort) pid);
    if (!after_call(env) || results == NULL) {
        LOG(LOG_ERROR, "Reader search failed");
        return -1;
    }
    int count = (*env)->GetIntField(env, results, f_count);
    if (count == 1) {
        dev->interface_nr = (*env)->GetByteField(env, results, f_interface);
        dev->ep_in = (*env)->GetByteField(env, results, f_ep_in);
        dev->ep_out = (*env)->GetByteField(env, results, f_ep_out);
        dev->open = 1;
        LOG(LOG_INFO, "Reader %04hX:%04hX opened", vid, pid);
    }
    return count;
}

int usb_close(usb_dev *dev) {
    JNIEnv *env = jni();
    if (env == NULL || !dev->open) {
        return 0;
    }
    int ret = (*env)->CallStaticIntMethod(env, libusb, m_release, (jint) dev->interface_nr);
    after_call(env);
    dev->open = 0;
    LOG(LOG_INFO, "Reader closed");
    return ret == 0;
}

int usb_serial(usb_dev *dev, char *buf, int *len) {
    JNIEnv *env = jni();
    if (env == NULL || !dev->open) {
        return 0;
    }
    jstring serial = (*env)->CallStaticObjectMethod(env, libusb, m_serial);
    if (!after_call(env) || serial == NULL) {
        return 0;
    }
    const char *text = (*env)->GetStringUTFChars(env, serial, NULL);
    snprintf(buf, *len, "%s", text);
    *len = (int) strlen(text);
    (*env)->ReleaseStringUTFChars(env, serial, text);
    return 1;
}

static int usb_bulk(JNIEnv *env, signed char endpoint, unsigned char *buf, int len, int in) {
    jbyteArray data = (*env)->NewByteArray(env, len);
    if (!in) {
        (*env)->SetByteArrayRegion(env, data, 0, len, (jbyte *) buf);
    }
    int count = (*env)->CallStaticIntMethod(env, libusb, m_bulk, (jbyte) endpoint, data, (jint) 5000);
    if (!after_call(env)) {
        count = -1;
    }
    if (in && count > 0) {
        (*env)->GetByteArrayRegion(env, data, 0, count, (jbyte *) buf);
    }
    (*env)->DeleteLocalRef(env, data);
    return count;
}

int usb_ccid_descriptor(usb_dev *dev, unsigned char *desc) {
    JNIEnv *env = jni();
    if (env == NULL || !dev->open) {
        return 0;
    }
    jbyteArray data = (*env)->NewByteArray(env, 512);
    /* GET_DESCRIPTOR of the configuration, device to host */
    int count = (*env)->CallStaticIntMethod(env, libusb, m_control, 0x80, 0x06, 0x0200, 0, data, 5000);
    int found = 0;
    if (after_call(env) && count > 0) {
        unsigned char config[512];
        (*env)->GetByteArrayRegion(env, data, 0, count, (jbyte *) config);
        for (int i = 0; i + 1 < count && config[i] > 0; i += config[i]) {
            if (config[i + 1] == 0x21 && config[i] == 54 && i + 54 <= count) {
                memcpy(desc, config + i, 54);
                found = 1;
                break;
            }
        }
    }
    (*env)->DeleteLocalRef(env, data);
    if (!found) {
        LOG(LOG_ERROR, "No CCID class descriptor");
    }
    return found;
}

int ccid_data_length(const unsigned char *reply) {
    return reply[1] | reply[2] << 8 | reply[3] << 16 | reply[4] << 24;
}

int ccid_exchange(usb_dev *dev, unsigned char type, const unsigned char *data, int len, unsigned char *reply, int max) {
    JNIEnv *env = jni();
    if (env == NULL || !dev->open) {
        LOG(LOG_ERROR, "Reader not open");
        return -1;
    }
    unsigned char *msg = calloc(1, CCID_HEADER + len);
    unsigned char seq = dev->seq++;
    msg[0] = type;
    msg[1] = len;
    msg[2] = len >> 8;
    msg[3] = len >> 16;
    msg[4] = len >> 24;
    msg[6] = seq;
    if (len > 0) {
        memcpy(msg + CCID_HEADER, data, len);
    }
    int sent = usb_bulk(env, dev->ep_out, msg, CCID_HEADER + len, 0);
    free(msg);
    if (sent != CCID_HEADER + len) {
        LOG(LOG_ERROR, "Could not send CCID message %02X", type);
        return -1;
    }
    unsigned char expected = (type == 0x62 || type == 0x6F) ? 0x80 : (type == 0x6B) ? 0x83 : 0x81;
    int count = usb_bulk(env, dev->ep_in, reply, max, 1);
    if (count < CCID_HEADER || reply[0] != expected || reply[6] != seq) {
        LOG(LOG_ERROR, "Unexpected answer to CCID message %02X", type);
        return -1;
    }
    LOG(LOG_DEBUG, "CCID %02X: answer %02X, status %02X, error %02X", type, reply[0], reply[7], reply[8]);
    return count;
}

void log_add(int line, int level, const char *fmt, ...) {
    pthread_mutex_lock(&log_lock);
    if (log_count == LOG_CAPACITY) {
        log_first = (log_first + 1) % LOG_CAPACITY;
        log_count--;
    }
    int i = (log_first + log_count++) % LOG_CAPACITY;
    entries[i].time = (long long) time(NULL);
    entries[i].line = line;
    entries[i].level = level;
    va_list args;
    va_start(args, fmt);
    vsnprintf(entries[i].msg, LOG_MSG_LEN, fmt, args);
    va_end(args);
    pthread_mutex_unlock(&log_lock);
}

int log_take(long long *time, int *line, int *level, char *buf, int len) {
    pthread_mutex_lock(&log_lock);
    int found = log_count > 0;
    if (found) {
        if (time) {
            *time = entries[log_first].time;
        }
        if (line) {
            *line = entries[log_first].line;
        }
        *level = entries[log_first].level;
        snprintf(buf, len, "%s", entries[log_first].msg);
        log_first = (log_first + 1) % LOG_CAPACITY;
        log_count--;
    }
    pthread_mutex_unlock(&log_lock);
    return found;
}
