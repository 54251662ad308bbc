/*
 * Stand-in for the meter reader of the native library meterreading (the native methods of
 * MeterReaderMultiThread), whose recognition engine no registry serves. A small working
 * replacement: it hands the reading of digits to Tesseract (C API). The luma plane of the NV21
 * frame is turned by the frame rotation and cropped to the region of interest; every line of
 * digits that Tesseract finds there becomes one ContentRegion. It has no licence logic.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <tesseract/capi.h>

#define AUTOMATIC (-999)
#define INVALID (-1000)
#define MAX_DIGITS 12
#define MAX_REGIONS 32

typedef struct {
	unsigned char *data;
	size_t capacity;
	int width, height;
} ImageBuffer;

typedef struct {
	float x, y, width, height, angle, confidence;
	char value[2 * MAX_DIGITS + 2];
	const char *status;
	int location;
} Region;

typedef struct {
	int error;
	char appearance[64];
	Region regions[MAX_REGIONS];
	int regionCount;
	int resultIndex[MAX_REGIONS];
	int resultCount;
	int bestIndex[MAX_REGIONS];
	int bestCount;
	uint32_t *pixels;
	int width, height;
	float runtime;
} ResultObject;

typedef struct {
	pthread_mutex_t lock;
	char appearance[64];
	TessBaseAPI *tesseract;
	ResultObject pending;
	int hasPending;
} Manager;

static const char *APPEARANCES[] = { "mechanical_black", "mechanical_white", "lcd", "lcd_edl21", "blood_pressure",
	"mechanical_black_or_lcd_edl21", "auto_de_water_home", "auto_de_gas_home", NULL };

static int known_appearance(const char *appearance)
{
	for (int i = 0; APPEARANCES[i]; i++)
		if (!strcmp(APPEARANCES[i], appearance))
			return 1;
	return 0;
}

/* Digits: AUTOMATIC, INVALID (no constraint) or a count; counters: AUTOMATIC or a count. */
static int configuration_valid(const char *appearance, int digits, int fractionDigits, int counters)
{
	return known_appearance(appearance)
			&& (digits == AUTOMATIC || digits == INVALID || (digits >= 1 && digits <= MAX_DIGITS))
			&& (fractionDigits == AUTOMATIC || fractionDigits == INVALID || (fractionDigits >= 0 && fractionDigits <= MAX_DIGITS))
			&& (counters == AUTOMATIC || (counters >= 0 && counters <= MAX_REGIONS));
}

static void reserve(ImageBuffer *buffer, int width, int height)
{
	size_t size = (size_t)width * height;
	if (buffer->capacity < size) {
		free(buffer->data);
		buffer->data = malloc(size);
		buffer->capacity = size;
	}
	buffer->width = width;
	buffer->height = height;
}

/* Turns the luma plane of `in` clockwise by `rotation` degrees into `out`. */
static void rotate(const ImageBuffer *in, ImageBuffer *out, int rotation)
{
	int w = in->width, h = in->height, turned = rotation == 90 || rotation == 270;
	reserve(out, turned ? h : w, turned ? w : h);
	for (int y = 0; y < out->height; y++)
		for (int x = 0; x < out->width; x++) {
			int sx, sy;
			switch (rotation) {
			case 90: sx = y; sy = h - 1 - x; break;
			case 180: sx = w - 1 - x; sy = h - 1 - y; break;
			case 270: sx = w - 1 - y; sy = x; break;
			default: sx = x; sy = y; break;
			}
			out->data[y * out->width + x] = in->data[sy * w + sx];
		}
}

/*
 * Splits the digits of a text line into integer and fraction digits: at a decimal point if there
 * is one, otherwise the last fractionDigits digits. Returns whether they fit the configuration.
 * Each digit that the configuration asks for and the line lacks is marked "*" in value, which
 * holds MAX_DIGITS on each side of the point.
 */
