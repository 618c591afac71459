/*
 * libpxinapp stand-in: a plain replacement for PXInapp's native billing engine (operator SMS
 * billing, PayPal, DRM licence server), which is not part of this repository. It implements the
 * native methods that the Java code calls, with one shared state for all classes, and answers
 * from a settings file: billing always answers unpaid, the SMS code check, the DRM licence check
 * and opt-in always refuse, and PayPal is not available.
 *
 * Settings: at pxinit the file named by the Java system property pxinapp.catalog is read, one
 * key=value per line (UTF-8; lines starting with # or without = are skipped; of a key given
 * twice, the later line counts):
 *   language=fr                           default language of the texts
 *   text.<lang>.<id>=...                  texts: UI 40-76, product 10000+id ([PRIX], [QTE]),
 *                                         customization 10000+custom id
 *   product.<id>.<field>=...              fields: amount currency price pricestring pricefloat
 *                                         discountunitamount discountunitprice
 *                                         discountamountoffered discountamountofferedrate
 *                                         discountrate discountstring discountdisplay payment,
 *                                         flags (0/1): subscription free freesilent silent
 *                                         tcbutton forceuisdk doubleconfirm onpaymentsilent
 *                                         2conf (second confirmation) nofaop (no operator billing)
 *   custom.<id>.p1 .. p4=...              customizations, by the id the engine gets (custom id + 100)
 *   url.<name>=...                        URLs by name, e.g. url.TC
 *   promo.state / promo.start / promo.end / promo.description
 *                                         promo state, start and end in epoch seconds, description
 *   reference, 2confx, hideok, dpi, privatemode, smspaymentcode, drmproduct
 *                                         global values (drmproduct: the product of the DRM check)
 * A null or empty key, a missing property or an unreadable file makes pxinit answer -114.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(cls, ret, name, ...) \
	JNIEXPORT ret JNICALL Java_fr_jalrevan_pxinapp_##cls##_##name(JNIEnv *env, jobject thiz, ##__VA_ARGS__)
#define ANSWER(cls, name, value, ...) \
	FN(cls, jint, name, ##__VA_ARGS__) { return value; }
#define NOTHING(cls, name, ...) \
	FN(cls, void, name, ##__VA_ARGS__) {}

enum { PAYMENT_IN_PROGRESS = -1, PAYMENT_NOT_CREATED = -2, PAYMENT_ERROR = -3,
	BAD_PRODUCT = -101, WRONG_CODE = -109, FAILED = -114, UNKNOWN_VALUE = -115,
	ALREADY_PURCHASED = -116, MIDDLEWARE_AIR = 2 };

/* settings, as read */
static char **keys, **values;
static int nsettings;
static const char *language;
static char current[32];
static int fallback;

/* products and their payment states */
static int *ids, *states, nproducts;

/* engine state */
static jobject activity;
static int middleware, airmiddleware;
static int productcheck = -1, optincheck = -1;
static int errorqueued = -1, errorvalue;
static int dialogcheck = -1, dialogerror;

static const char *setting(const char *format, ...)
{
	char key[256];
	va_list args;
	va_start(args, format);
	vsnprintf(key, sizeof key, format, args);
	va_end(args);
	for (int i = nsettings - 1; i >= 0; i--)
		if (!strcmp(keys[i], key))
			return values[i];
	return NULL;
}

static int prefixed(const char *format, ...)
{
	char prefix[256];
	va_list args;
	va_start(args, format);
	vsnprintf(prefix, sizeof prefix, format, args);
	va_end(args);
	for (int i = 0; i < nsettings; i++)
		if (!strncmp(keys[i], prefix, strlen(prefix)))
			return 1;
	return 0;
}

static long long number(const char *value, long long otherwise)
{
	return value && *value ? strtoll(value, NULL, 10) : otherwise;
}

/* decimal point whatever the process locale */
static float decimal(const char *value)
{
	double result = 0, scale = 1;
	int sign = 1, point = 0;
	if (!value)
		return 0;
	if (*value == '-')
		sign = -1, value++;
	for (; *value; value++) {
		if (*value == '.' || *value == ',')
			point = 1;
		else if (*value >= '0' && *value <= '9') {
			if (point)
				scale *= 10;
			result = result * 10 + (*value - '0');
		}
	}
	return (float) (sign * result / scale);
}

static int product(int id)
{
	for (int i = 0; i < nproducts; i++)
		if (ids[i] == id)
			return i;
	return -1;
}

static const char *field(int id, const char *name)
{
	return setting("product.%d.%s", id, name);
}

