/* Stand-in for the vendor's native PC/SC driver libpcsc: a small CCID driver over the reader that it
 * reaches through com.brametro.pcsc.LibUSB; exports exactly the functions of PcscReader.NativeLibrary.
 * JNA passes and returns Java booleans as 32-bit ints. */
#include "usb.h"

#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define PROTOCOL_RAW (-1)
#define MAX_ATR 33
#define MAX_ANSWER (CCID_HEADER + 0x10002)

typedef struct {
    usb_dev dev;
    int use_enforced;
    int enforced;
    int retry;
    int powered;
    unsigned char atr[MAX_ATR];
    int atr_len;
    int protocol;
} pcsc;

JNIEXPORT void *PcscCreate(int useEnforcedProtocol, int enforcedProtocol, int powerOnCardRetry) {
    pcsc *p = calloc(1, sizeof(pcsc));
    p->use_enforced = useEnforcedProtocol;
    p->enforced = enforcedProtocol;
    p->retry = powerOnCardRetry;
    LOG(LOG_DEBUG, "Driver instance created");
    return p;
}

JNIEXPORT int PcscDestroy(pcsc *p) {
    if (p == NULL) {
        return 0;
    }
    usb_close(&p->dev);
    free(p);
    return 1;
}

JNIEXPORT int PcscSearchForReader(pcsc *p, short vid, short pid) {
    p->powered = 0;
    return usb_search(&p->dev, vid, pid);
}

JNIEXPORT int PcscCloseReader(pcsc *p) {
    p->powered = 0;
    return usb_close(&p->dev);
}

JNIEXPORT int PcscIsReaderOpen(pcsc *p) {
    return p->dev.open;
}

JNIEXPORT int PcscGetSerialNumber(pcsc *p, char *buffer, int *bufferLen) {
    return usb_serial(&p->dev, buffer, bufferLen);
}

/* dwFeatures of the CCID class descriptor: extended APDU, short APDU, TPDU, else character level. */
JNIEXPORT int PcscGetExchangeLevel(pcsc *p, int *level) {
    unsigned char desc[54];
    if (!usb_ccid_descriptor(&p->dev, desc)) {
        return 0;
    }
    unsigned int features = desc[40] | desc[41] << 8 | desc[42] << 16 | (unsigned) desc[43] << 24;
    *level = (features & 0x40000) ? 3 : (features & 0x20000) ? 2 : (features & 0x10000) ? 1 : 0;
    return 1;
}

/* bPINSupport of the CCID class descriptor: bit 0 verify, bit 1 modify. */
JNIEXPORT int PcscGetPinCaps(pcsc *p, int *flags) {
    unsigned char desc[54];
    if (!usb_ccid_descriptor(&p->dev, desc)) {
        return 0;
    }
    *flags = desc[52] & 0x03;
    return 1;
}

/* The slot's card state: 1 present, 0 absent, -1 on error. */
static int card_state(pcsc *p) {
    unsigned char reply[MAX_ANSWER];
    if (ccid_exchange(&p->dev, 0x65, NULL, 0, reply, sizeof(reply)) < 0 || CCID_FAILED(reply)) {
        return -1;
    }
    if (CCID_ICC_STATUS(reply) == 2) {
        p->powered = 0;
        return 0;
    }
    return 1;
}

JNIEXPORT int PcscCheckForCard(pcsc *p, int *cardState, int timeout) {
    int state = card_state(p);
    if (state < 0) {
        return 0;
    }
    *cardState = state;
    return 1;
}

/* Polls the slot until the card state is the one wanted: 1 reached, 0 timed out, -1 on error. */
JNIEXPORT int PcscWaitForCardChange(pcsc *p, int state, int timeout) {
    for (int waited = 0;; waited += 20) {
        int current = card_state(p);
        if (current < 0) {
            return -1;
        }
        if (current == (state != 0)) {
            return 1;
        }
        if (waited >= timeout) {
            return 0;
        }
        usleep(20 * 1000);
    }
}

/* The enforced protocol, else the one of the ATR's first TD, else T=0. */
static int atr_protocol(pcsc *p) {
    if (p->use_enforced && p->enforced != PROTOCOL_RAW) {
        return p->enforced;
    }
    int y = p->atr[1] >> 4;
    int i = 2 + ((y & 1) != 0) + ((y & 2) != 0) + ((y & 4) != 0);
    return ((y & 8) && i < p->atr_len) ? (p->atr[i] & 0x0F) : 0;
}

/* Powers the card on when first needed, trying again powerOnCardRetry times. */
static int power_on(pcsc *p) {
    if (p->powered) {
        return 1;
    }
    unsigned char reply[MAX_ANSWER];
    for (int attempt = 0; attempt <= p->retry; attempt++) {
        if (ccid_exchange(&p->dev, 0x62, NULL, 0, reply, sizeof(reply)) < 0) {
            return 0;
        }
        int len = ccid_data_length(reply);
        if (!CCID_FAILED(reply) && len >= 2 && len <= MAX_ATR) {
            memcpy(p->atr, reply + CCID_HEADER, len);
            p->atr_len = len;
            p->protocol = atr_protocol(p);
            p->powered = 1;
            LOG(LOG_INFO, "Card powered on, T=%d", p->protocol);
            return 1;
        }
        LOG(LOG_WARNING, "Power on failed, error %02X", reply[8]);
    }
    return 0;
}

JNIEXPORT int PcscGetAtr(pcsc *p, unsigned char *buffer, int *length) {
    if (!power_on(p) || p->atr_len > *length) {
        return 0;
    }
    memcpy(buffer, p->atr, p->atr_len);
    *length = p->atr_len;
    return 1;
}

JNIEXPORT int PcscGetProtocol(pcsc *p, int *protocol) {
    if (!power_on(p)) {
        return 0;
    }
    *protocol = p->protocol;
    return 1;
}

JNIEXPORT int PcscTransmit(pcsc *p, const unsigned char *sendBuf, int sendLen, unsigned char *recvBuf, int *recvLen) {
    if (!power_on(p)) {
        return 0;
    }
    unsigned char *reply = malloc(MAX_ANSWER);
    int ok = ccid_exchange(&p->dev, 0x6F, sendBuf, sendLen, reply, MAX_ANSWER) >= 0;
    if (ok && CCID_FAILED(reply)) {
        LOG(LOG_ERROR, "Transmit failed, error %02X", reply[8]);
        p->powered = 0;
        ok = 0;
    }
    int len = ok ? ccid_data_length(reply) : 0;
    if (ok && len > *recvLen) {
        LOG(LOG_ERROR, "Answer of %d bytes does not fit", len);
        ok = 0;
    }
    if (ok) {
        memcpy(recvBuf, reply + CCID_HEADER, len);
        *recvLen = len;
    }
    free(reply);
    return ok;
}

JNIEXPORT int PcscGetLogEntry(long long *time, int *line, int *level, char *buffer, int bufferLen) {
    return log_take(time, line, level, buffer, bufferLen);
}