static int parse_line(const char *text, int digits, int fractionDigits, char *value)
{
	char integer[64] = "", fraction[64] = "";
	int ni = 0, nf = 0, afterPoint = 0;
	for (const char *p = text; *p; p++) {
		if (*p >= '0' && *p <= '9') {
			if (afterPoint ? nf < 63 : ni < 63) {
				if (afterPoint)
					fraction[nf++] = *p;
				else
					integer[ni++] = *p;
			}
		} else if ((*p == '.' || *p == ',') && ni > 0 && !afterPoint) {
			afterPoint = 1;
		}
	}
	integer[ni] = fraction[nf] = 0;
	if (!afterPoint && fractionDigits > 0 && ni > fractionDigits) {
		strcpy(fraction, integer + ni - fractionDigits);
		nf = fractionDigits;
		ni -= fractionDigits;
		integer[ni] = 0;
	}
	if (ni == 0 || ni > MAX_DIGITS || nf > MAX_DIGITS)
		return -1;
	int missing = digits > ni ? digits - ni : 0;
	memset(value, '*', missing);
	strcpy(value + missing, integer);
	if (nf > 0 || fractionDigits > 0) {
		strcat(value, ".");
		strcat(value, fraction);
		for (int i = nf; i < fractionDigits; i++)
			strcat(value, "*");
	}
	return (digits == AUTOMATIC || digits == INVALID || digits == ni)
			&& (fractionDigits == AUTOMATIC || fractionDigits == INVALID || fractionDigits == nf);
}

static void recognize(Manager *m, const ImageBuffer *image, const int *roi, int digits, int fractionDigits,
		int counters, ResultObject *result)
{
	int left = 0, top = 0, width = image->width, height = image->height;
	if (roi) {
		left = roi[0] < 0 ? 0 : roi[0];
		top = roi[1] < 0 ? 0 : roi[1];
		width = roi[0] + roi[2] > image->width ? image->width - left : roi[0] + roi[2] - left;
		height = roi[1] + roi[3] > image->height ? image->height - top : roi[1] + roi[3] - top;
	}
	if (width <= 0 || height <= 0)
		return;
	if (!m->tesseract) {
		m->tesseract = TessBaseAPICreate();
		if (TessBaseAPIInit3(m->tesseract, NULL, "eng") != 0) {
			TessBaseAPIDelete(m->tesseract);
			m->tesseract = NULL;
			return;
		}
		TessBaseAPISetVariable(m->tesseract, "tessedit_char_whitelist", "0123456789.,");
		TessBaseAPISetVariable(m->tesseract, "user_defined_dpi", "300");
		TessBaseAPISetPageSegMode(m->tesseract, PSM_SPARSE_TEXT);
	}
	TessBaseAPISetImage(m->tesseract, image->data + (size_t)top * image->width + left, width, height, 1, image->width);
	if (TessBaseAPIRecognize(m->tesseract, NULL) != 0)
		return;
	TessResultIterator *it = TessBaseAPIGetIterator(m->tesseract);
	if (it) {
		do {
			char *text = TessResultIteratorGetUTF8Text(it, RIL_TEXTLINE);
			int l, t, r, b;
			Region *region = &result->regions[result->regionCount];
			if (text && TessPageIteratorBoundingBox(TessResultIteratorGetPageIterator(it), RIL_TEXTLINE, &l, &t, &r, &b)) {
				int fits = parse_line(text, digits, fractionDigits, region->value);
				if (fits >= 0) {
					region->x = left + (l + r) / 2.0f;
					region->y = top + (t + b) / 2.0f;
					region->width = (float)(r - l);
					region->height = (float)(b - t);
					region->angle = 0;
					region->confidence = TessResultIteratorConfidence(it, RIL_TEXTLINE) / 100.0f;
					region->status = fits ? "OK" : "UNFIT";
					if (fits && (counters == AUTOMATIC || result->resultCount < counters))
						result->resultIndex[result->resultCount++] = result->regionCount;
					result->regionCount++;
				}
			}
			TessDeleteText(text);
		} while (result->regionCount < MAX_REGIONS && TessResultIteratorNext(it, RIL_TEXTLINE));
		TessResultIteratorDelete(it);
	}
	/* The best effort: the lines that fit first, then the others, at most the asked counters. */
	for (int fit = 1; fit >= 0; fit--)
		for (int i = 0; i < result->regionCount; i++)
			if (!strcmp(result->regions[i].status, "OK") == fit && (counters == AUTOMATIC || result->bestCount < counters))
				result->bestIndex[result->bestCount++] = i;
	/* With several counters the first line is the top one, the others lie below it. */
	for (int i = 0; i < result->regionCount; i++)
		result->regions[i].location = result->regionCount == 1 ? 0 : (i == 0 ? 1 : -1);
	TessBaseAPIClear(m->tesseract);
}