static int flag(int id, const char *name)
{
	return number(field(id, name), 0) != 0;
}

static jstring jstr(JNIEnv *env, const char *s)
{
	return s ? (*env)->NewStringUTF(env, s) : NULL;
}

static void clear(void)
{
	for (int i = 0; i < nsettings; i++)
		free(keys[i]), free(values[i]);
	free(keys), free(values), free(ids), free(states);
	keys = values = NULL;
	ids = states = NULL;
	nsettings = nproducts = 0;
	language = NULL;
}

static int load(JNIEnv *env)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring property = (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, "pxinapp.catalog"));
	if (!property)
		return -1;
	const char *path = (*env)->GetStringUTFChars(env, property, NULL);
	FILE *file = fopen(path, "r");
	(*env)->ReleaseStringUTFChars(env, property, path);
	if (!file)
		return -1;

	clear();
	char line[4096];
	while (fgets(line, sizeof line, file)) {
		line[strcspn(line, "\r\n")] = 0;
		char *equal = strchr(line, '=');
		if (line[0] == '#' || !equal)
			continue;
		*equal = 0;
		keys = realloc(keys, (nsettings + 1) * sizeof *keys);
		values = realloc(values, (nsettings + 1) * sizeof *values);
		keys[nsettings] = strdup(line);
		values[nsettings++] = strdup(equal + 1);
		int id;
		if (sscanf(line, "product.%d.", &id) == 1 && product(id) < 0) {
			ids = realloc(ids, (nproducts + 1) * sizeof *ids);
			states = realloc(states, (nproducts + 1) * sizeof *states);
			ids[nproducts++] = id;
		}
	}
	fclose(file);
	language = setting("language");
	return 0;
}

static jint unpaid(void)
{
	for (int i = 0; i < nproducts; i++)
		states[i] = PAYMENT_NOT_CREATED;
	return 1;
}

static void reset(void)
{
	unpaid();
	productcheck = optincheck = errorqueued = dialogcheck = -1;
	fallback = 0;
	snprintf(current, sizeof current, "%s", language ? language : "");
}

static void keepactivity(JNIEnv *env, jobject a)
{
	if (activity)
		(*env)->DeleteGlobalRef(env, activity);
	activity = a ? (*env)->NewGlobalRef(env, a) : NULL;
}

static const char *text(int id)
{
	const char *t = setting("text.%s.%d", current, id);
	fallback = 0;
	if (!t && language) {
		t = setting("text.%s.%d", language, id);
		fallback = t != NULL;
	}
	return t;
}

/* tells the payment activity the result, through the Activity given to pxinit */
static void broadcast(JNIEnv *env, int id, int result)
{
	if (!activity)
		return;
	jclass intentclass = (*env)->FindClass(env, "android/content/Intent");
	jobject intent = (*env)->NewObject(env, intentclass,
			(*env)->GetMethodID(env, intentclass, "<init>", "(Ljava/lang/String;)V"),
			(*env)->NewStringUTF(env, "fr.jalrevan.pxinapp.PXInappPaymentActivity"));
	jmethodID put = (*env)->GetMethodID(env, intentclass, "putExtra", "(Ljava/lang/String;I)Landroid/content/Intent;");
	(*env)->CallObjectMethod(env, intent, put, (*env)->NewStringUTF(env, "result"), result);
	(*env)->CallObjectMethod(env, intent, put, (*env)->NewStringUTF(env, "inappProductID"), id);
	jmethodID send = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, activity), "sendBroadcast", "(Landroid/content/Intent;)V");
	(*env)->CallVoidMethod(env, activity, send, intent);
}

/* the operator refuses every purchase */
static jint initiate(JNIEnv *env, int id)
{
	int i = product(id);
	if (i < 0)
		return BAD_PRODUCT;
	if (states[i] == id)
		return ALREADY_PURCHASED;
	states[i] = PAYMENT_ERROR;
	productcheck = id;
	broadcast(env, id, PAYMENT_ERROR);
	return PAYMENT_IN_PROGRESS;
}

static jint checkunlock(int id)
{
	int i = product(id);
	return i < 0 ? BAD_PRODUCT : states[i];
}

static jint known(int id)
{
	return product(id) < 0 ? BAD_PRODUCT : id;
}

static jint knowncustom(int id)
{
	return prefixed("custom.%d.", id) ? id : BAD_PRODUCT;
}

static jint taken(int *slot)
{
	int value = *slot;
	*slot = -1;
	return value;
}

static jint optin(int id)
{
	if (product(id) < 0)
		return BAD_PRODUCT;
	optincheck = id;
	return 1;
}

