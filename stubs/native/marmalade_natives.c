/*
 * Stand-in for the extensions' native side: the Marmalade C++ half of the game, which is not part
 * of this project. Each native method that the Java side declares reports its call as one
 * LoaderAPI.trace line: the class and method, then every argument field with its value.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

typedef struct {
    char text[4096];
    size_t length;
} Line;

static void append(Line *line, const char *format, ...) {
    va_list args;
    va_start(args, format);
    if (line->length < sizeof(line->text)) {
        int n = vsnprintf(line->text + line->length, sizeof(line->text) - line->length, format, args);
        line->length += n > 0 ? (size_t) n : 0;
    }
    va_end(args);
}

static void appendString(JNIEnv *env, Line *line, const char *name, jstring value) {
    if (value == NULL) {
        append(line, " %s=null", name);
    } else {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        append(line, " %s=%s", name, chars);
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
}

static void appendStringField(JNIEnv *env, Line *line, jobject object, const char *name) {
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, object), name, "Ljava/lang/String;");
    appendString(env, line, name, (jstring) (*env)->GetObjectField(env, object, field));
}

static void appendIntField(JNIEnv *env, Line *line, jobject object, const char *name) {
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, object), name, "I");
    append(line, " %s=%d", name, (*env)->GetIntField(env, object, field));
}

static void trace(JNIEnv *env, Line *line) {
    jclass api = (*env)->FindClass(env, "com/ideaworks3d/marmalade/LoaderAPI");
    jmethodID method = (*env)->GetStaticMethodID(env, api, "trace", "(Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, api, method, (*env)->NewStringUTF(env, line->text));
}

static void traceString(JNIEnv *env, const char *call, const char *name, jstring value) {
    Line line = { "", 0 };
    append(&line, "%s", call);
    appendString(env, &line, name, value);
    trace(env, &line);
}

/* com.norrelin.taxcamera.CameraActivity */

JNIEXPORT void JNICALL Java_com_norrelin_taxcamera_CameraActivity_captureCallback(JNIEnv *env, jclass cls, jobject capture) {
    Line line = { "", 0 };
    append(&line, "CameraActivity.captureCallback");
    appendIntField(env, &line, capture, "m_Status");
    appendStringField(env, &line, capture, "m_filePath");
    trace(env, &line);
}

/* com.NorreLin.KindleInAppPurchasing.KindlePurchasingObserver */

JNIEXPORT void JNICALL Java_com_NorreLin_KindleInAppPurchasing_KindlePurchasingObserver_userIdCallback(JNIEnv *env, jclass cls, jobject user) {
    Line line = { "", 0 };
    append(&line, "KindlePurchasingObserver.userIdCallback");
    appendIntField(env, &line, user, "m_Status");
    appendStringField(env, &line, user, "m_RequestId");
    appendStringField(env, &line, user, "m_UserId");
    trace(env, &line);
}

JNIEXPORT void JNICALL Java_com_NorreLin_KindleInAppPurchasing_KindlePurchasingObserver_productInformationCallback(JNIEnv *env, jclass cls, jobject info) {
    Line line = { "", 0 };
    append(&line, "KindlePurchasingObserver.productInformationCallback");
    appendIntField(env, &line, info, "m_Status");
    appendStringField(env, &line, info, "m_RequestId");
    appendStringField(env, &line, info, "m_UnavailableSkus");
    jfieldID itemField = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, info), "m_Item",
            "Lcom/NorreLin/KindleInAppPurchasing/KindlePurchasingObserver$ItemStruct;");
    jobject item = (*env)->GetObjectField(env, info, itemField);
    if (item == NULL) {
        append(&line, " m_Item=null");
    } else {
        appendStringField(env, &line, item, "m_Description");
        appendStringField(env, &line, item, "m_Price");
        appendStringField(env, &line, item, "m_Sku");
        appendStringField(env, &line, item, "m_Title");
    }
    trace(env, &line);
}

JNIEXPORT void JNICALL Java_com_NorreLin_KindleInAppPurchasing_KindlePurchasingObserver_orderUpdateCallback(JNIEnv *env, jclass cls, jobject order) {
    Line line = { "", 0 };
    append(&line, "KindlePurchasingObserver.orderUpdateCallback");
    appendIntField(env, &line, order, "m_Status");
    appendStringField(env, &line, order, "m_RequestId");
    appendStringField(env, &line, order, "m_UserId");
    appendStringField(env, &line, order, "m_Receipt");
    trace(env, &line);
}

/* com.NorreLin.AndroidPushNotification.MyIntentService */

JNIEXPORT void JNICALL Java_com_NorreLin_AndroidPushNotification_MyIntentService_registerDevice(JNIEnv *env, jclass cls, jstring regId) {
    traceString(env, "MyIntentService.registerDevice", "regId", regId);
}

JNIEXPORT void JNICALL Java_com_NorreLin_AndroidPushNotification_MyIntentService_unRegisterDevice(JNIEnv *env, jclass cls, jstring regId) {
    traceString(env, "MyIntentService.unRegisterDevice", "regId", regId);
}

JNIEXPORT void JNICALL Java_com_NorreLin_AndroidPushNotification_MyIntentService_receivedMessage(JNIEnv *env, jclass cls, jstring message) {
    traceString(env, "MyIntentService.receivedMessage", "message", message);
}

/* com.NorreLin.KindlePushNotification.MyADMMessageHandler */

JNIEXPORT void JNICALL Java_com_NorreLin_KindlePushNotification_MyADMMessageHandler_registerDevice(JNIEnv *env, jclass cls, jint length, jobject buffer) {
    Line line = { "", 0 };
    const char *bytes = (const char *) (*env)->GetDirectBufferAddress(env, buffer);
    append(&line, "MyADMMessageHandler.registerDevice length=%d buffer=%.*s", (int) length, (int) length, bytes);
    trace(env, &line);
}

JNIEXPORT void JNICALL Java_com_NorreLin_KindlePushNotification_MyADMMessageHandler_unRegisterDevice(JNIEnv *env, jclass cls, jstring message) {
    traceString(env, "MyADMMessageHandler.unRegisterDevice", "message", message);
}

JNIEXPORT void JNICALL Java_com_NorreLin_KindlePushNotification_MyADMMessageHandler_receivedMessage(JNIEnv *env, jclass cls, jstring message) {
    traceString(env, "MyADMMessageHandler.receivedMessage", "message", message);
}
