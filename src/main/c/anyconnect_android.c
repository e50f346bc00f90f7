/*
 * Native side of NativeVpnClient: one VPN session over libopenconnect, run on the calling thread
 * and reported through NativeVpnClient.Callbacks. The session's command pipe lets other threads
 * cancel it or ask for its traffic counters.
 */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>
#include <gnutls/x509.h>
#include <openconnect.h>

/* Codes in the groups that VpnTelemetry reads. */
#define ERROR_INTERNAL -1
#define ERROR_NETWORK -8
#define ERROR_TIMEOUT -10
#define ERROR_CERTIFICATE -12
#define ERROR_AUTHENTICATION -16
#define ERROR_TUNNEL -20

#define MAX_CHAIN 8

struct session {
    JNIEnv *env;
    jobject callbacks;
    struct openconnect_info *vpn;
    const char *username;
    const char *password;
    const char *trust_bundle;
    int password_sent;
    int certificate_rejected;
    char last_error[512];
};

static pthread_mutex_t command_lock = PTHREAD_MUTEX_INITIALIZER;
static int command_fd = -1;
static int cancel_requested;

static jmethodID callback(struct session *s, const char *name, const char *signature)
{
    jclass type = (*s->env)->GetObjectClass(s->env, s->callbacks);
    jmethodID id = (*s->env)->GetMethodID(s->env, type, name, signature);
    (*s->env)->DeleteLocalRef(s->env, type);
    return id;
}

static void call_void(struct session *s, const char *name, const char *signature, ...)
{
    va_list args;
    va_start(args, signature);
    (*s->env)->CallVoidMethodV(s->env, s->callbacks, callback(s, name, signature), args);
    va_end(args);
    (*s->env)->ExceptionClear(s->env);
}

static void progress(void *privdata, int level, const char *format, ...)
{
    struct session *s = privdata;
    char message[512];
    va_list args;
    va_start(args, format);
    vsnprintf(message, sizeof message, format, args);
    va_end(args);
    message[strcspn(message, "\n")] = 0;
    if (level == PRG_ERR)
        snprintf(s->last_error, sizeof s->last_error, "%s", message);
    jstring text = (*s->env)->NewStringUTF(s->env, message);
    call_void(s, "onNativeEvent", "(ILjava/lang/String;)V", level, text);
    (*s->env)->DeleteLocalRef(s->env, text);
}

/* Called when the system's CAs don't vouch for the server: the supplemental bundle may. */
static int validate_peer_cert(void *privdata, const char *reason)
{
    struct session *s = privdata;
    struct oc_cert *chain;
    gnutls_x509_crt_t certs[MAX_CHAIN];
    gnutls_x509_trust_list_t trust;
    gnutls_datum_t bundle = { (unsigned char *)s->trust_bundle, strlen(s->trust_bundle) };
    gnutls_typed_vdata_st host = { GNUTLS_DT_DNS_HOSTNAME,
                                   (unsigned char *)openconnect_get_hostname(s->vpn), 0 };
    unsigned int status = 1;
    int count = openconnect_get_peer_cert_chain(s->vpn, &chain), imported = 0;

    if (count > 0 && gnutls_x509_trust_list_init(&trust, 0) == 0) {
        if (gnutls_x509_trust_list_add_trust_mem(trust, &bundle, NULL, GNUTLS_X509_FMT_PEM, 0, 0) > 0) {
            for (; imported < count && imported < MAX_CHAIN; imported++) {
                gnutls_datum_t der = { chain[imported].der_data, chain[imported].der_len };
                gnutls_x509_crt_init(&certs[imported]);
                gnutls_x509_crt_import(certs[imported], &der, GNUTLS_X509_FMT_DER);
            }
            if (gnutls_x509_trust_list_verify_crt2(trust, certs, imported, &host, 1, 0, &status, NULL) < 0)
                status = 1;
            while (imported > 0)
                gnutls_x509_crt_deinit(certs[--imported]);
        }
        gnutls_x509_trust_list_deinit(trust, 1);
    }
    if (count > 0)
        openconnect_free_peer_cert_chain(s->vpn, chain);
    if (status) {
        s->certificate_rejected = 1;
        snprintf(s->last_error, sizeof s->last_error, "Server certificate is not trusted: %s", reason);
    }
    return status != 0;
}

