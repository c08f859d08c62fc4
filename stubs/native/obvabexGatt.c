/*
 * Stand-in for the maker's native library obvabexGatt, which can't be had: a small JNI
 * replacement built for this machine. It keeps no state; KwManager's init and exit have nothing
 * to do.
 *
 * Frames are 20 bytes, zero-padded:
 *  app -> remote: byte 0 = 0x5C, byte 1 = the event type (BaseObvabexData.TYPE_EVENT_*).
 *  remote -> app: byte 0 = 0x5D, byte 1 = the event type, then its payload:
 *   0x04 notify connect: byte 2 = 1 accepted, 0 refused
 *   0x02 battery: bytes 2..3 millivolts (little-endian), byte 4 percent
 *   0x01 version (bytes 4..19, read by ReadRunnable), 0x03 notify response, 0x20 activity: none
 * The fields of BaseObvabexData (data, type) and ReadObvabexData (msgInt, isNotifySuccess) are
 * private, so they are set here through JNI.
 */
#include <jni.h>

#define FRAME_LEN 20
#define HEAD_APP 0x5C
#define HEAD_REMOTE 0x5D

#define TYPE_GET_DEVICE_VERSION 0x01
#define TYPE_GET_DEVICE_BATTERY_INFO 0x02
#define TYPE_NOTIFY_RESPONSE 0x03
#define TYPE_NOTIFY_CONNECT 0x04
#define TYPE_SET_DEVICE_ACTIVITY 0x20

static jboolean set_int(JNIEnv *env, jobject obj, const char *name, jint value) {
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "I");
    if (id == NULL) {
        return JNI_FALSE;
    }
    (*env)->SetIntField(env, obj, id, value);
    return JNI_TRUE;
}

/* Fills a WriteObvabexData with the command frame of one event type. */
static jboolean fill_command(JNIEnv *env, jobject data, jint type) {
    if (data == NULL) {
        return JNI_FALSE;
    }
    jbyte frame[FRAME_LEN] = {0};
    frame[0] = (jbyte) HEAD_APP;
    frame[1] = (jbyte) type;
    jbyteArray bytes = (*env)->NewByteArray(env, FRAME_LEN);
    if (bytes == NULL) {
        return JNI_FALSE;
    }
    (*env)->SetByteArrayRegion(env, bytes, 0, FRAME_LEN, frame);
    jfieldID dataId = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, data), "data", "[B");
    if (dataId == NULL) {
        return JNI_FALSE;
    }
    (*env)->SetObjectField(env, data, dataId, bytes);
    return set_int(env, data, "type", type);
}

JNIEXPORT void JNICALL Java_com_obvabex_gattsdk_manager_KwManager_init(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL Java_com_obvabex_gattsdk_manager_KwManager_exit(JNIEnv *env, jobject self) {
}

JNIEXPORT jboolean JNICALL Java_com_obvabex_gattsdk_gatt_bean_BaseKwDevice_getBatteryInfo(
        JNIEnv *env, jclass cls, jobject data) {
    return fill_command(env, data, TYPE_GET_DEVICE_BATTERY_INFO);
}

JNIEXPORT jboolean JNICALL Java_com_obvabex_gattsdk_gatt_bean_BaseKwDevice_getDeviceVersion(
        JNIEnv *env, jclass cls, jobject data) {
    return fill_command(env, data, TYPE_GET_DEVICE_VERSION);
}

JNIEXPORT jboolean JNICALL Java_com_obvabex_gattsdk_gatt_bean_BaseKwDevice_notifyConnect(
        JNIEnv *env, jclass cls, jobject data) {
    return fill_command(env, data, TYPE_NOTIFY_CONNECT);
}

JNIEXPORT jboolean JNICALL Java_com_obvabex_gattsdk_gatt_bean_BaseKwDevice_notifyRsp(
        JNIEnv *env, jclass cls, jobject data) {
    return fill_command(env, data, TYPE_NOTIFY_RESPONSE);
}

JNIEXPORT jboolean JNICALL Java_com_obvabex_gattsdk_gatt_bean_BaseKwDevice_setDeviceActivity(
        JNIEnv *env, jclass cls, jobject data) {
    return fill_command(env, data, TYPE_SET_DEVICE_ACTIVITY);
}

/* Reads a frame from the remote into a ReadObvabexData; false drops the frame. */
JNIEXPORT jboolean JNICALL Java_com_obvabex_gattsdk_gatt_bean_BaseKwDevice_parseData(
        JNIEnv *env, jclass cls, jobject data, jbyteArray raw) {
    if (data == NULL || raw == NULL) {
        return JNI_FALSE;
    }
    jsize len = (*env)->GetArrayLength(env, raw);
    jbyte frame[FRAME_LEN] = {0};
    if (len < 2) {
        return JNI_FALSE;
    }
    (*env)->GetByteArrayRegion(env, raw, 0, len < FRAME_LEN ? len : FRAME_LEN, frame);
    if ((unsigned char) frame[0] != HEAD_REMOTE) {
        return JNI_FALSE;
    }
    jint type = (unsigned char) frame[1];
    jclass dataClass = (*env)->GetObjectClass(env, data);
    switch (type) {
    case TYPE_NOTIFY_CONNECT: {
        jfieldID id = (*env)->GetFieldID(env, dataClass, "isNotifySuccess", "Z");
        if (id == NULL) {
            return JNI_FALSE;
        }
        (*env)->SetBooleanField(env, data, id, frame[2] == 1 ? JNI_TRUE : JNI_FALSE);
        break;
    }
    case TYPE_GET_DEVICE_BATTERY_INFO: {
        jint values[2];
        values[0] = ((unsigned char) frame[2]) | (((unsigned char) frame[3]) << 8);
        values[1] = (unsigned char) frame[4];
        jintArray msgInt = (*env)->NewIntArray(env, 2);
        jfieldID id = (*env)->GetFieldID(env, dataClass, "msgInt", "[I");
        if (msgInt == NULL || id == NULL) {
            return JNI_FALSE;
        }
        (*env)->SetIntArrayRegion(env, msgInt, 0, 2, values);
        (*env)->SetObjectField(env, data, id, msgInt);
        break;
    }
    case TYPE_GET_DEVICE_VERSION:
    case TYPE_NOTIFY_RESPONSE:
    case TYPE_SET_DEVICE_ACTIVITY:
        break;
    default:
        return JNI_FALSE;
    }
    return set_int(env, data, "type", type);
}
