/*
 * Stand-in for the native engine libGe (com.renrevex.ge.Ge's native methods). It is not the
 * engine: it renders nothing. Each call is handed back to the Java side as an Event named after
 * the call, with the call's arguments as attributes, through Ge.receiveEventFromApplication.
 * sendEventToApplication hands the same event back.
 */
#include <jni.h>
#include <stdio.h>

static void handBack (JNIEnv *env, jclass ge, jobject event)
{
    jmethodID receive = (*env)->GetStaticMethodID (env, ge, "receiveEventFromApplication",
        "(Lcom/renrevex/ge/system/Event;)V");
    (*env)->CallStaticVoidMethod (env, ge, receive, event);
}

/* Builds an Event named name with up to three attributes (NULL names end the list). */
static void sendEvent (JNIEnv *env, jclass ge, const char *name, const char *k1, const char *v1,
    const char *k2, const char *v2, const char *k3, const char *v3)
{
    const char *keys[] = { k1, k2, k3 };
    const char *values[] = { v1, v2, v3 };
    jclass eventClass = (*env)->FindClass (env, "com/renrevex/ge/system/Event");
    jmethodID init = (*env)->GetMethodID (env, eventClass, "<init>", "(Ljava/lang/String;)V");
    jmethodID add = (*env)->GetMethodID (env, eventClass, "addAttribute",
        "(Ljava/lang/String;Ljava/lang/String;)V");
    jobject event = (*env)->NewObject (env, eventClass, init, (*env)->NewStringUTF (env, name));
    for (int i = 0; i < 3 && keys[i] != NULL; i++)
    {
        (*env)->CallVoidMethod (env, event, add, (*env)->NewStringUTF (env, keys[i]),
            (*env)->NewStringUTF (env, values[i]));
    }
    handBack (env, ge, event);
}

static void sendTouch (JNIEnv *env, jclass ge, const char *name, jfloat x, jfloat y, jint pointer)
{
    char xs[32], ys[32], ps[16];
    snprintf (xs, sizeof xs, "%g", x);
    snprintf (ys, sizeof ys, "%g", y);
    snprintf (ps, sizeof ps, "%d", pointer);
    sendEvent (env, ge, name, "x", xs, "y", ys, "pointer", ps);
}

static void sendInt (JNIEnv *env, jclass ge, const char *name, const char *key, jint value)
{
    char vs[16];
    snprintf (vs, sizeof vs, "%d", value);
    sendEvent (env, ge, name, key, vs, NULL, NULL, NULL, NULL);
}

JNIEXPORT void JNICALL Java_com_renrevex_ge_Ge_create (JNIEnv *env, jclass ge)
{
    sendEvent (env, ge, "create", NULL, NULL, NULL, NULL, NULL, NULL);
}

JNIEXPORT void JNICALL Java_com_renrevex_ge_Ge_dispose (JNIEnv *env, jclass ge)
{
    sendEvent (env, ge, "dispose", NULL, NULL, NULL, NULL, NULL, NULL);
}

JNIEXPORT void JNICALL Java_com_renrevex_ge_Ge_pause (JNIEnv *env, jclass ge)
{
    sendEvent (env, ge, "pause", NULL, NULL, NULL, NULL, NULL, NULL);
}

JNIEXPORT void JNICALL Java_com_renrevex_ge_Ge_resume (JNIEnv *env, jclass ge)
{
    sendEvent (env, ge, "resume", NULL, NULL, NULL, NULL, NULL, NULL);
}

JNIEXPORT void JNICALL Java_com_renrevex_ge_Ge_render (JNIEnv *env, jclass ge, jfloat deltaTime)
{
    char ds[32];
    snprintf (ds, sizeof ds, "%g", deltaTime);
    sendEvent (env, ge, "render", "deltaTime", ds, NULL, NULL, NULL, NULL);
}

JNIEXPORT void JNICALL Java_com_renrevex_ge_Ge_resize (JNIEnv *env, jclass ge, jint width, jint height)
{
    char ws[16], hs[16];
    snprintf (ws, sizeof ws, "%d", width);
    snprintf (hs, sizeof hs, "%d", height);
    sendEvent (env, ge, "resize", "width", ws, "height", hs, NULL, NULL);
}

JNIEXPORT void JNICALL Java_com_renrevex_ge_Ge_keyDown (JNIEnv *env, jclass ge, jint keyCode)
{
    sendInt (env, ge, "keyDown", "keyCode", keyCode);
}

JNIEXPORT void JNICALL Java_com_renrevex_ge_Ge_keyUp (JNIEnv *env, jclass ge, jint keyCode)
{
    sendInt (env, ge, "keyUp", "keyCode", keyCode);
}

JNIEXPORT void JNICALL Java_com_renrevex_ge_Ge_touchDown (JNIEnv *env, jclass ge, jfloat x, jfloat y, jint pointer)
{
    sendTouch (env, ge, "touchDown", x, y, pointer);
}

JNIEXPORT void JNICALL Java_com_renrevex_ge_Ge_touchDrag (JNIEnv *env, jclass ge, jfloat x, jfloat y, jint pointer)
{
    sendTouch (env, ge, "touchDrag", x, y, pointer);
}

JNIEXPORT void JNICALL Java_com_renrevex_ge_Ge_touchUp (JNIEnv *env, jclass ge, jfloat x, jfloat y, jint pointer)
{
    sendTouch (env, ge, "touchUp", x, y, pointer);
}

JNIEXPORT void JNICALL Java_com_renrevex_ge_Ge_textTyped (JNIEnv *env, jclass ge, jstring text)
{
    const char *chars = (*env)->GetStringUTFChars (env, text, NULL);
    sendEvent (env, ge, "textTyped", "text", chars, NULL, NULL, NULL, NULL);
    (*env)->ReleaseStringUTFChars (env, text, chars);
}

JNIEXPORT void JNICALL Java_com_renrevex_ge_Ge_sendEventToApplication (JNIEnv *env, jclass ge, jobject event)
{
    handBack (env, ge, event);
}
