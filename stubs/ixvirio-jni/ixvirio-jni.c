/*
 * Stand-in for the hotspot client's native engine (libixvirio-jni).
 *
 * The maker's engine, which does the captive-portal logins, device registration, QoS and
 * location reports, can't be had. This library gives com.ixvirio.hotspot.Hotspot and
 * HotspotSessionReporter one function for each of their native methods and answers as an engine
 * does on a network that needs no portal login. It opens no connection: reports are only logged.
 * Version, uuid, signature and user agent are fixed strings built from what init was given. Log
 * lines go to stderr, or, once init has given the device directory, to the file named through
 * nativeHotspotSetLogFileName inside it.
 *
 * A test sets the next answer of one call, for instance a failed login, with the test class
 * com.ixvirio.hotspot.EngineAnswers: EngineAnswers.next("nativeHotspotLogin", 100). The answer is
 * used once; after it the plain answers come back.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define VERSION "1.0-stand-in"

/* Codes shared with Hotspot.java */
#define DS_CONNECT_ALIVE 10
#define DS_CONNECT_OK 50
#define DS_CONNECT_OK_NOTICE 51
#define DS_CONNECT_OK_NO_LOGIN 52
#define DS_CONNECT_REG_COMPLETE 150
#define DS_CONNECT_REG_UNKNOWN 153

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static int last_handle = 0;
static char device_id[128] = "";
static char api_key[256] = "";
static char device_model[128] = "";
static char device_locale[32] = "";
static char device_dir[512] = "";
static char log_name[256] = "";
static char account[256] = "";
static int reg_state = DS_CONNECT_REG_UNKNOWN;
static int logged_in = 0;
static int community_messages = 0;
static int connectivity = 0;
static int mobile_sessions_ended = 0;
static int ping_npings = 0;
static int ping_nsuccess = 0;
static double ping_avg = 0;

/* The next answers that a test has set, one per native method name */
#define MAX_ANSWERS 16
static struct {
    char call[64];
    int value;
    int set;
} answers[MAX_ANSWERS];