/* Answers the login form; a second password form means that the first password was refused. */
static int process_auth_form(void *privdata, struct oc_auth_form *form)
{
    struct session *s = privdata;
    struct oc_form_opt *opt;

    for (opt = form->opts; opt; opt = opt->next) {
        if (opt->type == OC_FORM_OPT_PASSWORD && s->password_sent++) {
            snprintf(s->last_error, sizeof s->last_error, "The server refused the username or password");
            return OC_FORM_RESULT_CANCELLED;
        }
    }
    for (opt = form->opts; opt; opt = opt->next) {
        if (opt->type == OC_FORM_OPT_TEXT)
            openconnect_set_option_value(opt, s->username);
        else if (opt->type == OC_FORM_OPT_PASSWORD)
            openconnect_set_option_value(opt, s->password);
    }
    return OC_FORM_RESULT_OK;
}

static void protect_socket(void *privdata, int fd)
{
    struct session *s = privdata;
    (*s->env)->CallBooleanMethod(s->env, s->callbacks, callback(s, "protectSocket", "(I)Z"), fd);
    (*s->env)->ExceptionClear(s->env);
}

static void stats(void *privdata, const struct oc_stats *counters)
{
    call_void(privdata, "onNativeTraffic", "(JJ)V", (jlong)counters->rx_bytes, (jlong)counters->tx_bytes);
}

static void reconnected(void *privdata)
{
    call_void(privdata, "onNativeSessionStarted", "()V");
}

static jobjectArray strings(JNIEnv *env, const char *const *values, int count)
{
    jobjectArray array = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < count; i++) {
        jstring value = (*env)->NewStringUTF(env, values[i]);
        (*env)->SetObjectArrayElement(env, array, i, value);
        (*env)->DeleteLocalRef(env, value);
    }
    return array;
}

/* Hands openconnect's IP info to establishTunnel and the interface it returns to openconnect. */
static int setup_tunnel(struct session *s)
{
    JNIEnv *env = s->env;
    const struct oc_ip_info *ip;
    const char *routes[64];
    struct oc_split_include *include;
    int dns_count = 0, route_count = 0, fd, ok;

    if (openconnect_get_ip_info(s->vpn, &ip, NULL, NULL) || !ip->addr)
        return -1;
    while (dns_count < 3 && ip->dns[dns_count])
        dns_count++;
    for (include = ip->split_includes; include && route_count < 64; include = include->next)
        routes[route_count++] = include->route;

    jstring address = (*env)->NewStringUTF(env, ip->addr);
    jstring netmask = (*env)->NewStringUTF(env, ip->netmask ? ip->netmask : "255.255.255.255");
    fd = (*env)->CallIntMethod(env, s->callbacks,
                               callback(s, "establishTunnel",
                                        "(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/String;[Ljava/lang/String;I)I"),
                               address, netmask, strings(env, ip->dns, dns_count),
                               strings(env, routes, route_count), (jint)ip->mtu);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        snprintf(s->last_error, sizeof s->last_error, "The VPN interface could not be established");
        return -1;
    }
    ok = openconnect_setup_tun_fd(s->vpn, fd) == 0;
    (*env)->CallBooleanMethod(env, s->callbacks, callback(s, "finishTunnelConfiguration", "(Z)Z"),
                              (jboolean)ok);
    (*env)->ExceptionClear(env);
    return ok ? 0 : -1;
}

/* The group of a failure, from where the session stopped and what openconnect returned. */
static int error_code(struct session *s, int ret, int connected)
{
    if (ret == -ETIMEDOUT)
        return ERROR_TIMEOUT;
    if (s->certificate_rejected)
        return ERROR_CERTIFICATE;
    if (ret == -EPERM || (!connected && s->password_sent))
        return ERROR_AUTHENTICATION;
    return ERROR_NETWORK;
}

