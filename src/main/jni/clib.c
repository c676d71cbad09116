/*
 * clib: the game's native side. It talks to the game's server, whose address GAME_SERVER is a build
 * setting (the pom's game.server), through java.net.URL:
 *   MoreGamesActivity.getApps    - the more-games list (apps.json on the server) as App objects;
 *   PTDragActivity.downloadImage - a level's picture (pictures/<key>.jpg) as an InputStream.
 * On any failure both return null and leave no Java exception pending.
 */
#include <jni.h>
#include <stdio.h>

#ifndef GAME_SERVER
#error "GAME_SERVER, the game server's address, must be given at build time"
#endif

#define APPS_LIST "apps.json"
#define PICTURES_DIR "pictures/"
#define PICTURE_EXT ".jpg"

/* Clears a pending exception; true when there was one. */
static int failed(JNIEnv *env) {
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return 1;
	}
	return 0;
}

/* new URL(new URL(GAME_SERVER), spec): spec resolved against the server's address. */
static jobject server_url(JNIEnv *env, jstring spec) {
	jclass urlClass = (*env)->FindClass(env, "java/net/URL");
	if (failed(env)) return NULL;
	jmethodID fromString = (*env)->GetMethodID(env, urlClass, "<init>", "(Ljava/lang/String;)V");
	jmethodID fromContext = (*env)->GetMethodID(env, urlClass, "<init>", "(Ljava/net/URL;Ljava/lang/String;)V");
	jstring base = (*env)->NewStringUTF(env, GAME_SERVER);
	jobject baseUrl = (*env)->NewObject(env, urlClass, fromString, base);
	if (failed(env)) return NULL;
	jobject url = (*env)->NewObject(env, urlClass, fromContext, baseUrl, spec);
	if (failed(env)) return NULL;
	return url;
}

/* url.openConnection(), connected; its input stream goes to *stream. */
static jobject open_url(JNIEnv *env, jobject url, jobject *stream) {
	jclass urlClass = (*env)->GetObjectClass(env, url);
	jmethodID openConnection = (*env)->GetMethodID(env, urlClass, "openConnection", "()Ljava/net/URLConnection;");
	jobject conn = (*env)->CallObjectMethod(env, url, openConnection);
	if (failed(env)) return NULL;
	jclass connClass = (*env)->FindClass(env, "java/net/URLConnection");
	jmethodID getInputStream = (*env)->GetMethodID(env, connClass, "getInputStream", "()Ljava/io/InputStream;");
	*stream = (*env)->CallObjectMethod(env, conn, getInputStream);
	if (failed(env) || *stream == NULL) return NULL;
	return conn;
}

static void close_stream(JNIEnv *env, jobject stream) {
	jclass isClass = (*env)->FindClass(env, "java/io/InputStream");
	(*env)->CallVoidMethod(env, stream, (*env)->GetMethodID(env, isClass, "close", "()V"));
	failed(env);
}

static jstring json_string(JNIEnv *env, jobject item, jmethodID getString, const char *key) {
	return (*env)->CallObjectMethod(env, item, getString, (*env)->NewStringUTF(env, key));
}