#define HANDLE(type, handle) ((type *)(intptr_t)(handle))

JNIEXPORT jlong JNICALL Java_com_lorlebex_meterreading_MeterReaderMultiThread_nativeCreateImageBuffer(JNIEnv *env, jclass cls)
{
	return (jlong)(intptr_t)calloc(1, sizeof(ImageBuffer));
}

JNIEXPORT void JNICALL Java_com_lorlebex_meterreading_MeterReaderMultiThread_nativeDestroyImageBuffer(JNIEnv *env, jclass cls,
		jlong handle)
{
	free(HANDLE(ImageBuffer, handle)->data);
	free(HANDLE(ImageBuffer, handle));
}

JNIEXPORT jlong JNICALL Java_com_lorlebex_meterreading_MeterReaderMultiThread_nativeCreateResultObject(JNIEnv *env, jclass cls)
{
	ResultObject *result = calloc(1, sizeof(ResultObject));
	strcpy(result->appearance, "invalid");
	return (jlong)(intptr_t)result;
}

JNIEXPORT void JNICALL Java_com_lorlebex_meterreading_MeterReaderMultiThread_nativeDestroyResultObject(JNIEnv *env, jclass cls,
		jlong handle)
{
	free(HANDLE(ResultObject, handle)->pixels);
	free(HANDLE(ResultObject, handle));
}

JNIEXPORT jlong JNICALL Java_com_lorlebex_meterreading_MeterReaderMultiThread_nativeCreateMeterReaderMultiThread(JNIEnv *env,
		jclass cls, jint numberOfImages)
{
	Manager *m = calloc(1, sizeof(Manager));
	pthread_mutex_init(&m->lock, NULL);
	strcpy(m->appearance, "invalid");
	return (jlong)(intptr_t)m;
}

JNIEXPORT void JNICALL Java_com_lorlebex_meterreading_MeterReaderMultiThread_nativeDestroyMeterReaderManager(JNIEnv *env,
		jclass cls, jlong handle)
{
	Manager *m = HANDLE(Manager, handle);
	if (m->tesseract) {
		TessBaseAPIEnd(m->tesseract);
		TessBaseAPIDelete(m->tesseract);
	}
	free(m->pending.pixels);
	pthread_mutex_destroy(&m->lock);
	free(m);
}

JNIEXPORT jboolean JNICALL Java_com_lorlebex_meterreading_MeterReaderMultiThread_nativeSetMeterAppearance(JNIEnv *env,
		jclass cls, jlong handle, jstring appearance)
{
	Manager *m = HANDLE(Manager, handle);
	const char *s = (*env)->GetStringUTFChars(env, appearance, NULL);
	int known = known_appearance(s);
	pthread_mutex_lock(&m->lock);
	strncpy(m->appearance, known ? s : "invalid", sizeof(m->appearance) - 1);
	pthread_mutex_unlock(&m->lock);
	(*env)->ReleaseStringUTFChars(env, appearance, s);
	return known;
}

JNIEXPORT jboolean JNICALL Java_com_lorlebex_meterreading_MeterReaderMultiThread_nativeIsFullConfigurationValid(JNIEnv *env,
		jclass cls, jstring appearance, jint digits, jint fractionDigits, jint counters)
{
	const char *s = (*env)->GetStringUTFChars(env, appearance, NULL);
	int valid = configuration_valid(s, digits, fractionDigits, counters);
	(*env)->ReleaseStringUTFChars(env, appearance, s);
	return valid;
}