static void callstatic(JNIEnv *env, const char *name, const char *signature, int a, int b)
{
	jclass pxinapp = (*env)->FindClass(env, "fr/jalrevan/pxinapp/PXInapp");
	(*env)->CallStaticVoidMethod(env, pxinapp, (*env)->GetStaticMethodID(env, pxinapp, name, signature), a, b);
}

static void setfield(JNIEnv *env, jobject o, const char *name, const char *type, const char *value)
{
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, type);
	switch (type[0]) {
	case 'I': (*env)->SetIntField(env, o, f, (jint) number(value, 0)); break;
	case 'S': (*env)->SetShortField(env, o, f, (jshort) number(value, 0)); break;
	case 'Z': (*env)->SetBooleanField(env, o, f, number(value, 0) != 0); break;
	case 'F': (*env)->SetFloatField(env, o, f, decimal(value)); break;
	default: (*env)->SetObjectField(env, o, f, jstr(env, value)); break;
	}
}

/* ---------------------------------------------------------------- PXInapp */

FN(PXInapp, jint, pxinit, jobject a, jstring key, jboolean test, jint mw, jint mode)
{
	const char *k = key ? (*env)->GetStringUTFChars(env, key, NULL) : NULL;
	int empty = !k || !*k;
	if (k)
		(*env)->ReleaseStringUTFChars(env, key, k);
	if (empty || load(env) < 0)
		return FAILED;
	reset();
	keepactivity(env, a);
	middleware = airmiddleware ? MIDDLEWARE_AIR : mw;
	airmiddleware = 0;
	return 1;
}

FN(PXInapp, jint, initiate, jint id) { return initiate(env, id); }
FN(PXInapp, jint, checkunlock, jshort id, jboolean fourpayout) { return checkunlock(id); }
FN(PXInapp, jint, clearitem, jshort id)
{
	int i = product(id);
	if (i >= 0)
		states[i] = PAYMENT_NOT_CREATED;
	return 1;
}
FN(PXInapp, jint, checkproductid, jshort id) { return known(id); }
FN(PXInapp, jint, checkcustomid, jshort id) { return knowncustom(id); }
ANSWER(PXInapp, checkcode, WRONG_CODE, jstring code)
FN(PXInapp, jint, resetpayment) { return unpaid(); }
FN(PXInapp, jint, getproduitcheck) { return taken(&productcheck); }
FN(PXInapp, jstring, geturl, jstring name)
{
	if (!name)
		return NULL;
	const char *n = (*env)->GetStringUTFChars(env, name, NULL);
	const char *url = setting("url.%s", n);
	(*env)->ReleaseStringUTFChars(env, name, n);
	return jstr(env, url);
}
FN(PXInapp, jint, getreference) { return number(setting("reference"), 0); }
FN(PXInapp, jint, istranslationfallback) { return fallback; }

FN(PXInapp, jboolean, isdrmin) { return setting("drmproduct") != NULL; }
FN(PXInapp, jboolean, isdrminoff) { return setting("drmproduct") != NULL; }
ANSWER(PXInapp, createdrmac, 1)
ANSWER(PXInapp, cleandrmac, 1)
FN(PXInapp, jint, getdrmac) { return number(setting("drmproduct"), -1); }
/* the licence check always refuses */
FN(PXInapp, void, checkdrm)
{
	(*env)->CallVoidMethod(env, thiz, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "drmResult", "(I)V"), -2);
}

FN(PXInapp, jint, getoptincheck) { return taken(&optincheck); }
FN(PXInapp, jint, optin, jint id) { return optin(id); }
FN(PXInapp, jint, optout, jint id) { return optin(id); }
ANSWER(PXInapp, checkoptin, 0, jint id, jboolean once)
FN(PXInapp, jint, getmiddleware) { return middleware; }