JNIEXPORT jobject JNICALL
Java_com_rendavio_jigsaw_puzzle_game_princess_MoreGamesActivity_getApps(JNIEnv *env, jobject thiz, jobject context) {
	jobject stream = NULL;
	jobject listUrl = server_url(env, (*env)->NewStringUTF(env, APPS_LIST));
	if (listUrl == NULL || open_url(env, listUrl, &stream) == NULL) return NULL;

	/* MoreGamesActivity.transIs reads the whole body as text */
	jmethodID transIs = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "transIs",
			"(Ljava/io/InputStream;)Ljava/lang/String;");
	jstring body = (*env)->CallObjectMethod(env, thiz, transIs, stream);
	int readFailed = failed(env);
	close_stream(env, stream);
	if (readFailed) return NULL;

	jclass arrayClass = (*env)->FindClass(env, "org/json/JSONArray");
	if (failed(env)) return NULL;
	jobject array = (*env)->NewObject(env, arrayClass,
			(*env)->GetMethodID(env, arrayClass, "<init>", "(Ljava/lang/String;)V"), body);
	if (failed(env)) return NULL;
	jmethodID arrayLength = (*env)->GetMethodID(env, arrayClass, "length", "()I");
	jmethodID getObject = (*env)->GetMethodID(env, arrayClass, "getJSONObject", "(I)Lorg/json/JSONObject;");
	jclass objectClass = (*env)->FindClass(env, "org/json/JSONObject");
	jmethodID getString = (*env)->GetMethodID(env, objectClass, "getString", "(Ljava/lang/String;)Ljava/lang/String;");

	jclass urlClass = (*env)->FindClass(env, "java/net/URL");
	jmethodID fromContext = (*env)->GetMethodID(env, urlClass, "<init>", "(Ljava/net/URL;Ljava/lang/String;)V");
	jmethodID urlToString = (*env)->GetMethodID(env, urlClass, "toString", "()Ljava/lang/String;");

	jclass appClass = (*env)->FindClass(env, "com/rendavio/jigsaw/puzzle/game/princess/App");
	if (failed(env)) return NULL;
	jmethodID newApp = (*env)->GetMethodID(env, appClass, "<init>", "()V");
	jfieldID nameField = (*env)->GetFieldID(env, appClass, "name", "Ljava/lang/String;");
	jfieldID iconField = (*env)->GetFieldID(env, appClass, "iconPath", "Ljava/lang/String;");
	jfieldID packageField = (*env)->GetFieldID(env, appClass, "packageName", "Ljava/lang/String;");

	jclass listClass = (*env)->FindClass(env, "java/util/ArrayList");
	jobject apps = (*env)->NewObject(env, listClass, (*env)->GetMethodID(env, listClass, "<init>", "()V"));
	jmethodID add = (*env)->GetMethodID(env, listClass, "add", "(Ljava/lang/Object;)Z");

	jint count = (*env)->CallIntMethod(env, array, arrayLength);
	for (jint i = 0; i < count; i++) {
		jobject item = (*env)->CallObjectMethod(env, array, getObject, i);
		if (failed(env)) return NULL;
		jstring name = json_string(env, item, getString, "name");
		jstring icon = json_string(env, item, getString, "iconPath");
		jstring packageName = json_string(env, item, getString, "packageName");
		if (failed(env)) return NULL;
		/* an icon path is resolved against the list's address, so the list may hold relative paths */
		jobject iconUrl = (*env)->NewObject(env, urlClass, fromContext, listUrl, icon);
		if (failed(env)) return NULL;
		jobject app = (*env)->NewObject(env, appClass, newApp);
		(*env)->SetObjectField(env, app, nameField, name);
		(*env)->SetObjectField(env, app, iconField, (*env)->CallObjectMethod(env, iconUrl, urlToString));
		(*env)->SetObjectField(env, app, packageField, packageName);
		(*env)->CallBooleanMethod(env, apps, add, app);
		if (failed(env)) return NULL;
		(*env)->DeleteLocalRef(env, item);
		(*env)->DeleteLocalRef(env, name);
		(*env)->DeleteLocalRef(env, icon);
		(*env)->DeleteLocalRef(env, packageName);
		(*env)->DeleteLocalRef(env, iconUrl);
		(*env)->DeleteLocalRef(env, app);
	}
	return apps;
}

JNIEXPORT jobject JNICALL
Java_com_rendavio_jigsaw_puzzle_game_princess_PTDragActivity_downloadImage(JNIEnv *env, jobject thiz, jobject context,
		jstring fileName) {
	if (fileName == NULL) return NULL;
	const char *key = (*env)->GetStringUTFChars(env, fileName, NULL);
	if (key == NULL) return NULL;
	char spec[512];
	int n = snprintf(spec, sizeof spec, "%s%s%s", PICTURES_DIR, key, PICTURE_EXT);
	(*env)->ReleaseStringUTFChars(env, fileName, key);
	if (n < 0 || n >= (int) sizeof spec) return NULL;

	jobject stream = NULL;
	jobject url = server_url(env, (*env)->NewStringUTF(env, spec));
	jobject conn = url == NULL ? NULL : open_url(env, url, &stream);
	if (conn == NULL) return NULL;

	/* DownloadTask sizes its buffer from the activity's length field */
	jmethodID getContentLength = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, conn), "getContentLength", "()I");
	jint length = (*env)->CallIntMethod(env, conn, getContentLength);
	if (failed(env)) {
		close_stream(env, stream);
		return NULL;
	}
	jclass activityClass = (*env)->FindClass(env, "com/rendavio/jigsaw/puzzle/game/princess/PTDragActivity");
	if (failed(env)) return NULL;
	(*env)->SetIntField(env, thiz, (*env)->GetFieldID(env, activityClass, "length", "I"), length);
	return stream;
}
