/* Stand-in for the vendor's native driver core, shared by the driver stand-ins libpcsc and
 * libtactivo_driver: reaches the reader only through com.brametro.pcsc.LibUSB by JNI, speaks CCID
 * to it and keeps the library's own log. */
#ifndef USB_H
#define USB_H

#define LOG_ERROR 0
#define LOG_WARNING 1
#define LOG_INFO 2
#define LOG_DEBUG 3

#define CCID_HEADER 10
#define CCID_ICC_STATUS(reply) ((reply)[7] & 0x03)
#define CCID_FAILED(reply) (((reply)[7] & 0xC0) == 0x40)

typedef struct {
    int open;
    signed char interface_nr;
    signed char ep_in;
    signed char ep_out;
    unsigned char seq;
} usb_dev;

/* Searches the reader: number of matching devices, -1 on error; opens it when there is exactly one. */
int usb_search(usb_dev *dev, short vid, short pid);
/* Releases the claimed interface; 1 on success. */
int usb_close(usb_dev *dev);
/* The device's serial number as text, NUL-terminated; 1 on success, *len its length. */
int usb_serial(usb_dev *dev, char *buf, int *len);
/* The CCID class descriptor (54 bytes) from the configuration descriptor; 1 on success. */
int usb_ccid_descriptor(usb_dev *dev, unsigned char *desc);
/* Sends one CCID message to slot 0 and receives its answer, checked for type and sequence number;
 * the answer's length, -1 on error. */
int ccid_exchange(usb_dev *dev, unsigned char type, const unsigned char *data, int len, unsigned char *reply, int max);
/* The length of the data of a CCID answer. */
int ccid_data_length(const unsigned char *reply);

#define LOG(level, ...) log_add(__LINE__, level, __VA_ARGS__)
void log_add(int line, int level, const char *fmt, ...);
/* Takes the oldest entry of the log; 0 when it is empty. */
int log_take(long long *time, int *line, int *level, char *buf, int len);

#endif