FN(PXInapp, jint, setinappproduct, jobject ip, jint id)
{
	static const char *const fields[][3] = {
		{"amount", "amount", "I"}, {"currency", "currency", "I"}, {"price", "price", "I"},
		{"priceString", "pricestring", "Ljava/lang/String;"}, {"priceFloat", "pricefloat", "F"},
		{"discountUnitAmount", "discountunitamount", "I"}, {"discountUnitPrice", "discountunitprice", "I"},
		{"discountAmountOffered", "discountamountoffered", "I"},
		{"discountAmountOfferedRate", "discountamountofferedrate", "I"}, {"discountRate", "discountrate", "I"},
		{"discountString", "discountstring", "Ljava/lang/String;"}, {"discountDisplay", "discountdisplay", "Z"},
		{"isSubscription", "subscription", "Z"}, {"isFree", "free", "Z"}, {"isFreeSilent", "freesilent", "Z"},
		{"isSilent", "silent", "Z"}, {"isTCButton", "tcbutton", "Z"}, {"isForceUISdk", "forceuisdk", "Z"},
		{"isDoubleConfirm", "doubleconfirm", "Z"}, {"isOnPaymentSilent", "onpaymentsilent", "Z"},
	};
	if (product(id) < 0)
		return BAD_PRODUCT;
	(*env)->SetIntField(env, ip, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, ip), "id", "I"), id);
	for (unsigned i = 0; i < sizeof fields / sizeof fields[0]; i++)
		setfield(env, ip, fields[i][0], fields[i][2], field(id, fields[i][1]));
	return 1;
}
FN(PXInapp, jint, setinappcustom, jobject ic, jint id)
{
	if (knowncustom(id) < 0)
		return BAD_PRODUCT;
	setfield(env, ic, "p1", "I", setting("custom.%d.p1", id));
	setfield(env, ic, "p2", "I", setting("custom.%d.p2", id));
	setfield(env, ic, "p3", "S", setting("custom.%d.p3", id));
	setfield(env, ic, "p4", "S", setting("custom.%d.p4", id));
	return 1;
}

#define PRODUCT_FIELD(name, ret, key) \
	FN(PXInapp, ret, name, jshort id) { return product(id) < 0 ? BAD_PRODUCT : number(field(id, key), 0); }
PRODUCT_FIELD(getpaymentprice, jint, "price")
PRODUCT_FIELD(getpaymentcurrency, jint, "currency")
PRODUCT_FIELD(getproduitamount, jint, "amount")
PRODUCT_FIELD(getproduitpayment, jshort, "payment")
FN(PXInapp, jstring, getpaymentpricestring, jshort id) { return jstr(env, field(id, "pricestring")); }
FN(PXInapp, jfloat, getpaymentpricefloat, jshort id) { return product(id) < 0 ? BAD_PRODUCT : decimal(field(id, "pricefloat")); }
#define PRODUCT_FLAG(name, key) \
	FN(PXInapp, jshort, name, jshort id) { return flag(id, key); }
PRODUCT_FLAG(getproduitissubscription, "subscription")
PRODUCT_FLAG(getproduitisfree, "free")
PRODUCT_FLAG(getproduitisfreesilent, "freesilent")
PRODUCT_FLAG(getproduitissilent, "silent")
PRODUCT_FLAG(getproduitistcbutton, "tcbutton")
PRODUCT_FLAG(getproduitisforceuisdk, "forceuisdk")
PRODUCT_FLAG(getproduitisdoubleconfirm, "doubleconfirm")
PRODUCT_FLAG(getproduitisonpaymentsilent, "onpaymentsilent")
FN(PXInapp, jint, isnofaop, jshort id) { return flag(id, "nofaop"); }
FN(PXInapp, jboolean, isproduct2confsdk, jint id) { return flag(id, "2conf"); }
FN(PXInapp, jboolean, isparam2confx) { return number(setting("2confx"), 0) != 0; }
FN(PXInapp, jboolean, isparamhideok) { return number(setting("hideok"), 0) != 0; }
FN(PXInapp, jint, getprivatemode) { return number(setting("privatemode"), 0); }
FN(PXInapp, jint, getsmspaymentcode) { return number(setting("smspaymentcode"), 0); }

FN(PXInapp, jint, getpromostate) { return number(setting("promo.state"), 0); }
FN(PXInapp, jlong, getpromostarttime) { return number(setting("promo.start"), 0); }
FN(PXInapp, jlong, getpromoendtime) { return number(setting("promo.end"), 0); }
FN(PXInapp, jstring, getpromodescription) { return jstr(env, setting("promo.description")); }

FN(PXInapp, jint, geterrorqueuedcheck) { return errorqueued; }
FN(PXInapp, jint, geterrorqueuedvalue) { return errorvalue; }
FN(PXInapp, jint, reseterrorqueued) { errorqueued = -1; return 1; }

FN(PXInapp, jstring, gettext, jint id) { return jstr(env, text(id)); }
FN(PXInapp, jint, setlanguage, jstring lang)
{
	if (!lang)
		return UNKNOWN_VALUE;
	const char *l = (*env)->GetStringUTFChars(env, lang, NULL);
	int found = strlen(l) < sizeof current && prefixed("text.%s.", l);
	if (found)
		strcpy(current, l);
	(*env)->ReleaseStringUTFChars(env, lang, l);
	return found ? 1 : UNKNOWN_VALUE;
}

