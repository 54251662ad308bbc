/*
 * Stand-in for part of the native library meterreading, which no registry serves for this
 * machine: the result object behind SwigJNI and MeterReadingResult, written from
 * MeterReadingResult's Javadoc and its callers.
 *
 * A reading is kept as it was read. In it "*" stands for a digit that could not be read and ":"
 * is padding; "." or "," separates the integer from the fraction digits.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum { STATUS_OK = 0, STATUS_OK_REDUCED_PRECISION = 1, STATUS_PARTIAL_READING = -1, STATUS_NO_OCR = -2,
	STATUS_NO_METER_FOUND = -3 };

typedef struct {
	int complete;
	char *reading;
	char *obis;
} Result;

static Result *result_new(int complete, const char *reading, size_t readingLength, const char *obis)
{
	Result *r = calloc(1, sizeof(Result));
	r->complete = complete;
	r->reading = strndup(reading, readingLength);
	r->obis = strdup(obis);
	return r;
}

static int is_separator(char c)
{
	return c == '.' || c == ',';
}

/* Index of the decimal separator, or the length of the reading when it has none. */
static size_t separator_index(const char *s)
{
	size_t i = 0;
	while (s[i] && !is_separator(s[i]))
		i++;
	return i;
}

/* Appends the characters of s[from, to) to out, skipping padding or everything but digits. */
static void append(char *out, const char *s, size_t from, size_t to, int keepPadding, int digitsOnly, long limit)
{
	size_t n = strlen(out);
	for (size_t i = from; i < to && limit != 0; i++) {
		char c = s[i];
		if (digitsOnly ? (c < '0' || c > '9') : (!keepPadding && (c == '*' || c == ':')))
			continue;
		out[n++] = c;
		if (limit > 0)
			limit--;
	}
	out[n] = 0;
}

/*
 * The reading with the fraction digits applied: fractionDigits < 0 keeps all of them, 0 drops the
 * fraction, n keeps at most n of them.
 */
static char *format_reading(const Result *r, long fractionDigits, int keepPadding, int digitsOnly)
{
	const char *s = r->reading;
	size_t len = strlen(s), sep = separator_index(s);
	char *out = calloc(len + 2, 1);
	append(out, s, 0, sep, keepPadding, digitsOnly, -1);
	if (sep < len && fractionDigits != 0) {
		size_t n = strlen(out);
		out[n] = digitsOnly ? '.' : s[sep];
		out[n + 1] = 0;
		append(out, s, sep + 1, len, keepPadding, digitsOnly, fractionDigits);
	}
	return out;
}

static long count_char(const char *s, size_t from, size_t to, char c)
{
	long n = 0;
	for (size_t i = from; i < to; i++)
		n += s[i] == c;
	return n;
}

static long lost_fraction_precision(const Result *r)
{
	size_t len = strlen(r->reading), sep = separator_index(r->reading);
	return sep < len ? -count_char(r->reading, sep + 1, len, '*') : 0;
}

static int status(const Result *r)
{
	const char *s = r->reading;
	int digits = 0;
	for (const char *p = s; *p; p++)
		digits |= (*p >= '0' && *p <= '9');
	if (!digits)
		return r->complete ? STATUS_NO_OCR : STATUS_NO_METER_FOUND;
	if (!r->complete || count_char(s, 0, separator_index(s), '*') > 0)
		return STATUS_PARTIAL_READING;
	return lost_fraction_precision(r) < 0 ? STATUS_OK_REDUCED_PRECISION : STATUS_OK;
}

static jstring take_string(JNIEnv *env, char *s)
{
	jstring js = (*env)->NewStringUTF(env, s);
	free(s);
	return js;
}

#define RESULT(handle) ((Result *)(intptr_t)(handle))

JNIEXPORT jlong JNICALL Java_com_lorlebex_meterreading_SwigJNI_new_1MeterReadingResult(JNIEnv *env, jclass cls,
		jboolean complete, jstring reading, jstring obis)
{
	const char *cr = (*env)->GetStringUTFChars(env, reading, NULL);
	const char *co = (*env)->GetStringUTFChars(env, obis, NULL);
	Result *r = result_new(complete, cr, strlen(cr), co);
	(*env)->ReleaseStringUTFChars(env, reading, cr);
	(*env)->ReleaseStringUTFChars(env, obis, co);
	return (jlong)(intptr_t)r;
}

