/*
 * Stand-in for the native game engine libWelletroApp.so, which is not part of this project.
 * It defines every native method that jp.co.welletro declares and only reports each call and
 * its arguments through android.util.Log under the tag "WelletroEngine". It runs no game logic.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

static void report(JNIEnv *env, const char *msg)
{
	jclass log = (*env)->FindClass(env, "android/util/Log");
	if (log == NULL) {
		(*env)->ExceptionClear(env);
		fprintf(stderr, "WelletroEngine: %s\n", msg);
		return;
	}
	jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, "WelletroEngine");
	jstring text = (*env)->NewStringUTF(env, msg);
	(*env)->CallStaticIntMethod(env, log, d, tag, text);
	(*env)->DeleteLocalRef(env, text);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, log);
}

#define B(v) ((v) ? "true" : "false")
#define REPORT(...) do { char m[512]; snprintf(m, sizeof m, __VA_ARGS__); report(env, m); } while (0)

/* ALGoogleActivity */
JNIEXPORT void JNICALL Java_jp_co_welletro_ALGoogleActivity_ALSetLoginState(JNIEnv *env, jobject self, jboolean flag)
{ REPORT("ALSetLoginState %s", B(flag)); }

/* ALSurfaceView */
JNIEXPORT void JNICALL Java_jp_co_welletro_ALSurfaceView_ALInit(JNIEnv *env, jobject self, jobject act, jobject surface, jboolean horizon)
{ REPORT("ALInit %s", B(horizon)); }

JNIEXPORT void JNICALL Java_jp_co_welletro_ALSurfaceView_ALOnRestart(JNIEnv *env, jclass cls, jobject surface)
{ REPORT("ALOnRestart"); }

static int last_draw_only = -1;

/* One frame: waits about 16 ms. Only the first call and changes of draw_only are reported. */
JNIEXPORT void JNICALL Java_jp_co_welletro_ALSurfaceView_ALProcess(JNIEnv *env, jobject self, jobject act, jboolean draw_only)
{
	usleep(16000);
	if (last_draw_only != (draw_only ? 1 : 0)) {
		last_draw_only = draw_only ? 1 : 0;
		REPORT("ALProcess %s", B(draw_only));
	}
}

JNIEXPORT void JNICALL Java_jp_co_welletro_ALSurfaceView_ALOnSoundPause(JNIEnv *env, jclass cls)
{ REPORT("ALOnSoundPause"); }

JNIEXPORT void JNICALL Java_jp_co_welletro_ALSurfaceView_ALOnSoundResume(JNIEnv *env, jclass cls)
{ REPORT("ALOnSoundResume"); }

JNIEXPORT void JNICALL Java_jp_co_welletro_ALSurfaceView_ALOnDestroy(JNIEnv *env, jclass cls)
{ REPORT("ALOnDestroy"); }

JNIEXPORT void JNICALL Java_jp_co_welletro_ALSurfaceView_ALExit(JNIEnv *env, jclass cls)
{ REPORT("ALExit"); }

JNIEXPORT void JNICALL Java_jp_co_welletro_ALSurfaceView_ALSetTouch(JNIEnv *env, jobject self, jint id, jfloat x, jfloat y, jboolean flag)
{ REPORT("ALSetTouch %d %.1f %.1f %s", id, x, y, B(flag)); }

JNIEXPORT void JNICALL Java_jp_co_welletro_ALSurfaceView_ALSetButton(JNIEnv *env, jobject self, jint keycode, jboolean flag)
{ REPORT("ALSetButton %d %s", keycode, B(flag)); }

JNIEXPORT void JNICALL Java_jp_co_welletro_ALSurfaceView_ALSetPad(JNIEnv *env, jobject self, jint button, jboolean flag)
{ REPORT("ALSetPad 0x%x %s", button, B(flag)); }

JNIEXPORT void JNICALL Java_jp_co_welletro_ALSurfaceView_ALSetPadEnable(JNIEnv *env, jobject self, jboolean flag)
{ REPORT("ALSetPadEnable %s", B(flag)); }

JNIEXPORT void JNICALL Java_jp_co_welletro_ALSurfaceView_ALSetScreenSize(JNIEnv *env, jobject self, jint w, jint h)
{ REPORT("ALSetScreenSize %d %d", w, h); }

/* ALHttpThread */
JNIEXPORT void JNICALL Java_jp_co_welletro_ALHttpThread_ALReadBody(JNIEnv *env, jobject self, jint index, jbyteArray buf, jint len)
{ REPORT("ALReadBody %d %d", index, len); }

JNIEXPORT void JNICALL Java_jp_co_welletro_ALHttpThread_ALSetStatusCode(JNIEnv *env, jobject self, jint index, jint code)
{ REPORT("ALSetStatusCode %d %d", index, code); }

JNIEXPORT void JNICALL Java_jp_co_welletro_ALHttpThread_ALGetSize(JNIEnv *env, jobject self, jint index, jint size)
{ REPORT("ALGetSize %d %d", index, size); }

JNIEXPORT void JNICALL Java_jp_co_welletro_ALHttpThread_ALRaiseError(JNIEnv *env, jobject self, jint index, jint code)
{ REPORT("ALRaiseError %d %d", index, code); }

/* ALWebSocketClient */
JNIEXPORT void JNICALL Java_jp_co_welletro_ALWebSocketClient_ALWebSocketOnByteMessage(JNIEnv *env, jobject self, jint index, jbyteArray bytes)
{ REPORT("ALWebSocketOnByteMessage %d %d", index, bytes ? (int)(*env)->GetArrayLength(env, bytes) : 0); }

JNIEXPORT void JNICALL Java_jp_co_welletro_ALWebSocketClient_ALWebSocketOnStringMessage(JNIEnv *env, jobject self, jint index, jstring message)
{
	const char *s = message ? (*env)->GetStringUTFChars(env, message, NULL) : NULL;
	REPORT("ALWebSocketOnStringMessage %d %s", index, s ? s : "");
	if (s) (*env)->ReleaseStringUTFChars(env, message, s);
}

JNIEXPORT void JNICALL Java_jp_co_welletro_ALWebSocketClient_ALWebSocketOnOpen(JNIEnv *env, jobject self, jint index)
{ REPORT("ALWebSocketOnOpen %d", index); }

JNIEXPORT void JNICALL Java_jp_co_welletro_ALWebSocketClient_ALWebSocketOnError(JNIEnv *env, jobject self, jint index)
{ REPORT("ALWebSocketOnError %d", index); }

JNIEXPORT void JNICALL Java_jp_co_welletro_ALWebSocketClient_ALWebSocketOnClose(JNIEnv *env, jobject self, jint index)
{ REPORT("ALWebSocketOnClose %d", index); }
