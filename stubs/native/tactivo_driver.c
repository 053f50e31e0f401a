/* Stand-in for the vendor's native device driver libtactivo_driver: reaches the reader through
 * com.brametro.pcsc.LibUSB (usb.c) and asks for its identity, sensor and firmware with CCID Escape
 * messages (abData[0]: 01 identity, 02 sensor on, 03 sensor off, 04 image, 05 write firmware).
 * Exports what TactivoDriver binds; JNA passes and returns Java booleans as 32-bit ints. */
#include "usb.h"

#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define MAX_ANSWER (CCID_HEADER + 5 + 0x40000)

typedef struct {
    usb_dev dev;
} tactivo;

/* Sends an Escape command with its data; the length of the answer's data (at reply + CCID_HEADER), -1 on failure. */
static int escape(tactivo *t, unsigned char command, const unsigned char *data, int len, unsigned char *reply) {
    unsigned char *msg = malloc(1 + len);
    msg[0] = command;
    if (len > 0) {
        memcpy(msg + 1, data, len);
    }
    int count = ccid_exchange(&t->dev, 0x6B, msg, 1 + len, reply, MAX_ANSWER);
    free(msg);
    if (count < 0 || CCID_FAILED(reply)) {
        LOG(LOG_ERROR, "Escape command %02X failed", command);
        return -1;
    }
    return ccid_data_length(reply);
}

static int command(tactivo *t, unsigned char cmd, const unsigned char *data, int len) {
    unsigned char *reply = malloc(MAX_ANSWER);
    int ok = escape(t, cmd, data, len, reply) >= 0;
    free(reply);
    return ok;
}

JNIEXPORT void *TactivoCreate(void) {
    LOG(LOG_DEBUG, "Driver instance created");
    return calloc(1, sizeof(tactivo));
}

JNIEXPORT int TactivoDestroy(tactivo *t) {
    if (t == NULL) {
        return 0;
    }
    usb_close(&t->dev);
    free(t);
    return 1;
}

JNIEXPORT int TactivoSearchForDevice(tactivo *t, short vid, short pid) {
    return usb_search(&t->dev, vid, pid);
}

JNIEXPORT int TactivoCloseDevice(tactivo *t) {
    return usb_close(&t->dev);
}

JNIEXPORT int TactivoIsDeviceOpen(tactivo *t) {
    return t->dev.open;
}

/* The identity strings joined by line breaks. */
JNIEXPORT int TactivoGetIdentity(tactivo *t, unsigned char *buffer, int *bufferLen) {
    unsigned char *reply = malloc(MAX_ANSWER);
    int len = escape(t, 0x01, NULL, 0, reply);
    int ok = len >= 0 && len <= *bufferLen;
    if (ok) {
        memcpy(buffer, reply + CCID_HEADER, len);
        *bufferLen = len;
    }
    free(reply);
    return ok;
}

JNIEXPORT int TactivoGetSerialNumber(tactivo *t, char *buffer, int *bufferLen) {
    return usb_serial(&t->dev, buffer, bufferLen);
}

JNIEXPORT int TactivoStartSensor(tactivo *t) {
    return command(t, 0x02, NULL, 0);
}

JNIEXPORT int TactivoStopSensor(tactivo *t) {
    return command(t, 0x03, NULL, 0);
}

/* *finger tells whether a finger lies on the sensor; only then are the pixels and their size given. */
JNIEXPORT int TactivoCheckForImage(tactivo *t, unsigned char *pixels, int *length, int *width, int *height, int *finger) {
    unsigned char *reply = malloc(MAX_ANSWER);
    int len = escape(t, 0x04, NULL, 0, reply);
    int ok = len >= 5;
    if (ok) {
        const unsigned char *data = reply + CCID_HEADER;
        *finger = data[0];
        *width = data[1] | data[2] << 8;
        *height = data[3] | data[4] << 8;
        if (*finger) {
            int count = *width * *height;
            ok = count == len - 5 && count <= *length;
            if (ok) {
                memcpy(pixels, data + 5, count);
                *length = count;
            } else {
                LOG(LOG_ERROR, "Image of %dx%d does not fit", *width, *height);
            }
        }
    }
    free(reply);
    return ok;
}

JNIEXPORT int TactivoWriteFirmware(tactivo *t, const unsigned char *data, int length) {
    int ok = command(t, 0x05, data, length);
    LOG(ok ? LOG_INFO : LOG_ERROR, ok ? "Firmware written" : "Firmware refused");
    return ok;
}

JNIEXPORT int TactivoGetLogEntry(int *level, char *buffer, int bufferLen) {
    return log_take(NULL, NULL, level, buffer, bufferLen);
}