static void run(struct session *s, const char *server)
{
    int ret, code = 0;

    openconnect_set_loglevel(s->vpn, PRG_INFO);
    openconnect_set_protect_socket_handler(s->vpn, protect_socket);
    openconnect_set_stats_handler(s->vpn, stats);
    openconnect_set_reconnected_handler(s->vpn, reconnected);

    if (openconnect_parse_url(s->vpn, server)) {
        code = ERROR_INTERNAL;
        snprintf(s->last_error, sizeof s->last_error, "Invalid server address: %s", server);
    } else if ((ret = openconnect_obtain_cookie(s->vpn)) || (ret = openconnect_make_cstp_connection(s->vpn))) {
        code = error_code(s, ret, 0);
    } else {
        openconnect_setup_dtls(s->vpn, 60);
        if (setup_tunnel(s)) {
            code = ERROR_TUNNEL;
        } else {
            call_void(s, "onNativeSessionStarted", "()V");
            ret = openconnect_mainloop(s->vpn, 30, RECONNECT_INTERVAL_MIN);
            code = error_code(s, ret, 1);
        }
    }

    pthread_mutex_lock(&command_lock);
    command_fd = -1;
    if (cancel_requested)
        code = 0;
    pthread_mutex_unlock(&command_lock);

    if (code) {
        jstring message = (*s->env)->NewStringUTF(s->env, s->last_error[0] ? s->last_error : "The VPN session failed");
        call_void(s, "onNativeError", "(ILjava/lang/String;)V", code, message);
    }
}

JNIEXPORT void JNICALL Java_com_lordetia_app_nativebridge_NativeVpnClient_nativeConnect(
    JNIEnv *env, jobject self, jstring server, jstring username, jstring password,
    jstring supplementalTrustBundle, jobject callbacks)
{
    struct session s = { .env = env, .callbacks = callbacks };
    const char *host = (*env)->GetStringUTFChars(env, server, NULL);
    s.username = (*env)->GetStringUTFChars(env, username, NULL);
    s.password = (*env)->GetStringUTFChars(env, password, NULL);
    s.trust_bundle = (*env)->GetStringUTFChars(env, supplementalTrustBundle, NULL);

    openconnect_init_ssl();
    s.vpn = openconnect_vpninfo_new(NULL, validate_peer_cert, NULL, process_auth_form, progress, &s);
    pthread_mutex_lock(&command_lock);
    command_fd = openconnect_setup_cmd_pipe(s.vpn);
    cancel_requested = 0;
    pthread_mutex_unlock(&command_lock);

    run(&s, host);
    openconnect_vpninfo_free(s.vpn);
    call_void(&s, "onNativeStopped", "()V");

    (*env)->ReleaseStringUTFChars(env, server, host);
    (*env)->ReleaseStringUTFChars(env, username, s.username);
    (*env)->ReleaseStringUTFChars(env, password, s.password);
    (*env)->ReleaseStringUTFChars(env, supplementalTrustBundle, s.trust_bundle);
}

/* Writes a command to the running session's pipe; false when no session runs. */
static jboolean send_command(char command)
{
    pthread_mutex_lock(&command_lock);
    jboolean sent = command_fd >= 0 && write(command_fd, &command, 1) == 1;
    if (sent && command == OC_CMD_CANCEL)
        cancel_requested = 1;
    pthread_mutex_unlock(&command_lock);
    return sent;
}

JNIEXPORT jboolean JNICALL Java_com_lordetia_app_nativebridge_NativeVpnClient_nativeDisconnect(JNIEnv *env, jobject self)
{
    return send_command(OC_CMD_CANCEL);
}

JNIEXPORT jboolean JNICALL Java_com_lordetia_app_nativebridge_NativeVpnClient_nativeRequestTrafficStats(JNIEnv *env, jobject self)
{
    return send_command(OC_CMD_STATS);
}