static int answer(const char *call, int plain)
{
    int i, value = plain;
    pthread_mutex_lock(&lock);
    for (i = 0; i < MAX_ANSWERS; i++) {
        if (answers[i].set && strcmp(answers[i].call, call) == 0) {
            answers[i].set = 0;
            value = answers[i].value;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    return value;
}

static void copy_string(JNIEnv *env, jstring s, char *dst, size_t size)
{
    const char *c;
    dst[0] = '\0';
    if (s == NULL || (c = (*env)->GetStringUTFChars(env, s, NULL)) == NULL) {
        return;
    }
    snprintf(dst, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static void ssid_hex(JNIEnv *env, jbyteArray ssid, char *dst, size_t size)
{
    jsize i, n;
    jbyte b;
    dst[0] = '\0';
    if (ssid == NULL) {
        return;
    }
    n = (*env)->GetArrayLength(env, ssid);
    for (i = 0; i < n && (size_t)(2 * i + 2) < size; i++) {
        (*env)->GetByteArrayRegion(env, ssid, i, 1, &b);
        sprintf(dst + 2 * i, "%02x", (unsigned char)b);
    }
}

/* Where log lines go: a file in the device directory, or NULL for stderr. Called under lock. */
static int log_path(char *dst, size_t size)
{
    if (log_name[0] == '\0' || device_dir[0] == '\0') {
        return 0;
    }
    snprintf(dst, size, "%s/%s", device_dir, log_name);
    return 1;
}

static void engine_log(const char *fmt, ...) __attribute__((format(printf, 1, 2)));

static void engine_log(const char *fmt, ...)
{
    char path[800];
    FILE *f = NULL;
    va_list ap;
    pthread_mutex_lock(&lock);
    if (log_path(path, sizeof(path))) {
        f = fopen(path, "a");
    }
    va_start(ap, fmt);
    vfprintf(f != NULL ? f : stderr, fmt, ap);
    va_end(ap);
    fputc('\n', f != NULL ? f : stderr);
    if (f != NULL) {
        fclose(f);
    }
    pthread_mutex_unlock(&lock);
}

/* FNV-1a, to build the fixed strings from the device id */
static unsigned long long hash(const char *s, unsigned long long h)
{
    while (*s != '\0') {
        h = (h ^ (unsigned char)*s++) * 1099511628211ULL;
    }
    return h;
}

#define FNV_START 14695981039346656037ULL

/* com.ixvirio.hotspot.Hotspot */

JNIEXPORT jint JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspotInit(JNIEnv *env, jobject thiz,
        jstring apiKey, jstring deviceDir, jstring deviceId, jint registrationState,
        jstring devicemodel, jstring operatorname, jobject obj, jstring defaultLocale)
{
    int handle;
    pthread_mutex_lock(&lock);
    copy_string(env, apiKey, api_key, sizeof(api_key));
    copy_string(env, deviceDir, device_dir, sizeof(device_dir));
    copy_string(env, deviceId, device_id, sizeof(device_id));
    copy_string(env, devicemodel, device_model, sizeof(device_model));
    copy_string(env, defaultLocale, device_locale, sizeof(device_locale));
    if (device_dir[0] != '\0') {
        mkdir(device_dir, 0700);
    }
    reg_state = registrationState;
    handle = ++last_handle;
    pthread_mutex_unlock(&lock);
    engine_log("engine: init handle %d device %s model %s registration %d", handle, device_id,
               device_model, registrationState);
    return handle;
}

JNIEXPORT void JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspotFinalize(JNIEnv *env, jobject thiz,
        jint handle)
{
    engine_log("engine: finalize handle %d", handle);
}

JNIEXPORT jstring JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspotVersion(JNIEnv *env, jobject thiz)
{
    return (*env)->NewStringUTF(env, VERSION);
}

JNIEXPORT jstring JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspotGetSig(JNIEnv *env, jobject thiz,
        jint handle)
{
    char sig[17];
    snprintf(sig, sizeof(sig), "%016llx", hash(device_id, hash(api_key, FNV_START)));
    return (*env)->NewStringUTF(env, sig);
}

JNIEXPORT jstring JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspotGetUserAgent(JNIEnv *env,
        jobject thiz, jint handle)
{
    char agent[400];
    snprintf(agent, sizeof(agent), "ixvirio-engine/%s (Android; %s; %s)", VERSION, device_model,
             device_locale);
    return (*env)->NewStringUTF(env, agent);
}

JNIEXPORT void JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspotLog(JNIEnv *env, jclass clazz,
        jstring message)
{
    const char *c;
    if (message == NULL || (c = (*env)->GetStringUTFChars(env, message, NULL)) == NULL) {
        return;
    }
    engine_log("%s", c);
    (*env)->ReleaseStringUTFChars(env, message, c);
}

JNIEXPORT jint JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspotTestNetwork(JNIEnv *env, jobject thiz,
        jint handle, jbyteArray ssid, jstring bssid)
{
    char hex[80];
    ssid_hex(env, ssid, hex, sizeof(hex));
    engine_log("engine: network test ssid %s", hex);
    return answer("nativeHotspotTestNetwork", DS_CONNECT_ALIVE);
}

JNIEXPORT jint JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspotNotifications(JNIEnv *env,
        jobject thiz, jint handle)
{
    return answer("nativeHotspotNotifications", 0);
}

JNIEXPORT void JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspotLogClear(JNIEnv *env, jobject thiz,
        jint handle)
{
    char path[800];
    FILE *f;
    pthread_mutex_lock(&lock);
    if (log_path(path, sizeof(path)) && (f = fopen(path, "w")) != NULL) {
        fclose(f);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspotLogUpload(JNIEnv *env, jobject thiz,
        jint handle)
{
    engine_log("engine: log upload (not sent by the stand-in)");
    return answer("nativeHotspotLogUpload", 0);
}

JNIEXPORT jint JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspotConfigUpdate(JNIEnv *env, jobject thiz,
        jint handle)
{
    return answer("nativeHotspotConfigUpdate", 0);
}

JNIEXPORT jboolean JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspotUpdateTemplates(JNIEnv *env,
        jobject thiz, jint handle)
{
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspotSoftwareUpdateURL(JNIEnv *env,
        jobject thiz, jint handle)
{
    return NULL;
}

JNIEXPORT jstring JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspotUuid(JNIEnv *env, jobject thiz,
        jint handle)
{
    char uuid[40];
    unsigned long long a = hash(device_id, FNV_START), b = hash("uuid", a);
    snprintf(uuid, sizeof(uuid), "%08llx-%04llx-%04llx-%04llx-%012llx", a >> 32, (a >> 16) & 0xffff,
             a & 0xffff, b >> 48, b & 0xffffffffffffULL);
    return (*env)->NewStringUTF(env, uuid);
}

JNIEXPORT jstring JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspotMessageURL(JNIEnv *env,
        jobject thiz, jint handle)
{
    return NULL;
}

JNIEXPORT jstring JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspotMessage(JNIEnv *env, jobject thiz,
        jint handle)
{
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspotLogin(JNIEnv *env, jobject thiz,
        jint handle, jbyteArray ssid, jstring bssid)
{
    char hex[80];
    int result = answer("nativeHotspotLogin", DS_CONNECT_OK_NO_LOGIN);
    ssid_hex(env, ssid, hex, sizeof(hex));
    pthread_mutex_lock(&lock);
    logged_in = (result == DS_CONNECT_OK || result == DS_CONNECT_OK_NOTICE);
    connectivity = 1;
    pthread_mutex_unlock(&lock);
    engine_log("engine: login ssid %s result %d", hex, result);
    return result;
}

JNIEXPORT jint JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspotLogout(JNIEnv *env, jobject thiz,
        jint handle)
{
    int result = answer("nativeHotspotLogout", 0);
    if (result == 0) {
        pthread_mutex_lock(&lock);
        logged_in = 0;
        pthread_mutex_unlock(&lock);
    }
    engine_log("engine: logout result %d", result);
    return result;
}

/* Only a network where the engine has logged in through a portal can be logged out of */
JNIEXPORT jboolean JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspotCanLogout(JNIEnv *env,
        jobject thiz, jint handle)
{
    return answer("nativeHotspotCanLogout", logged_in) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspotDisableLogout(JNIEnv *env,
        jobject thiz, jint handle)
{
    engine_log("engine: logout URL checks off");
}

JNIEXPORT void JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspotEnableLogout(JNIEnv *env,
        jobject thiz, jint handle)
{
    engine_log("engine: logout URL checks on");
}

JNIEXPORT jstring JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspotHotspotMessage(JNIEnv *env,
        jobject thiz, jint handle)
{
    return NULL;
}

JNIEXPORT jstring JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspotRegUrl(JNIEnv *env, jobject thiz,
        jint handle)
{
    return NULL;
}

static int do_register(const char *call)
{
    int state = answer(call, DS_CONNECT_REG_COMPLETE);
    pthread_mutex_lock(&lock);
    reg_state = state;
    pthread_mutex_unlock(&lock);
    engine_log("engine: registration state %d", state);
    return state;
}

JNIEXPORT jint JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspotRegisterDevice(JNIEnv *env,
        jobject thiz, jint handle)
{
    return do_register("nativeHotspotRegisterDevice");
}

JNIEXPORT jint JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspotReRegisterDevice(JNIEnv *env,
        jobject thiz, jint handle)
{
    return do_register("nativeHotspotReRegisterDevice");
}

JNIEXPORT jboolean JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspotAccountAddDevice(JNIEnv *env,
        jobject thiz, jint handle)
{
    return answer("nativeHotspotAccountAddDevice", 1) ? JNI_TRUE : JNI_FALSE;
}

/* 0 when the account is the one created through this engine */
JNIEXPORT jint JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspotAccountExists(JNIEnv *env,
        jobject thiz, jint handle, jstring username, jstring password)
{
    char name[256];
    int known;
    copy_string(env, username, name, sizeof(name));
    pthread_mutex_lock(&lock);
    known = account[0] != '\0' && strcmp(account, name) == 0;
    pthread_mutex_unlock(&lock);
    return answer("nativeHotspotAccountExists", known ? 0 : 1);
}

JNIEXPORT jboolean JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspotAccountCreate(JNIEnv *env,
        jobject thiz, jint handle, jstring username, jstring password, jboolean opt_present)
{
    if (!answer("nativeHotspotAccountCreate", 1)) {
        return JNI_FALSE;
    }
    pthread_mutex_lock(&lock);
    copy_string(env, username, account, sizeof(account));
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspotAccountEdit(JNIEnv *env,
        jobject thiz, jint handle, jint opt_present)
{
    return answer("nativeHotspotAccountEdit", 1) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspotEasywifiNetworkEnable(JNIEnv *env,
        jobject thiz, jint handle, jint cpid, jboolean accept_tc)
{
    return answer("nativeHotspotEasywifiNetworkEnable", 1) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspotCommunityMessageEnable(
        JNIEnv *env, jobject thiz, jint handle)
{
    community_messages = 1;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspotCommunityMessageDisable(
        JNIEnv *env, jobject thiz, jint handle)
{
    community_messages = 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspotCommunityMessageIsEnabled(
        JNIEnv *env, jobject thiz, jint handle)
{
    return community_messages ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspotLocationUpdate(JNIEnv *env,
        jobject thiz, jint handle, jdouble lat, jdouble lon, jdouble alt, jfloat acc,
        jstring scanlist, jbyteArray ssid, jstring bssid)
{
    engine_log("engine: location report %.5f,%.5f accuracy %.0f (not sent by the stand-in)", lat, lon,
               acc);
}

JNIEXPORT jboolean JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspotCredentialAdd(JNIEnv *env,
        jobject thiz, jint handle, jint domain, jstring username, jstring password)
{
    engine_log("engine: credentials added for domain %d", domain);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspotCredentialDelete(JNIEnv *env,
        jobject thiz, jint handle, jint domain)
{
    engine_log("engine: credentials deleted for domain %d", domain);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspotCredentialEdit(JNIEnv *env,
        jobject thiz, jint handle, jint domain, jstring username, jstring password)
{
    engine_log("engine: credentials changed for domain %d", domain);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspotSetRegistration(JNIEnv *env,
        jobject thiz, jint handle, jint reg_status)
{
    pthread_mutex_lock(&lock);
    reg_state = reg_status;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspotGetTC(JNIEnv *env, jobject thiz,
        jint handle, jbyteArray ssid, jstring bssid)
{
    return (*env)->NewStringUTF(env, "Terms of use of this network: use it fairly and lawfully.");
}

JNIEXPORT jboolean JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspotAcceptTC(JNIEnv *env,
        jobject thiz, jint handle, jbyteArray ssid, jstring bssid)
{
    return answer("nativeHotspotAcceptTC", 1) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspotGetPostLoginMessage(JNIEnv *env,
        jobject thiz, jint handle, jbyteArray ssid, jstring bssid)
{
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspotTestDnsLatency(JNIEnv *env,
        jobject thiz, jint handle)
{
    return 20;
}

/*
 * The stand-in sends no ping: every packet counts as answered in 20 ms, unless a test sets the
 * number answered. The score is the share answered, 0 to 100.
 */
JNIEXPORT jdouble JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspotPingTest(JNIEnv *env,
        jobject thiz, jint handle, jstring iface, jint npings, jint timeout, jdouble ping_alpha)
{
    int n = npings > 0 ? npings : 0;
    int answered = answer("nativeHotspotPingTest", n);
    if (answered > n) {
        answered = n;
    } else if (answered < 0) {
        answered = 0;
    }
    pthread_mutex_lock(&lock);
    ping_npings = n;
    ping_nsuccess = answered;
    ping_avg = answered > 0 ? 20.0 : 0.0;
    pthread_mutex_unlock(&lock);
    return n > 0 ? 100.0 * answered / n : 0.0;
}

/* The link's score, 0 to 100: its speed as a share of the best speed (Mbps) */
static double link_score(double speed, double best)
{
    if (speed <= 0 || best <= 0) {
        return 0.0;
    }
    return speed >= best ? 100.0 : 100.0 * speed / best;
}

/* HotspotService passes (ping score, ping weight, link speed, best link speed, link weight) */
JNIEXPORT jdouble JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspotGetQosScore(JNIEnv *env,
        jobject thiz, jint handle, jdouble result, jdouble alpha, jdouble slow, jdouble rslow,
        jdouble fast)
{
    return alpha * result + fast * link_score(slow, rslow);
}

/* HotspotService passes (link speed, best link speed, link weight) */
JNIEXPORT jdouble JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspotGetQosLinkScore(JNIEnv *env,
        jobject thiz, jint handle, jdouble speed, jdouble slow, jdouble fast)
{
    return link_score(speed, slow);
}

JNIEXPORT jint JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspotQoSReport(JNIEnv *env, jobject thiz,
        jint handle, jbyteArray ssid, jstring bssid, jstring payload)
{
    char text[256];
    copy_string(env, payload, text, sizeof(text));
    engine_log("engine: QoS report %s (not sent by the stand-in)", text);
    return 0;
}

/* Working defaults of the engine's configuration */
#define FIGURE(name, type, value) \
    JNIEXPORT type JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspot##name(JNIEnv *env, \
            jobject thiz, jint handle) \
    { \
        return value; \
    }

FIGURE(GetGpsMinAccuracy, jint, 100)                /* metres */
FIGURE(GetGpsTimeout, jint, 60)                     /* seconds */
FIGURE(GetRSSiMin, jint, -100)                      /* dBm */
FIGURE(GetRSSiMax, jint, -50)                       /* dBm */
FIGURE(GetRSSiLimitPercent, jint, 20)
FIGURE(GetWifiOnlyRetryInitial, jint, 60)           /* seconds */
FIGURE(GetWifiOnlyRetryMaximum, jint, 1800)         /* seconds */
FIGURE(GetWifiOnlyRetryMultiplier, jint, 2)
FIGURE(GetOffloadRetryInitial, jint, 300)           /* seconds */
FIGURE(GetOffloadRetryMaximum, jint, 86400)         /* seconds */
FIGURE(GetOffloadRetryMultiplier, jint, 2)
FIGURE(GetScanListAgingMissedLimit, jint, 3)        /* scans */
FIGURE(GetScanListAgingValidLimit, jint, 2)         /* scans */
FIGURE(GetAliveCheckPeriod, jint, 300)              /* seconds */
FIGURE(GetOftSeenMaxNoticeFrequency, jint, 1)       /* days */
FIGURE(GetOftSeenMaxNoticeTimes, jint, 3)
FIGURE(GetOftSeenMinUniqueDays, jint, 1)        /* days; one, as the host moves no wall clock */
FIGURE(GetOftSeenDaysLimit, jint, 14)               /* days */
FIGURE(GetOftSeenMaxNoConnect, jint, 30)            /* days */
FIGURE(GetOftSeenMaxIngnoreUnseen, jint, 60)        /* days */
FIGURE(GetPingAvg, jdouble, ping_avg)               /* ms, of the last ping test */
FIGURE(GetPingStddev, jdouble, 0.0)
FIGURE(GetPingNpings, jint, ping_npings)
FIGURE(GetPingNsuccess, jint, ping_nsuccess)
FIGURE(GetQosLinkMax, jint, 54)                     /* Mbps */
FIGURE(GetQosLinkWeight, jdouble, 0.5)
FIGURE(GetQosPingBurst, jint, 5)                    /* packets */
FIGURE(GetQosPingWeight, jdouble, 0.5)
FIGURE(GetQosThreshold, jdouble, 30.0)
FIGURE(GetQosMaxFailures, jint, 3)

/* -1: no passive setting, the app's default applies */
JNIEXPORT jint JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspotGetPassiveMode(JNIEnv *env,
        jobject thiz, jint handle)
{
    return answer("nativeHotspotGetPassiveMode", -1);
}

JNIEXPORT jboolean JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspotMapIsBroken(JNIEnv *env,
        jobject thiz, jint handle)
{
    return answer("nativeHotspotMapIsBroken", 0) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspotSetLogFileName(JNIEnv *env,
        jclass clazz, jstring fileName)
{
    pthread_mutex_lock(&lock);
    copy_string(env, fileName, log_name, sizeof(log_name));
    if (strchr(log_name, '/') != NULL) {
        log_name[0] = '\0';
    }
    pthread_mutex_unlock(&lock);
}

/* com.ixvirio.hotspot.HotspotSessionReporter */

JNIEXPORT jstring JNICALL Java_com_ixvirio_hotspot_HotspotSessionReporter_saveInternalState(JNIEnv *env,
        jobject thiz)
{
    char state[64];
    pthread_mutex_lock(&lock);
    snprintf(state, sizeof(state), "%d %d", connectivity, mobile_sessions_ended);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, state);
}

JNIEXPORT void JNICALL Java_com_ixvirio_hotspot_HotspotSessionReporter_restoreInternalState(JNIEnv *env,
        jobject thiz, jstring state)
{
    char text[64];
    copy_string(env, state, text, sizeof(text));
    pthread_mutex_lock(&lock);
    if (sscanf(text, "%d %d", &connectivity, &mobile_sessions_ended) != 2) {
        connectivity = 0;
        mobile_sessions_ended = 0;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_ixvirio_hotspot_HotspotSessionReporter_mobileSessionEndedNative(
        JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    mobile_sessions_ended++;
    pthread_mutex_unlock(&lock);
    engine_log("engine: mobile session ended");
}

JNIEXPORT void JNICALL Java_com_ixvirio_hotspot_HotspotSessionReporter_setStateNoConnectivityNative(
        JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    connectivity = 0;
    pthread_mutex_unlock(&lock);
    engine_log("engine: no connectivity");
}

/* com.ixvirio.hotspot.EngineAnswers (src/test/java): the next answer of one call */

JNIEXPORT void JNICALL Java_com_ixvirio_hotspot_EngineAnswers_next(JNIEnv *env, jclass clazz,
        jstring call, jint value)
{
    char name[64];
    int i, free_slot = -1;
    copy_string(env, call, name, sizeof(name));
    pthread_mutex_lock(&lock);
    for (i = 0; i < MAX_ANSWERS; i++) {
        if (strcmp(answers[i].call, name) == 0) {
            free_slot = i;
            break;
        }
        if (free_slot < 0 && !answers[i].set) {
            free_slot = i;
        }
    }
    if (free_slot >= 0) {
        snprintf(answers[free_slot].call, sizeof(answers[free_slot].call), "%s", name);
        answers[free_slot].value = value;
        answers[free_slot].set = 1;
    }
    pthread_mutex_unlock(&lock);
}