JNIEXPORT void JNICALL Java_com_lorlebex_meterreading_MeterReaderMultiThread_nativeDetect(JNIEnv *env, jclass cls,
		jlong handle, jlong frameHandle, jlong spareHandle, jbyteArray data, jint width, jint height, jintArray roiArray,
		jint rotation, jint digits, jint fractionDigits, jint counters)
{
	Manager *m = HANDLE(Manager, handle);
	ImageBuffer *frame = HANDLE(ImageBuffer, frameHandle), *turned = HANDLE(ImageBuffer, spareHandle);
	struct timespec start, end;
	int roi[4], hasRoi = roiArray != NULL && (*env)->GetArrayLength(env, roiArray) >= 4;
	ResultObject result;

	clock_gettime(CLOCK_MONOTONIC, &start);
	if ((*env)->GetArrayLength(env, data) < width * height)
		return;
	reserve(frame, width, height);
	(*env)->GetByteArrayRegion(env, data, 0, width * height, (jbyte *)frame->data);
	if (hasRoi)
		(*env)->GetIntArrayRegion(env, roiArray, 0, 4, roi);
	rotate(frame, turned, rotation);

	pthread_mutex_lock(&m->lock);
	memset(&result, 0, sizeof(result));
	result.error = configuration_valid(m->appearance, digits, fractionDigits, counters) ? 0 : 1;
	if (result.error == 0)
		recognize(m, turned, hasRoi ? roi : NULL, digits, fractionDigits, counters, &result);
	strcpy(result.appearance, result.regionCount > 0 ? m->appearance : "invalid");
	result.width = turned->width;
	result.height = turned->height;
	result.pixels = malloc(sizeof(uint32_t) * turned->width * turned->height);
	for (int i = 0; i < turned->width * turned->height; i++)
		result.pixels[i] = 0xFF000000u | turned->data[i] * 0x010101u;
	clock_gettime(CLOCK_MONOTONIC, &end);
	result.runtime = (end.tv_sec - start.tv_sec) * 1000.0f + (end.tv_nsec - start.tv_nsec) / 1e6f;
	free(m->pending.pixels);
	m->pending = result;
	m->hasPending = 1;
	pthread_mutex_unlock(&m->lock);
}

JNIEXPORT jboolean JNICALL Java_com_lorlebex_meterreading_MeterReaderMultiThread_nativeCheckAndGetResultObject(JNIEnv *env,
		jclass cls, jlong handle, jlong resultHandle, jint digits, jint fractionDigits, jint counters)
{
	Manager *m = HANDLE(Manager, handle);
	ResultObject *result = HANDLE(ResultObject, resultHandle);
	int ready;
	pthread_mutex_lock(&m->lock);
	ready = m->hasPending;
	if (ready) {
		free(result->pixels);
		*result = m->pending;
		m->pending.pixels = NULL;
		m->hasPending = 0;
	}
	pthread_mutex_unlock(&m->lock);
	return ready;
}

JNIEXPORT void JNICALL Java_com_lorlebex_meterreading_MeterReaderMultiThread_nativeCancelMeterReading(JNIEnv *env, jclass cls,
		jlong handle)
{
	Manager *m = HANDLE(Manager, handle);
	pthread_mutex_lock(&m->lock);
	free(m->pending.pixels);
	m->pending.pixels = NULL;
	m->hasPending = 0;
	pthread_mutex_unlock(&m->lock);
}

JNIEXPORT jintArray JNICALL Java_com_lorlebex_meterreading_MeterReaderMultiThread_nativeGetResultImageDimensions(JNIEnv *env,
		jclass cls, jlong handle)
{
	ResultObject *result = HANDLE(ResultObject, handle);
	jint size[2] = { result->width, result->height };
	jintArray array = (*env)->NewIntArray(env, 2);
	(*env)->SetIntArrayRegion(env, array, 0, 2, size);
	return array;
}

JNIEXPORT void JNICALL Java_com_lorlebex_meterreading_MeterReaderMultiThread_nativeGetResultImage(JNIEnv *env, jclass cls,
		jlong handle, jintArray buffer)
{
	ResultObject *result = HANDLE(ResultObject, handle);
	if (result->pixels)
		(*env)->SetIntArrayRegion(env, buffer, 0, result->width * result->height, (const jint *)result->pixels);
}

JNIEXPORT jint JNICALL Java_com_lorlebex_meterreading_MeterReaderMultiThread_nativeGetResultError(JNIEnv *env, jclass cls,
		jlong handle)
{
	return HANDLE(ResultObject, handle)->error;
}

JNIEXPORT jstring JNICALL Java_com_lorlebex_meterreading_MeterReaderMultiThread_nativeGetRecognizedMeterAppearanceString(
		JNIEnv *env, jclass cls, jlong handle)
{
	return (*env)->NewStringUTF(env, HANDLE(ResultObject, handle)->appearance);
}