ANSWER(PXInapp, sdktest, 0)
ANSWER(PXInapp, desactivationwifiyes, 0)
ANSWER(PXInapp, desactivationwifino, 0)
ANSWER(PXInapp, activationdblcnxyes, 0)
ANSWER(PXInapp, activationdblcnxno, 0)
ANSWER(PXInapp, settextdialog, 0, jint id)
ANSWER(PXInapp, setproductdialog, 0, jint id, jboolean error)
ANSWER(PXInapp, onsmsmtreceiver, 0, jobject intent)
ANSWER(PXInapp, checkinbox, 0)
NOTHING(PXInapp, onpause)
NOTHING(PXInapp, onrequestpermissionsresult)
FN(PXInapp, void, ondestroy) { keepactivity(env, NULL); }

/* ---------------------------------------------------------------- PXInappDialog */

ANSWER(PXInappDialog, desactivationwifiyes, 0)
ANSWER(PXInappDialog, desactivationwifino, 0)
ANSWER(PXInappDialog, activationdblcnxyes, 0)
ANSWER(PXInappDialog, activationdblcnxno, 0)
ANSWER(PXInappDialog, continueyes, 0, jint id)
ANSWER(PXInappDialog, continueno, 0, jint id)
FN(PXInappDialog, jint, setondialog, jint id, jint code)
{
	dialogcheck = id;
	dialogerror = code;
	return 1;
}
FN(PXInappDialog, jint, seterrorqueued, jint id, jint error)
{
	errorqueued = id;
	errorvalue = error;
	return 1;
}
FN(PXInappDialog, jint, setonpaymenterror, jint id, jint error)
{
	return Java_fr_jalrevan_pxinapp_PXInappDialog_seterrorqueued(env, thiz, id, error);
}
FN(PXInappDialog, jint, getpxinappdpi) { return number(setting("dpi"), 0); }
FN(PXInappDialog, jint, isnofaop, jint id) { return flag(id, "nofaop"); }
FN(PXInappDialog, jstring, gettext, jint id) { return jstr(env, text(id)); }
FN(PXInappDialog, jint, initiate, jint id) { return initiate(env, id); }

/* ---------------------------------------------------------------- PXInappAirCtx */

FN(PXInappAirCtx, jint, setairmiddleware) { airmiddleware = 1; return 1; }
FN(PXInappAirCtx, jint, acheckproductid, jshort id) { return known(id); }
FN(PXInappAirCtx, jint, acheckcustomid, jint id) { return knowncustom(id); }
FN(PXInappAirCtx, jint, agetproduitcheck) { return taken(&productcheck); }
FN(PXInappAirCtx, jint, acheckunlock, jshort id, jboolean fourpayout) { return checkunlock(id); }
FN(PXInappAirCtx, void, asetresults, jint result) { callstatic(env, "setResult", "(I)V", result, 0); }
FN(PXInappAirCtx, jint, agetondialogcheck) { return dialogcheck; }
FN(PXInappAirCtx, jint, agetondialogerrorid) { return dialogerror; }
FN(PXInappAirCtx, jint, aresetondialogvalue) { dialogcheck = -1; dialogerror = 0; return 1; }
FN(PXInappAirCtx, void, aupdatedialogformiddleware, jint id, jint value)
{
	callstatic(env, "updateDialogForMiddleWare", "(II)V", id, value);
}
ANSWER(PXInappAirCtx, acheckclick, 0)
ANSWER(PXInappAirCtx, acheckoptin, 0, jint id, jboolean once)
FN(PXInappAirCtx, jint, getoptinoutcheck) { return taken(&optincheck); }
FN(PXInappAirCtx, jint, getinapppromoisactive) { return number(setting("promo.state"), 0); }
FN(PXInappAirCtx, jlong, getinapppromostarttime) { return number(setting("promo.start"), 0); }
FN(PXInappAirCtx, jlong, getinapppromoendtime) { return number(setting("promo.end"), 0); }
FN(PXInappAirCtx, jstring, getinapppromodescription) { return jstr(env, setting("promo.description")); }

/* ---------------------------------------------------------------- PXInappPayPalActivity */

ANSWER(PXInappPayPalActivity, ppinitactivity, -1)
ANSWER(PXInappPayPalActivity, ppdestroytactivity, 0)
ANSWER(PXInappPayPalActivity, pperror, 0)
ANSWER(PXInappPayPalActivity, onactivityresult, 0, jint requestCode, jint resultCode, jobject data)
