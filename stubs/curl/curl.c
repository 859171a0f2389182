/*
 * Stand-in for the native library "curl" (libcurl.so) that com.ty.ctr.CtrNdk loads with
 * System.loadLibrary("curl"); the real library cannot be had. It implements only what is called:
 * CtrNdk.httpPost(netUrl, params, jsonParams), which POSTs for real through Debian's libcurl
 * (libcurl4-openssl-dev): the body is params (a form), or jsonParams (as JSON) when params is empty.
 * The answer is handed to the instance's private postDispose(String) and returned; a curl failure
 * throws java.lang.RuntimeException with curl's error text. getSoVersion/encrypt/decrypt are not
 * called by anything and are left out.
 * Built by pom.xml: gcc -shared -fPIC -o libcurl.so curl.c -I$JAVA_HOME/include
 * -I$JAVA_HOME/include/linux -lcurl, found through -Djava.library.path.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <curl/curl.h>

struct answer {
	char *data;
	size_t len;
};

/* collects the answer */
static size_t collect(char *ptr, size_t size, size_t nmemb, void *userdata)
{
	struct answer *a = userdata;
	size_t n = size * nmemb;
	a->data = realloc(a->data, a->len + n + 1);
	memcpy(a->data + a->len, ptr, n);
	a->len += n;
	a->data[a->len] = 0;
	return n;
}

/* a Java string as a C string ("" for null); free with release() */
static const char *chars(JNIEnv *env, jstring s)
{
	return s ? (*env)->GetStringUTFChars(env, s, NULL) : "";
}

static void release(JNIEnv *env, jstring s, const char *c)
{
	if (s)
		(*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT jstring JNICALL Java_com_ty_ctr_CtrNdk_httpPost(JNIEnv *env, jobject thiz,
		jstring netUrl, jstring params, jstring jsonParams)
{
	const char *url = chars(env, netUrl);
	const char *form = chars(env, params);
	const char *json = chars(env, jsonParams);
	struct answer a = { calloc(1, 1), 0 };
	struct curl_slist *headers = NULL;
	CURL *curl = curl_easy_init();
	CURLcode res;
	jstring result = NULL;

	curl_easy_setopt(curl, CURLOPT_URL, url);
	if (*form) {
		curl_easy_setopt(curl, CURLOPT_POSTFIELDS, form);
	} else {
		headers = curl_slist_append(headers, "Content-Type: application/json; charset=utf-8");
		curl_easy_setopt(curl, CURLOPT_HTTPHEADER, headers);
		curl_easy_setopt(curl, CURLOPT_POSTFIELDS, json);
	}
	curl_easy_setopt(curl, CURLOPT_WRITEFUNCTION, collect);
	curl_easy_setopt(curl, CURLOPT_WRITEDATA, &a);
	res = curl_easy_perform(curl);
	curl_slist_free_all(headers);
	curl_easy_cleanup(curl);
	release(env, netUrl, url);
	release(env, params, form);
	release(env, jsonParams, json);

	if (res != CURLE_OK) {
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/RuntimeException"),
				curl_easy_strerror(res));
	} else {
		jclass cls = (*env)->GetObjectClass(env, thiz);
		jmethodID dispose = (*env)->GetMethodID(env, cls, "postDispose", "(Ljava/lang/String;)V");
		result = (*env)->NewStringUTF(env, a.data);
		(*env)->CallVoidMethod(env, thiz, dispose, result);
	}
	free(a.data);
	return result;
}