static void set_float(JNIEnv *env, jclass cls, jobject obj, const char *name, float value)
{
	(*env)->SetFloatField(env, obj, (*env)->GetFieldID(env, cls, name, "F"), value);
}

static void set_string(JNIEnv *env, jclass cls, jobject obj, const char *name, const char *value)
{
	jstring s = (*env)->NewStringUTF(env, value);
	(*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;"), s);
	(*env)->DeleteLocalRef(env, s);
}

/* An ArrayList<ContentRegion> of the given regions (all of them when indices is NULL). */
static jobject to_list(JNIEnv *env, const ResultObject *result, const int *indices, int count)
{
	jclass listClass = (*env)->FindClass(env, "java/util/ArrayList");
	jclass regionClass = (*env)->FindClass(env, "com/lorlebex/meterreading/ContentRegion");
	jclass locationClass = (*env)->FindClass(env, "com/lorlebex/meterreading/ContentRegion$Location");
	jmethodID add = (*env)->GetMethodID(env, listClass, "add", "(Ljava/lang/Object;)Z");
	jmethodID fromInt = (*env)->GetStaticMethodID(env, locationClass, "locationFromInt",
			"(I)Lcom/lorlebex/meterreading/ContentRegion$Location;");
	jfieldID location = (*env)->GetFieldID(env, regionClass, "location", "Lcom/lorlebex/meterreading/ContentRegion$Location;");
	jobject list = (*env)->NewObject(env, listClass, (*env)->GetMethodID(env, listClass, "<init>", "()V"));
	for (int i = 0; i < count; i++) {
		const Region *r = &result->regions[indices ? indices[i] : i];
		jobject region = (*env)->NewObject(env, regionClass, (*env)->GetMethodID(env, regionClass, "<init>", "()V"));
		jobject loc = (*env)->CallStaticObjectMethod(env, locationClass, fromInt, r->location);
		set_float(env, regionClass, region, "x", r->x);
		set_float(env, regionClass, region, "y", r->y);
		set_float(env, regionClass, region, "width", r->width);
		set_float(env, regionClass, region, "height", r->height);
		set_float(env, regionClass, region, "angle", r->angle);
		set_float(env, regionClass, region, "confidence", r->confidence);
		set_string(env, regionClass, region, "value", r->value);
		set_string(env, regionClass, region, "status", r->status);
		set_string(env, regionClass, region, "hint", "");
		set_string(env, regionClass, region, "OBISCode", "");
		(*env)->SetObjectField(env, region, location, loc);
		(*env)->CallBooleanMethod(env, list, add, region);
		(*env)->DeleteLocalRef(env, loc);
		(*env)->DeleteLocalRef(env, region);
	}
	return list;
}

JNIEXPORT jobject JNICALL Java_com_lorlebex_meterreading_MeterReaderMultiThread_nativeGetResults(JNIEnv *env, jclass cls,
		jlong handle)
{
	ResultObject *result = HANDLE(ResultObject, handle);
	return to_list(env, result, result->resultIndex, result->resultCount);
}

JNIEXPORT jobject JNICALL Java_com_lorlebex_meterreading_MeterReaderMultiThread_nativeGetLastRegions(JNIEnv *env, jclass cls,
		jlong handle)
{
	return to_list(env, HANDLE(ResultObject, handle), NULL, HANDLE(ResultObject, handle)->regionCount);
}

JNIEXPORT jobject JNICALL Java_com_lorlebex_meterreading_MeterReaderMultiThread_nativeGetBestEffort(JNIEnv *env, jclass cls,
		jlong handle)
{
	ResultObject *result = HANDLE(ResultObject, handle);
	return to_list(env, result, result->bestIndex, result->bestCount);
}

JNIEXPORT jfloat JNICALL Java_com_lorlebex_meterreading_MeterReaderMultiThread_nativeGetRuntime(JNIEnv *env, jclass cls,
		jlong handle)
{
	return HANDLE(ResultObject, handle)->runtime;
}

JNIEXPORT jfloat JNICALL Java_com_lorlebex_meterreading_MeterReaderMultiThread_nativeGetFps(JNIEnv *env, jclass cls,
		jlong handle)
{
	float runtime = HANDLE(ResultObject, handle)->runtime;
	return runtime > 0 ? 1000.0f / runtime : 0;
}