/* Serialized form: "<complete>;<length of reading>;<reading><OBIS code>". */
JNIEXPORT jstring JNICALL Java_com_lorlebex_meterreading_SwigJNI_MeterReadingResult_1serialization(JNIEnv *env, jclass cls,
		jlong handle, jobject self)
{
	Result *r = RESULT(handle);
	size_t size = strlen(r->reading) + strlen(r->obis) + 32;
	char *out = malloc(size);
	snprintf(out, size, "%d;%zu;%s%s", r->complete, strlen(r->reading), r->reading, r->obis);
	return take_string(env, out);
}

JNIEXPORT jlong JNICALL Java_com_lorlebex_meterreading_SwigJNI_MeterReadingResult_1deserializeFromString(JNIEnv *env,
		jclass cls, jstring serialized)
{
	const char *s = (*env)->GetStringUTFChars(env, serialized, NULL);
	int complete, consumed = 0;
	size_t length;
	Result *r = NULL;
	if (sscanf(s, "%d;%zu;%n", &complete, &length, &consumed) == 2 && consumed > 0 && strlen(s + consumed) >= length)
		r = result_new(complete, s + consumed, length, s + consumed + length);
	(*env)->ReleaseStringUTFChars(env, serialized, s);
	if (!r)
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"),
				"Not a serialized meter reading result");
	return (jlong)(intptr_t)r;
}

JNIEXPORT jboolean JNICALL Java_com_lorlebex_meterreading_SwigJNI_MeterReadingResult_1operator_1isEqual(JNIEnv *env,
		jclass cls, jlong handle, jobject self, jlong otherHandle, jobject other)
{
	Result *a = RESULT(handle), *b = RESULT(otherHandle);
	if (!b)
		return JNI_FALSE;
	return a->complete == b->complete && !strcmp(a->reading, b->reading) && !strcmp(a->obis, b->obis);
}

JNIEXPORT jstring JNICALL Java_com_lorlebex_meterreading_SwigJNI_MeterReadingResult_1cleanReadingString_1_1SWIG_10(
		JNIEnv *env, jclass cls, jlong handle, jobject self)
{
	char *out = calloc(strlen(RESULT(handle)->reading) + 1, 1);
	append(out, RESULT(handle)->reading, 0, strlen(RESULT(handle)->reading), 0, 1, -1);
	return take_string(env, out);
}

JNIEXPORT jstring JNICALL Java_com_lorlebex_meterreading_SwigJNI_MeterReadingResult_1cleanReadingString_1_1SWIG_11(
		JNIEnv *env, jclass cls, jlong handle, jobject self, jlong fractionDigits)
{
	return take_string(env, format_reading(RESULT(handle), fractionDigits, 0, 1));
}

JNIEXPORT jstring JNICALL Java_com_lorlebex_meterreading_SwigJNI_MeterReadingResult_1rawReadingString_1_1SWIG_10(
		JNIEnv *env, jclass cls, jlong handle, jobject self)
{
	return (*env)->NewStringUTF(env, RESULT(handle)->reading);
}

JNIEXPORT jstring JNICALL Java_com_lorlebex_meterreading_SwigJNI_MeterReadingResult_1rawReadingString_1_1SWIG_11(
		JNIEnv *env, jclass cls, jlong handle, jobject self, jlong fractionDigits, jboolean removePadding)
{
	return take_string(env, format_reading(RESULT(handle), fractionDigits, !removePadding, 0));
}

JNIEXPORT jlong JNICALL Java_com_lorlebex_meterreading_SwigJNI_MeterReadingResult_1lostFractionPrecision(JNIEnv *env,
		jclass cls, jlong handle, jobject self)
{
	return lost_fraction_precision(RESULT(handle));
}

JNIEXPORT jint JNICALL Java_com_lorlebex_meterreading_SwigJNI_MeterReadingResult_1status(JNIEnv *env, jclass cls,
		jlong handle, jobject self)
{
	return status(RESULT(handle));
}

JNIEXPORT jstring JNICALL Java_com_lorlebex_meterreading_SwigJNI_MeterReadingResult_1OBISCode(JNIEnv *env, jclass cls,
		jlong handle, jobject self)
{
	return (*env)->NewStringUTF(env, RESULT(handle)->obis);
}

JNIEXPORT void JNICALL Java_com_lorlebex_meterreading_SwigJNI_delete_1MeterReadingResult(JNIEnv *env, jclass cls,
		jlong handle)
{
	Result *r = RESULT(handle);
	free(r->reading);
	free(r->obis);
	free(r);
}
