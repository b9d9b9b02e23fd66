/*
 * Stand-in for libjeventsip, the proprietary SIP/IM native library (the SIP stack behind
 * se.nordevo.keysip.app.SipEventApp and the XMPP client behind
 * com.zalteria.sdk.android.internal.main.JNIBridge). It is not the real thing: no network traffic,
 * no media. It keeps the state a local SIP account and XMPP session would have and answers the
 * SDK's commands with the events and callbacks its Java code reads, so that code runs end to end.
 *
 * SIP side: commands arrive as Message JSON through nativeSendCommand and the answers are queued
 * for receiveEvent (one queue, one SIP stack per process, as in the real library). Besides the
 * commands the SDK sends, two extra command names raise what only the network could cause:
 *   CALL_SIMULATE_INCOMING {URI, LINE (default 0), any other params are copied into the event}
 *       an incoming call (CALL_STATE_INCOMING); while a call is up it is rejected instead
 *       (INCOMING_CALL_REJECTED, as with MAX_CALLS 1).
 *   CALL_SIMULATE_REMOTE_HANGUP {CODE (optional, >= 300 declines)}
 *       the far end ends, cancels or declines the current call. A dialled far end rings for
 *       RING_MS before it answers, so a CODE such as 404 or 486 can decline a dial before it
 *       connects.
 *
 * IM side: the JNIBridge natives answer on the calling thread through the JNIBridge callbacks
 * (which post to the SDK's UI executor themselves), except a sent message's receipts, which come
 * a moment after sendMessage has returned, on a thread of their own. Server-side operations are
 * answered only while the session is online; offline they are dropped and the SDK re-issues them
 * on reconnect.
 *
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *            -o libjeventsip.so jeventsip.c -lpthread
 */
#define _POSIX_C_SOURCE 200809L

#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define MAX_PARAMS 64

/* ---------------------------------------------------------------------------------------------
 * Common helpers
 * ------------------------------------------------------------------------------------------- */

static char *dup_str(const char *s) {
    size_t n = strlen(s) + 1;
    char *d = malloc(n);
    if (d != NULL) {
        memcpy(d, s, n);
    }
    return d;
}

/** Copy of a Java string in modified UTF-8 (what NewStringUTF takes back), NULL for null. */
static char *jstr(JNIEnv *env, jstring s) {
    const char *c;
    char *d;
    if (s == NULL) {
        return NULL;
    }
    c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c == NULL) {
        return NULL;
    }
    d = dup_str(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return d;
}

/* ---------------------------------------------------------------------------------------------
 * SIP side: messages, the event queue and the JSON reader
 * ------------------------------------------------------------------------------------------- */

/** A command or event: name, id and name/value parameters in order. */
typedef struct msg {
    char *name;
    char *id;
    int n;
    char *pn[MAX_PARAMS];
    char *pv[MAX_PARAMS];
    struct msg *next;
} msg_t;

static msg_t *msg_new(const char *name, const char *id) {
    msg_t *m = calloc(1, sizeof(msg_t));
    if (m != NULL) {
        m->name = dup_str(name != NULL ? name : "");
        m->id = dup_str(id != NULL ? id : "");
    }
    return m;
}

static void msg_add(msg_t *m, const char *name, const char *value) {
    if (m != NULL && m->n < MAX_PARAMS) {
        m->pn[m->n] = dup_str(name != NULL ? name : "");
        m->pv[m->n] = dup_str(value != NULL ? value : "");
        m->n++;
    }
}

static void msg_free(msg_t *m) {
    int i;
    if (m == NULL) {
        return;
    }
    for (i = 0; i < m->n; i++) {
        free(m->pn[i]);
        free(m->pv[i]);
    }
    free(m->name);
    free(m->id);
    free(m);
}

/** Value of the first parameter with this name, or NULL. */
static const char *msg_get(const msg_t *m, const char *name) {
    int i;
    for (i = 0; i < m->n; i++) {
        if (strcmp(m->pn[i], name) == 0) {
            return m->pv[i];
        }
    }
    return NULL;
}

static pthread_once_t q_once = PTHREAD_ONCE_INIT;
static pthread_mutex_t q_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t q_cond;
static msg_t *q_head = NULL;
static msg_t *q_tail = NULL;

static void q_init(void) {
    pthread_condattr_t attr;
    pthread_condattr_init(&attr);
    pthread_condattr_setclock(&attr, CLOCK_MONOTONIC);
    pthread_cond_init(&q_cond, &attr);
    pthread_condattr_destroy(&attr);
}

/** Appends an event; the caller holds q_lock. */
static void q_push(msg_t *m) {
    if (m == NULL) {
        return;
    }
    m->next = NULL;
    if (q_tail != NULL) {
        q_tail->next = m;
    } else {
        q_head = m;
    }
    q_tail = m;
    pthread_cond_broadcast(&q_cond);
}

static void js_ws(const char **p) {
    while (**p == ' ' || **p == '\t' || **p == '\n' || **p == '\r') {
        (*p)++;
    }
}

static int hex4(const char *s, unsigned *out) {
    unsigned v = 0;
    int i;
    for (i = 0; i < 4; i++) {
        char c = s[i];
        v <<= 4;
        if (c >= '0' && c <= '9') v |= (unsigned) (c - '0');
        else if (c >= 'a' && c <= 'f') v |= (unsigned) (c - 'a' + 10);
        else if (c >= 'A' && c <= 'F') v |= (unsigned) (c - 'A' + 10);
        else return 0;
    }
    *out = v;
    return 1;
}

/**
 * Reads a JSON string at *p (which must be at its opening quote) into modified UTF-8: each \uXXXX
 * code unit becomes its own 1-3 byte sequence (surrogates separately, U+0000 as C0 80), which is
 * what GetStringUTFChars gives and NewStringUTF takes. Returns NULL on malformed input.
 */
static char *js_string(const char **p) {
    const char *s = *p + 1;
    char *out = malloc(strlen(s) * 3 + 1);
    size_t n = 0;
    if (out == NULL) {
        return NULL;
    }
    while (*s != '"') {
        if (*s == '\0') {
            free(out);
            return NULL;
        }
        if (*s != '\\') {
            out[n++] = *s++;
            continue;
        }
        s++;
        switch (*s) {
            case 'b': out[n++] = '\b'; break;
            case 'f': out[n++] = '\f'; break;
            case 'n': out[n++] = '\n'; break;
            case 'r': out[n++] = '\r'; break;
            case 't': out[n++] = '\t'; break;
            case 'u': {
                unsigned u;
                if (!hex4(s + 1, &u)) {
                    free(out);
                    return NULL;
                }
                s += 4;
                if (u != 0 && u < 0x80) {
                    out[n++] = (char) u;
                } else if (u < 0x800) {
                    out[n++] = (char) (0xC0 | (u >> 6));
                    out[n++] = (char) (0x80 | (u & 0x3F));
                } else {
                    out[n++] = (char) (0xE0 | (u >> 12));
                    out[n++] = (char) (0x80 | ((u >> 6) & 0x3F));
                    out[n++] = (char) (0x80 | (u & 0x3F));
                }
                break;
            }
            case '\0':
                free(out);
                return NULL;
            default: /* \" \\ \/ and anything else stand for themselves */
                out[n++] = *s;
                break;
        }
        s++;
    }
    out[n] = '\0';
    *p = s + 1;
    return out;
}

/**
 * Reads any JSON value. A string, number or literal is returned as text (malloc'd); an object or
 * array is skipped and gives NULL, as does malformed input (then *ok is cleared).
 */
static char *js_value(const char **p, int *ok) {
    js_ws(p);
    if (**p == '"') {
        char *s = js_string(p);
        if (s == NULL) {
            *ok = 0;
        }
        return s;
    }
    if (**p == '{' || **p == '[') {
        int depth = 0;
        do {
            if (**p == '"') {
                free(js_value(p, ok));
                if (!*ok) {
                    return NULL;
                }
                continue;
            }
            if (**p == '{' || **p == '[') depth++;
            else if (**p == '}' || **p == ']') depth--;
            else if (**p == '\0') {
                *ok = 0;
                return NULL;
            }
            (*p)++;
        } while (depth > 0);
        return NULL;
    } else {
        const char *start = *p;
        char *s;
        while (**p != '\0' && **p != ',' && **p != '}' && **p != ']' && **p != ' '
               && **p != '\t' && **p != '\n' && **p != '\r') {
            (*p)++;
        }
        if (*p == start) {
            *ok = 0;
            return NULL;
        }
        s = malloc((size_t) (*p - start) + 1);
        if (s != NULL) {
            memcpy(s, start, (size_t) (*p - start));
            s[*p - start] = '\0';
        }
        return s;
    }
}

/** Reads one {"name":..,"value":..} element of "params" into m. */
static void js_param(const char **p, msg_t *m, int *ok) {
    char *name = NULL;
    char *value = NULL;
    (*p)++; /* '{' */
    js_ws(p);
    while (*ok && **p != '}') {
        char *key;
        char *v;
        js_ws(p);
        if (**p != '"' || (key = js_string(p)) == NULL) {
            *ok = 0;
            break;
        }
        js_ws(p);
        if (**p != ':') {
            free(key);
            *ok = 0;
            break;
        }
        (*p)++;
        v = js_value(p, ok);
        if (strcmp(key, "name") == 0) {
            free(name);
            name = v;
        } else if (strcmp(key, "value") == 0) {
            free(value);
            value = v;
        } else {
            free(v);
        }
        free(key);
        js_ws(p);
        if (**p == ',') {
            (*p)++;
        } else if (**p != '}') {
            *ok = 0;
        }
    }
    if (*ok) {
        (*p)++; /* '}' */
        if (name != NULL) {
            msg_add(m, name, value != NULL ? value : "");
        }
    }
    free(name);
    free(value);
}

/**
 * Parses a command as Message.toJson writes it: {"type":..,"name":..,"id":..,"params":[{"name":..,
 * "value":..}]}, where "params" is left out when empty. Returns NULL when it is not such an object.
 */
static msg_t *js_command(const char *json) {
    const char *p = json;
    int ok = 1;
    char *name = NULL;
    char *id = NULL;
    msg_t *params = msg_new("", "");
    msg_t *m = NULL;

    js_ws(&p);
    if (params == NULL || *p != '{') {
        msg_free(params);
        return NULL;
    }
    p++;
    js_ws(&p);
    while (ok && *p != '}') {
        char *key;
        js_ws(&p);
        if (*p != '"' || (key = js_string(&p)) == NULL) {
            ok = 0;
            break;
        }
        js_ws(&p);
        if (*p != ':') {
            free(key);
            ok = 0;
            break;
        }
        p++;
        js_ws(&p);
        if (strcmp(key, "params") == 0 && *p == '[') {
            p++;
            js_ws(&p);
            while (ok && *p != ']') {
                if (*p == '{') {
                    js_param(&p, params, &ok);
                } else {
                    free(js_value(&p, &ok));
                }
                js_ws(&p);
                if (*p == ',') {
                    p++;
                    js_ws(&p);
                } else if (*p != ']') {
                    ok = 0;
                }
            }
            if (ok) {
                p++;
            }
        } else {
            char *v = js_value(&p, &ok);
            if (strcmp(key, "name") == 0) {
                free(name);
                name = v;
            } else if (strcmp(key, "id") == 0) {
                free(id);
                id = v;
            } else {
                free(v);
            }
        }
        free(key);
        js_ws(&p);
        if (*p == ',') {
            p++;
        } else if (*p != '}') {
            ok = 0;
        }
    }
    if (ok && name != NULL) {
        m = msg_new(name, id);
        if (m != NULL) {
            int i;
            for (i = 0; i < params->n; i++) {
                msg_add(m, params->pn[i], params->pv[i]);
            }
        }
    }
    free(name);
    free(id);
    msg_free(params);
    return m;
}

/* ---------------------------------------------------------------------------------------------
 * SIP side: the stack's state and command handling (all under q_lock)
 * ------------------------------------------------------------------------------------------- */

enum { CALL_IDLE, CALL_INCOMING, CALL_RINGING, CALL_ACTIVE };

/** How long a dialled far end rings before it answers, in ms. */
#define RING_MS 2000

static struct {
    int started;    /* APP_START seen, no APP_STOP since */
    int account;    /* APP_ADD_ACCOUNT_CONFIG seen */
    int registered;
    int call;
    int hold;
    char line[16];
    char uri[512];
} sip;

static void sip_registered(const char *id) {
    msg_t *e = msg_new("ACCOUNT_STATE", id);
    sip.registered = 1;
    msg_add(e, "ACCOUNT", "0");
    msg_add(e, "REG_STATE", "REG_STATE_REGISTERED");
    q_push(e);
}

/** CALL_STATE event for the current call, with optional extra params copied from src. */
static void sip_call_event(const char *id, const char *state, const char *media, int status,
                           const msg_t *src) {
    char code[16];
    msg_t *e = msg_new("CALL_STATE", id);
    snprintf(code, sizeof(code), "%d", status);
    msg_add(e, "CALL_STATE", state);
    msg_add(e, "MEDIA_STATE", media);
    msg_add(e, "SIP_STATUS", code);
    msg_add(e, "REMOTE_URI", sip.uri);
    msg_add(e, "LINE", sip.line);
    if (src != NULL) {
        int i;
        for (i = 0; i < src->n; i++) {
            if (strcmp(src->pn[i], "URI") != 0 && strcmp(src->pn[i], "LINE") != 0) {
                msg_add(e, src->pn[i], src->pv[i]);
            }
        }
    }
    q_push(e);
}

/** Ends the current call with ON_HOOK (preceded by DECLINED for a status of 300 or more). */
static void sip_end_call(const char *id, int status, int declined) {
    if (declined) {
        sip_call_event(id, "CALL_STATE_DECLINED", "MEDIA_INACTIVE", status, NULL);
    }
    sip_call_event(id, "CALL_STATE_ON_HOOK", "MEDIA_INACTIVE", status, NULL);
    sip.call = CALL_IDLE;
    sip.hold = 0;
}

/** The same params under another event name (acknowledgements of settings). */
static void sip_echo(const char *event, const msg_t *cmd) {
    msg_t *e = msg_new(event, cmd->id);
    int i;
    for (i = 0; i < cmd->n; i++) {
        msg_add(e, cmd->pn[i], cmd->pv[i]);
    }
    q_push(e);
}

static void sip_error(const char *event, const msg_t *cmd) {
    msg_t *e = msg_new(event, cmd->id);
    msg_add(e, "COMMAND", cmd->name);
    q_push(e);
}

static void sip_set_call(const msg_t *cmd) {
    const char *uri = msg_get(cmd, "URI");
    const char *line = msg_get(cmd, "LINE");
    snprintf(sip.uri, sizeof(sip.uri), "%s", uri != NULL ? uri : "");
    snprintf(sip.line, sizeof(sip.line), "%s", (line != NULL && *line != '\0') ? line : "0");
    sip.hold = 0;
}

/** Counts the dials, so that a far end answers only the dial it rang for. */
static unsigned long dial_count = 0;

typedef struct {
    unsigned long dial;
    char *id;
} answer_t;

/** Thread of a ringing far end: after RING_MS it answers, unless its call has ended meanwhile. */
static void *sip_answer_later(void *arg) {
    answer_t *a = arg;
    struct timespec ring = {RING_MS / 1000, (RING_MS % 1000) * 1000000L};
    nanosleep(&ring, NULL);
    pthread_mutex_lock(&q_lock);
    if (sip.call == CALL_RINGING && dial_count == a->dial) {
        sip.call = CALL_ACTIVE;
        sip_call_event(a->id, "CALL_STATE_IN_CALL", "MEDIA_ACTIVE", 200, NULL);
    }
    pthread_mutex_unlock(&q_lock);
    free(a->id);
    free(a);
    return NULL;
}

static void sip_command(const msg_t *cmd) {
    const char *n = cmd->name;
    const char *id = cmd->id;

    if (strcmp(n, "APP_ADD_ACCOUNT_CONFIG") == 0) {
        sip.account = 1;
        if (sip.started) {
            sip_registered(id);
        }
    } else if (strcmp(n, "APP_START") == 0) {
        sip.started = 1;
        q_push(msg_new("APP_STARTED", id));
        if (sip.account) {
            sip_registered(id);
        }
    } else if (strcmp(n, "APP_STOP") == 0) {
        if (sip.call != CALL_IDLE) {
            sip_end_call(id, 200, 0);
        }
        if (sip.registered) {
            msg_t *e = msg_new("ACCOUNT_STATE", id);
            msg_add(e, "ACCOUNT", "0");
            msg_add(e, "REG_STATE", "REG_STATE_UNREGISTERED");
            q_push(e);
        }
        if (sip.started) {
            q_push(msg_new("APP_STOPPED", id));
        }
        /* the configured account stays: APP_START registers it again */
        sip.started = sip.registered = 0;
    } else if (strcmp(n, "APP_IP_CHANGED") == 0 || strcmp(n, "ACCOUNT_SEND_KEEP_ALIVE") == 0) {
        /* both make the stack register again */
        if (sip.started && sip.account) {
            sip_registered(id);
        }
    } else if (strcmp(n, "CALL_DIAL") == 0) {
        if (!sip.started || sip.call != CALL_IDLE) {
            sip_error("ERR_COMMAND_FAILED", cmd);
        } else {
            /* the far end rings, then answers on a thread of its own after RING_MS */
            answer_t *a = malloc(sizeof(answer_t));
            pthread_t t;
            sip_set_call(cmd);
            sip.call = CALL_RINGING;
            sip_call_event(id, "CALL_STATE_CALLING", "MEDIA_INACTIVE", 180, NULL);
            if (a != NULL) {
                a->dial = ++dial_count;
                a->id = dup_str(id);
                if (pthread_create(&t, NULL, sip_answer_later, a) == 0) {
                    pthread_detach(t);
                } else {
                    free(a->id);
                    free(a);
                }
            }
        }
    } else if (strcmp(n, "CALL_ANSWER") == 0) {
        /* CODE 180 only rings; no CODE means 200 */
        const char *c = msg_get(cmd, "CODE");
        int code = (c != NULL && *c != '\0') ? atoi(c) : 200;
        if (sip.call != CALL_INCOMING) {
            sip_error("ERR_COMMAND_FAILED", cmd);
        } else if (code >= 200 && code < 300) {
            sip.call = CALL_ACTIVE;
            sip_call_event(id, "CALL_STATE_IN_CALL", "MEDIA_ACTIVE", 200, NULL);
        } else if (code >= 300) {
            sip_end_call(id, code, 0);
        }
    } else if (strcmp(n, "CALL_HANGUP") == 0) {
        if (sip.call != CALL_IDLE) {
            sip_end_call(id, 200, 0);
        }
    } else if (strcmp(n, "CALL_HOLD") == 0) {
        const char *h = msg_get(cmd, "HOLD");
        if (sip.call != CALL_ACTIVE) {
            sip_error("ERR_COMMAND_FAILED", cmd);
        } else {
            sip.hold = (h != NULL && strcmp(h, "1") == 0);
            sip_call_event(id, "CALL_STATE_IN_CALL", sip.hold ? "MEDIA_LOCAL_HOLD" : "MEDIA_ACTIVE",
                           200, NULL);
        }
    } else if (strcmp(n, "CALL_SEND_DTMF") == 0) {
        if (sip.call != CALL_ACTIVE) {
            sip_error("ERR_COMMAND_FAILED", cmd);
        } else {
            const char *d = msg_get(cmd, "DIGITS");
            msg_t *e = msg_new("CALL_DTMF", id);
            msg_add(e, "DIGITS", d != NULL ? d : "");
            msg_add(e, "LINE", sip.line);
            q_push(e);
        }
    } else if (strcmp(n, "AUDIO_SET_MUTE") == 0) {
        const char *v = msg_get(cmd, "MUTE");
        msg_t *e = msg_new("AUDIO_MUTE", id);
        msg_add(e, "MUTED", (v != NULL && strcmp(v, "1") == 0) ? "1" : "0");
        q_push(e);
    } else if (strcmp(n, "AUDIO_SET_LEVEL") == 0) {
        sip_echo("AUDIO_LEVEL", cmd);
    } else if (strcmp(n, "CODEC_SET_PRIO") == 0) {
        sip_echo("CODEC_PRIO", cmd);
    } else if (strcmp(n, "MODE_SET") == 0) {
        sip_echo("MODE", cmd);
    } else if (strcmp(n, "CALL_SIMULATE_INCOMING") == 0) {
        if (sip.call != CALL_IDLE) {
            /* one call at a time (MAX_CALLS 1): the stack turns the second one away */
            const char *uri = msg_get(cmd, "URI");
            msg_t *e = msg_new("INCOMING_CALL_REJECTED", id);
            int i;
            msg_add(e, "REMOTE_URI", uri != NULL ? uri : "");
            for (i = 0; i < cmd->n; i++) {
                if (strcmp(cmd->pn[i], "URI") != 0 && strcmp(cmd->pn[i], "LINE") != 0) {
                    msg_add(e, cmd->pn[i], cmd->pv[i]);
                }
            }
            q_push(e);
        } else if (!sip.registered) {
            sip_error("ERR_COMMAND_FAILED", cmd);
        } else {
            sip_set_call(cmd);
            sip.call = CALL_INCOMING;
            sip_call_event(id, "CALL_STATE_INCOMING", "MEDIA_INACTIVE", 100, cmd);
        }
    } else if (strcmp(n, "CALL_SIMULATE_REMOTE_HANGUP") == 0) {
        const char *c = msg_get(cmd, "CODE");
        int code = (c != NULL && *c != '\0') ? atoi(c) : 0;
        if (sip.call == CALL_IDLE) {
            sip_error("ERR_COMMAND_FAILED", cmd);
        } else if (code >= 300) {
            sip_end_call(id, code, 1);
        } else {
            /* BYE in a call, CANCEL (487 Request Terminated) while it still rings */
            sip_end_call(id, sip.call == CALL_INCOMING ? 487 : 200, 0);
        }
    } else if (strcmp(n, "APP_SET_LOG_CONFIG") != 0 && strcmp(n, "APP_SET_MEDIA_CONFIG") != 0
               && strcmp(n, "APP_SET_UA_CONFIG") != 0 && strcmp(n, "APP_SET_CONNECTION_TYPE") != 0
               && strcmp(n, "CALL_ENABLE_VIDEO") != 0 && strcmp(n, "START_RECORDING") != 0
               && strcmp(n, "STOP_RECORDING") != 0 && strncmp(n, "VID_", 4) != 0) {
        sip_error("ERR_BAD_COMMAND", cmd);
    }
    /* the settings, recording and video commands above are taken without an answer */
}

/* ---------------------------------------------------------------------------------------------
 * SIP side: se.nordevo.keysip.app.SipEventApp natives
 * ------------------------------------------------------------------------------------------- */

static jfieldID native_obj_field(JNIEnv *env) {
    jclass cls = (*env)->FindClass(env, "se/nordevo/keysip/app/SipEventApp");
    jfieldID f;
    if (cls == NULL) {
        return NULL;
    }
    f = (*env)->GetFieldID(env, cls, "native_obj", "J");
    (*env)->DeleteLocalRef(env, cls);
    return f;
}

JNIEXPORT void JNICALL Java_se_nordevo_keysip_app_SipEventApp_createNativeObject(JNIEnv *env, jobject thiz) {
    jfieldID f = native_obj_field(env);
    pthread_once(&q_once, q_init);
    if (f != NULL && (*env)->GetLongField(env, thiz, f) == 0) {
        (*env)->SetLongField(env, thiz, f, (jlong) (intptr_t) &sip);
    }
}

JNIEXPORT void JNICALL Java_se_nordevo_keysip_app_SipEventApp_destroyNativeObject(JNIEnv *env, jobject thiz) {
    jfieldID f = native_obj_field(env);
    if (f == NULL) {
        return;
    }
    if ((*env)->GetLongField(env, thiz, f) != 0) {
        /* the stack is torn down; events already queued stay for the reader */
        pthread_mutex_lock(&q_lock);
        memset(&sip, 0, sizeof(sip));
        pthread_mutex_unlock(&q_lock);
        (*env)->SetLongField(env, thiz, f, (jlong) 0);
    }
}

JNIEXPORT void JNICALL Java_se_nordevo_keysip_app_SipEventApp_nativeSendCommand(JNIEnv *env, jobject thiz,
        jstring input, jint session) {
    char *json = jstr(env, input);
    msg_t *cmd;
    (void) thiz;
    (void) session;
    if (json == NULL) {
        return;
    }
    pthread_once(&q_once, q_init);
    cmd = js_command(json);
    free(json);
    pthread_mutex_lock(&q_lock);
    if (cmd != NULL) {
        sip_command(cmd);
    } else {
        msg_t *e = msg_new("ERR_BAD_COMMAND", "");
        msg_add(e, "COMMAND", "");
        q_push(e);
    }
    pthread_mutex_unlock(&q_lock);
    msg_free(cmd);
}

JNIEXPORT void JNICALL Java_se_nordevo_keysip_app_SipEventApp_nativesetIncomingVideoSurface(JNIEnv *env,
        jobject thiz, jint session, jobject surface) {
    /* no video is rendered by the stand-in */
    (void) env; (void) thiz; (void) session; (void) surface;
}

JNIEXPORT void JNICALL Java_se_nordevo_keysip_app_SipEventApp_nativesetPreviewVideoSurface(JNIEnv *env,
        jobject thiz, jint session, jobject surface) {
    (void) env; (void) thiz; (void) session; (void) surface;
}

/**
 * Waits up to timeout ms (a negative timeout waits without end) for the next event and returns it
 * as a Message of type "KEYSIP", or null on timeout.
 */
JNIEXPORT jobject JNICALL Java_se_nordevo_keysip_app_SipEventApp_receiveEvent(JNIEnv *env, jobject thiz,
        jint timeout) {
    jclass mc, pc;
    jmethodID mctor, madd, pctor;
    struct timespec deadline;
    msg_t *m;
    jobject result;
    jstring type, name, id;
    int i;
    (void) thiz;

    mc = (*env)->FindClass(env, "se/nordevo/keymessages/Message");
    if (mc == NULL) {
        return NULL;
    }
    pc = (*env)->FindClass(env, "se/nordevo/keymessages/MessageParam");
    if (pc == NULL) {
        return NULL;
    }
    mctor = (*env)->GetMethodID(env, mc, "<init>", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    madd = (*env)->GetMethodID(env, mc, "addParam", "(Lse/nordevo/keymessages/MessageParam;)V");
    pctor = (*env)->GetMethodID(env, pc, "<init>", "(Ljava/lang/String;Ljava/lang/String;)V");
    if (mctor == NULL || madd == NULL || pctor == NULL) {
        return NULL;
    }

    pthread_once(&q_once, q_init);
    clock_gettime(CLOCK_MONOTONIC, &deadline);
    if (timeout > 0) {
        deadline.tv_sec += timeout / 1000;
        deadline.tv_nsec += (long) (timeout % 1000) * 1000000L;
        if (deadline.tv_nsec >= 1000000000L) {
            deadline.tv_sec++;
            deadline.tv_nsec -= 1000000000L;
        }
    }
    pthread_mutex_lock(&q_lock);
    while (q_head == NULL) {
        if (timeout < 0) {
            pthread_cond_wait(&q_cond, &q_lock);
        } else if (timeout == 0 || pthread_cond_timedwait(&q_cond, &q_lock, &deadline) != 0) {
            if (q_head == NULL) {
                break;
            }
        }
    }
    m = q_head;
    if (m != NULL) {
        q_head = m->next;
        if (q_head == NULL) {
            q_tail = NULL;
        }
    }
    pthread_mutex_unlock(&q_lock);
    if (m == NULL) {
        return NULL;
    }

    type = (*env)->NewStringUTF(env, "KEYSIP");
    name = (*env)->NewStringUTF(env, m->name);
    id = (*env)->NewStringUTF(env, m->id);
    result = (type && name && id) ? (*env)->NewObject(env, mc, mctor, type, name, id) : NULL;
    for (i = 0; result != NULL && i < m->n; i++) {
        jstring pn = (*env)->NewStringUTF(env, m->pn[i]);
        jstring pv = (*env)->NewStringUTF(env, m->pv[i]);
        jobject param = (pn && pv) ? (*env)->NewObject(env, pc, pctor, pn, pv) : NULL;
        if (param == NULL) {
            result = NULL;
            break;
        }
        (*env)->CallVoidMethod(env, result, madd, param);
        (*env)->DeleteLocalRef(env, param);
        (*env)->DeleteLocalRef(env, pn);
        (*env)->DeleteLocalRef(env, pv);
        if ((*env)->ExceptionCheck(env)) {
            result = NULL;
        }
    }
    msg_free(m);
    return result;
}

/* ---------------------------------------------------------------------------------------------
 * IM side: session state, the chats the session knows, and callbacks into JNIBridge
 * ------------------------------------------------------------------------------------------- */

typedef struct chat {
    char *jid;
    int group;
    char *name;
    char *description;
    char *avatar;
    char *members;      /* comma-separated member jids of a group */
    int messages;       /* messages sent to it in this session */
    double updated;     /* time of the last room configuration change, s */
    struct chat *next;
} chat_t;

static pthread_mutex_t im_lock = PTHREAD_MUTEX_INITIALIZER;
static chat_t *im_chats = NULL;
static int im_started = 0;  /* startIMService(Ex) seen, no stopIMService since */
static int im_online = 0;   /* started and the network is up */
static char im_domain[256] = "";
static long long im_last_archive = 0;

static double now_seconds(void) {
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    return (double) ts.tv_sec + (double) ts.tv_nsec / 1e9;
}

/** A new server archive id (epoch microseconds, strictly increasing) and its time in seconds. */
static double next_archive_id(char *buf, size_t size) {
    struct timespec ts;
    long long us;
    clock_gettime(CLOCK_REALTIME, &ts);
    us = (long long) ts.tv_sec * 1000000LL + ts.tv_nsec / 1000;
    pthread_mutex_lock(&im_lock);
    if (us <= im_last_archive) {
        us = im_last_archive + 1;
    }
    im_last_archive = us;
    pthread_mutex_unlock(&im_lock);
    snprintf(buf, size, "%lld", us);
    return (double) us / 1e6;
}

/** The chat with this jid; the caller holds im_lock. */
static chat_t *chat_find(const char *jid) {
    chat_t *c;
    for (c = im_chats; c != NULL && jid != NULL; c = c->next) {
        if (strcmp(c->jid, jid) == 0) {
            return c;
        }
    }
    return NULL;
}

/** The chat with this jid, added when new; the caller holds im_lock. */
static chat_t *chat_add(const char *jid, int group) {
    chat_t *c = chat_find(jid);
    if (c == NULL && (c = calloc(1, sizeof(chat_t))) != NULL) {
        c->jid = dup_str(jid);
        c->group = group;
        c->name = dup_str("");
        c->description = dup_str("");
        c->avatar = dup_str("");
        c->members = dup_str("");
        c->updated = now_seconds();
        c->next = im_chats;
        im_chats = c;
    }
    return c;
}

static void chat_remove(const char *jid) {
    chat_t **pp;
    for (pp = &im_chats; *pp != NULL; pp = &(*pp)->next) {
        if (strcmp((*pp)->jid, jid) == 0) {
            chat_t *c = *pp;
            *pp = c->next;
            free(c->jid);
            free(c->name);
            free(c->description);
            free(c->avatar);
            free(c->members);
            free(c);
            return;
        }
    }
}

static void set_field(char **field, const char *value) {
    char *d = dup_str(value != NULL ? value : "");
    if (d != NULL) {
        free(*field);
        *field = d;
    }
}

/** "+4670..." or "4670..." gives "4670...@domain" (the bare number while no domain is known). */
static char *user_jid(const char *user) {
    size_t n;
    char *jid;
    if (*user == '+') {
        user++;
    }
    if (strchr(user, '@') != NULL || im_domain[0] == '\0') {
        return dup_str(user);
    }
    n = strlen(user) + strlen(im_domain) + 2;
    jid = malloc(n);
    if (jid != NULL) {
        snprintf(jid, n, "%s@%s", user, im_domain);
    }
    return jid;
}

/** Adds the jids of a String[] of numbers to a group's member list; the caller holds im_lock. */
static void chat_add_members(JNIEnv *env, chat_t *c, jobjectArray numbers) {
    jsize i, len = numbers != NULL ? (*env)->GetArrayLength(env, numbers) : 0;
    for (i = 0; i < len; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, numbers, i);
        char *num = jstr(env, s);
        char *jid = (num != NULL && *num != '\0') ? user_jid(num) : NULL;
        if (jid != NULL) {
            size_t n = strlen(c->members) + strlen(jid) + 2;
            char *m = malloc(n);
            if (m != NULL) {
                snprintf(m, n, "%s%s%s", c->members, *c->members ? "," : "", jid);
                free(c->members);
                c->members = m;
            }
        }
        free(jid);
        free(num);
        (*env)->DeleteLocalRef(env, s);
    }
}

/** Calls a void method of the JNIBridge object; false when it is missing or threw. */
static int call_back(JNIEnv *env, jobject bridge, const char *name, const char *sig, ...) {
    jclass cls = (*env)->GetObjectClass(env, bridge);
    jmethodID mid = (*env)->GetMethodID(env, cls, name, sig);
    va_list ap;
    (*env)->DeleteLocalRef(env, cls);
    if (mid == NULL) {
        return 0;
    }
    va_start(ap, sig);
    (*env)->CallVoidMethodV(env, bridge, mid, ap);
    va_end(ap);
    return !(*env)->ExceptionCheck(env);
}

/** onMessageStateChanged(address, messageId, archiveId, archiveTime, state). */
static int state_changed(JNIEnv *env, jobject bridge, const char *address, jstring msgId,
                         const char *archiveId, double when, int state) {
    jstring a = (*env)->NewStringUTF(env, address);
    jstring r = (*env)->NewStringUTF(env, archiveId);
    int ok = a != NULL && r != NULL
             && call_back(env, bridge, "onMessageStateChanged",
                          "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;DI)V",
                          a, msgId, r, (jdouble) when, (jint) state);
    (*env)->DeleteLocalRef(env, a);
    (*env)->DeleteLocalRef(env, r);
    return ok;
}

/* ZKMessage.ZKMessageState ordinals */
#define STATE_SENT 1
#define STATE_DELIVERED 2

/* ---------------------------------------------------------------------------------------------
 * IM side: com.zalteria.sdk.android.internal.main.JNIBridge natives
 * ------------------------------------------------------------------------------------------- */

#define BRIDGE(name) Java_com_zalteria_sdk_android_internal_main_JNIBridge_##name

JNIEXPORT void JNICALL BRIDGE(initializeIMLocalStorage)(JNIEnv *env, jobject thiz, jstring fullPath) {
    /* the stand-in keeps its state in memory only */
    (void) env; (void) thiz; (void) fullPath;
}

/**
 * Connector.startIMService passes, by position: jid, user name, password, device id, domain,
 * server, port, md5 file path, 443. The domain names the peer jids; the jid's own domain is the
 * fallback.
 */
static jboolean im_start(JNIEnv *env, jobject thiz, jstring jid, jstring domain) {
    char *d = jstr(env, domain);
    char *j = jstr(env, jid);
    const char *use = (d != NULL && *d != '\0') ? d
                      : (j != NULL && strchr(j, '@') != NULL) ? strchr(j, '@') + 1 : NULL;
    pthread_mutex_lock(&im_lock);
    if (use != NULL) {
        snprintf(im_domain, sizeof(im_domain), "%s", use);
    }
    im_started = 1;
    im_online = 1;
    pthread_mutex_unlock(&im_lock);
    free(d);
    free(j);
    call_back(env, thiz, "onXMPPConnected", "()V");
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL BRIDGE(startIMService)(JNIEnv *env, jobject thiz, jstring host, jstring user,
        jstring password, jstring serviceName, jstring securityToken, jstring xmppDeviceId, jint enablePush,
        jstring pushURL) {
    (void) user; (void) password; (void) serviceName; (void) xmppDeviceId; (void) enablePush; (void) pushURL;
    return im_start(env, thiz, host, securityToken);
}

JNIEXPORT jboolean JNICALL BRIDGE(startIMServiceEx)(JNIEnv *env, jobject thiz, jstring host, jstring user,
        jstring password, jstring serviceName, jstring securityToken, jstring xmppDeviceId, jint enablePush,
        jstring pushURL, jint allowSelfSignedCertificate) {
    (void) user; (void) password; (void) serviceName; (void) xmppDeviceId; (void) enablePush; (void) pushURL;
    (void) allowSelfSignedCertificate;
    return im_start(env, thiz, host, securityToken);
}

JNIEXPORT void JNICALL BRIDGE(stopIMService)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&im_lock);
    im_started = 0;
    im_online = 0;
    pthread_mutex_unlock(&im_lock);
    call_back(env, thiz, "onXMPPDisconnected", "()V");
}

JNIEXPORT void JNICALL BRIDGE(changeNetworkState)(JNIEnv *env, jobject thiz, jboolean connected) {
    int was, now;
    pthread_mutex_lock(&im_lock);
    was = im_online;
    im_online = im_started && connected;
    now = im_online;
    pthread_mutex_unlock(&im_lock);
    if (was && !now) {
        call_back(env, thiz, "onXMPPDisconnected", "()V");
    } else if (!was && now) {
        call_back(env, thiz, "onXMPPConnected", "()V");
    }
}

JNIEXPORT void JNICALL BRIDGE(getRoomParticipants)(JNIEnv *env, jobject thiz, jstring chatJid) {
    /* JNIBridge has no callback that carries a participant list */
    (void) env; (void) thiz; (void) chatJid;
}

/** Answers for the group rooms this session knows with onRoomConfigurationReceived. */
JNIEXPORT void JNICALL BRIDGE(getRoomConfiguration)(JNIEnv *env, jobject thiz, jstring chatJid) {
    char *jid = jstr(env, chatJid);
    char *name = NULL;
    char *avatar = NULL;
    double updated = 0;
    chat_t *c;
    pthread_mutex_lock(&im_lock);
    c = chat_find(jid);
    if (im_online && c != NULL && c->group) {
        name = dup_str(c->name);
        avatar = dup_str(c->avatar);
        updated = c->updated;
    }
    pthread_mutex_unlock(&im_lock);
    if (name != NULL && avatar != NULL) {
        jstring n = (*env)->NewStringUTF(env, name);
        jstring a = (*env)->NewStringUTF(env, avatar);
        if (n != NULL && a != NULL) {
            call_back(env, thiz, "onRoomConfigurationReceived",
                      "(Ljava/lang/String;DLjava/lang/String;Ljava/lang/String;)V",
                      chatJid, (jdouble) updated, n, a);
        }
    }
    free(name);
    free(avatar);
    free(jid);
}

/** The receipts for one sent message: what receipts_later needs once sendMessage has returned. */
typedef struct receipts {
    JavaVM *vm;
    jobject bridge;     /* global references */
    jstring msg_id;
    char *jid;
    char *members;      /* a group's member jids, or NULL */
} receipts_t;

/**
 * The server's answers come later, on a thread of their own: Sent, then Delivered (in a group,
 * one receipt per member). Sent inside sendMessage, they would reach the SDK before the message
 * is handed to the screen, and the open chat would miss them.
 */
static void *receipts_later(void *arg) {
    receipts_t *r = arg;
    JNIEnv *env;
    char archive[32];
    double when;
    struct timespec pause = {0, 100 * 1000000L};
    nanosleep(&pause, NULL);
    if ((*r->vm)->AttachCurrentThreadAsDaemon(r->vm, (void **) &env, NULL) == JNI_OK) {
        when = next_archive_id(archive, sizeof(archive));
        if (state_changed(env, r->bridge, r->jid, r->msg_id, archive, when, STATE_SENT)) {
            if (r->members != NULL) {
                char *save = NULL;
                char *m = strtok_r(r->members, ",", &save);
                while (m != NULL && state_changed(env, r->bridge, m, r->msg_id, archive, when, STATE_DELIVERED)) {
                    m = strtok_r(NULL, ",", &save);
                }
            } else {
                state_changed(env, r->bridge, r->jid, r->msg_id, archive, when, STATE_DELIVERED);
            }
        }
        (*env)->ExceptionClear(env);
        (*env)->DeleteGlobalRef(env, r->bridge);
        (*env)->DeleteGlobalRef(env, r->msg_id);
        (*r->vm)->DetachCurrentThread(r->vm);
    }
    free(r->members);
    free(r->jid);
    free(r);
    return NULL;
}

/**
 * The callers pass (chat jid, message id, builder, isGroup, isSMS). While online the server takes
 * the message (Sent) and the recipient gets it (Delivered), reported by receipts_later after this
 * returns. Offline nothing comes back and the message stays Sending for the SDK to resend.
 */
JNIEXPORT void JNICALL BRIDGE(sendMessage)(JNIEnv *env, jobject thiz, jstring chatId, jstring to,
        jobject message, jboolean isBinaryData, jboolean isFreeSMS) {
    char *jid = jstr(env, chatId);
    char *members = NULL;
    int online;
    chat_t *c;
    receipts_t *r;
    pthread_t thread;
    (void) message;
    (void) isFreeSMS;
    if (jid == NULL || to == NULL) {
        free(jid);
        return;
    }
    pthread_mutex_lock(&im_lock);
    online = im_online;
    if (online) {
        c = chat_add(jid, isBinaryData ? 1 : 0);
        if (c != NULL) {
            c->messages++;
            if (isBinaryData && *c->members) {
                members = dup_str(c->members);
            }
        }
    }
    pthread_mutex_unlock(&im_lock);
    r = online ? calloc(1, sizeof(receipts_t)) : NULL;
    if (r != NULL && (*env)->GetJavaVM(env, &r->vm) == 0) {
        r->bridge = (*env)->NewGlobalRef(env, thiz);
        r->msg_id = (jstring) (*env)->NewGlobalRef(env, to);
        r->jid = jid;
        r->members = members;
        if (pthread_create(&thread, NULL, receipts_later, r) == 0) {
            pthread_detach(thread);
            return;
        }
        (*env)->DeleteGlobalRef(env, r->bridge);
        (*env)->DeleteGlobalRef(env, r->msg_id);
    }
    free(r);
    free(members);
    free(jid);
}

JNIEXPORT jboolean JNICALL BRIDGE(isUserReinstalling)(JNIEnv *env, jobject thiz) {
    /* the stand-in server keeps no record of earlier installs */
    (void) env; (void) thiz;
    return JNI_FALSE;
}

/* Chat states and receipts go to the peer; nothing comes back to this device. */

JNIEXPORT void JNICALL BRIDGE(resendDeliveryReceipt)(JNIEnv *env, jobject thiz, jstring to, jstring messageId,
        jstring type, jboolean isFreeChat) {
    (void) env; (void) thiz; (void) to; (void) messageId; (void) type; (void) isFreeChat;
}

JNIEXPORT void JNICALL BRIDGE(sendComposingChatState)(JNIEnv *env, jobject thiz, jstring chatId,
        jboolean boundToGroupChat) {
    (void) env; (void) thiz; (void) chatId; (void) boundToGroupChat;
}

JNIEXPORT void JNICALL BRIDGE(sendFinishedComposingChatState)(JNIEnv *env, jobject thiz, jstring chatId,
        jboolean boundToGroupChat) {
    (void) env; (void) thiz; (void) chatId; (void) boundToGroupChat;
}

JNIEXPORT void JNICALL BRIDGE(sendDeliveryReceipt)(JNIEnv *env, jobject thiz, jstring chatId, jstring to,
        jstring type, jboolean isFreeChat) {
    (void) env; (void) thiz; (void) chatId; (void) to; (void) type; (void) isFreeChat;
}

JNIEXPORT void JNICALL BRIDGE(sendDisplayOrReadReceipt)(JNIEnv *env, jobject thiz, jstring chatId, jstring to,
        jstring type, jdouble timestamp, jboolean isGroupChat, jstring status) {
    (void) env; (void) thiz; (void) chatId; (void) to; (void) type; (void) timestamp; (void) isGroupChat;
    (void) status;
}

JNIEXPORT void JNICALL BRIDGE(sendAckedReceipt)(JNIEnv *env, jobject thiz, jstring chatId, jstring to,
        jstring type, jdouble timestamp, jboolean isGroupChat, jstring status) {
    (void) env; (void) thiz; (void) chatId; (void) to; (void) type; (void) timestamp; (void) isGroupChat;
    (void) status;
}

JNIEXPORT void JNICALL BRIDGE(sendReserved1Receipt)(JNIEnv *env, jobject thiz, jstring chatId, jstring to,
        jstring msgServerId, jdouble timestamp) {
    (void) env; (void) thiz; (void) chatId; (void) to; (void) msgServerId; (void) timestamp;
}

JNIEXPORT void JNICALL BRIDGE(sendReserved2Receipt)(JNIEnv *env, jobject thiz, jstring chatId, jstring to,
        jstring type, jdouble timestamp) {
    (void) env; (void) thiz; (void) chatId; (void) to; (void) type; (void) timestamp;
}

JNIEXPORT void JNICALL BRIDGE(sendExpiredReceipt)(JNIEnv *env, jobject thiz, jstring messageID,
        jstring fromDomain, jstring token, jdouble archiveRequestId) {
    (void) env; (void) thiz; (void) messageID; (void) fromDomain; (void) token; (void) archiveRequestId;
}

/**
 * A one-to-one chat needs nothing from the server: its id is the peer's number without '+' (the
 * part before '@' of the peer's jid, which is how the SDK finds the chat a typing event names).
 */
JNIEXPORT jstring JNICALL BRIDGE(createPeerToPeerChat)(JNIEnv *env, jobject thiz, jstring user) {
    char *u = jstr(env, user);
    char *jid = NULL;
    jstring result = NULL;
    (void) thiz;
    if (u != NULL && *u != '\0') {
        pthread_mutex_lock(&im_lock);
        jid = dup_str(*u == '+' ? u + 1 : u);
        if (jid != NULL) {
            chat_add(jid, 0);
        }
        pthread_mutex_unlock(&im_lock);
    }
    if (jid != NULL) {
        result = (*env)->NewStringUTF(env, jid);
    }
    free(jid);
    free(u);
    return result;
}

/** Creates a room on the conference service and reports it with onChatCreated (state Created). */
JNIEXPORT jstring JNICALL BRIDGE(createGroupChat)(JNIEnv *env, jobject thiz, jobjectArray filteredJidList) {
    char id[32];
    char jid[320];
    chat_t *c;
    jstring result;
    next_archive_id(id, sizeof(id));
    pthread_mutex_lock(&im_lock);
    snprintf(jid, sizeof(jid), "room%s@conference.%s", id, im_domain[0] ? im_domain : "localhost");
    c = chat_add(jid, 1);
    if (c != NULL) {
        chat_add_members(env, c, filteredJidList);
    }
    pthread_mutex_unlock(&im_lock);
    result = (*env)->NewStringUTF(env, jid);
    if (result != NULL) {
        jstring empty = (*env)->NewStringUTF(env, "");
        if (empty != NULL) {
            call_back(env, thiz, "onChatCreated", "(Ljava/lang/String;Ljava/lang/String;ZI)V",
                      result, empty, JNI_FALSE, (jint) 1);
        }
    }
    return result;
}

JNIEXPORT void JNICALL BRIDGE(addParticipantsToGroupChat)(JNIEnv *env, jobject thiz, jstring jid,
        jobjectArray filteredJidList) {
    char *j = jstr(env, jid);
    chat_t *c;
    (void) thiz;
    pthread_mutex_lock(&im_lock);
    c = im_online ? chat_find(j) : NULL;
    if (c != NULL && c->group) {
        chat_add_members(env, c, filteredJidList);
    }
    pthread_mutex_unlock(&im_lock);
    free(j);
}

JNIEXPORT void JNICALL BRIDGE(leaveChat)(JNIEnv *env, jobject thiz, jstring chatId) {
    /* this session is out of the room; JNIBridge has no callback confirming a leave */
    char *j = jstr(env, chatId);
    (void) thiz;
    pthread_mutex_lock(&im_lock);
    if (im_online && j != NULL) {
        chat_remove(j);
    }
    pthread_mutex_unlock(&im_lock);
    free(j);
}

/** The server deletes the chat and confirms with onChatDeletedOnServer. */
JNIEXPORT void JNICALL BRIDGE(deleteChat)(JNIEnv *env, jobject thiz, jstring chatId, jboolean autoDeleted) {
    char *j = jstr(env, chatId);
    int online;
    (void) autoDeleted;
    pthread_mutex_lock(&im_lock);
    online = im_online;
    if (online && j != NULL) {
        chat_remove(j);
    }
    pthread_mutex_unlock(&im_lock);
    if (online && j != NULL) {
        call_back(env, thiz, "onChatDeletedOnServer", "(Ljava/lang/String;D)V", chatId,
                  (jdouble) now_seconds());
    }
    free(j);
}

/** The callers pass (chat jid, url). */
JNIEXPORT void JNICALL BRIDGE(setAvatarForChat)(JNIEnv *env, jobject thiz, jstring avatarFilePath,
        jstring chatId) {
    char *j = jstr(env, avatarFilePath);
    char *url = jstr(env, chatId);
    chat_t *c;
    (void) thiz;
    pthread_mutex_lock(&im_lock);
    c = im_online ? chat_find(j) : NULL;
    if (c != NULL) {
        set_field(&c->avatar, url);
        c->updated = now_seconds();
    }
    pthread_mutex_unlock(&im_lock);
    free(url);
    free(j);
}

/** The caller (ChatSession) passes (chat jid, new name); the room reports the new subject. */
JNIEXPORT void JNICALL BRIDGE(setNameForChat)(JNIEnv *env, jobject thiz, jstring newName, jstring chatId) {
    char *j = jstr(env, newName);
    char *name = jstr(env, chatId);
    double when = 0;
    chat_t *c;
    pthread_mutex_lock(&im_lock);
    c = im_online ? chat_find(j) : NULL;
    if (c != NULL && c->group) {
        set_field(&c->name, name);
        when = c->updated = now_seconds();
    }
    pthread_mutex_unlock(&im_lock);
    if (when != 0) {
        call_back(env, thiz, "onRoomConfigurationUpdated", "(Ljava/lang/String;DLjava/lang/String;)V",
                  newName, (jdouble) when, chatId);
    }
    free(name);
    free(j);
}

/** No caller; taken in the declared order (description, chat jid) and reported with onChatUpdated. */
JNIEXPORT void JNICALL BRIDGE(setDescriptionForChat)(JNIEnv *env, jobject thiz, jstring newDescription,
        jstring chatId) {
    char *j = jstr(env, chatId);
    char *desc = jstr(env, newDescription);
    char *name = NULL;
    char archive[32];
    double when = 0;
    chat_t *c;
    pthread_mutex_lock(&im_lock);
    c = im_online ? chat_find(j) : NULL;
    if (c != NULL && c->group) {
        set_field(&c->description, desc);
        name = dup_str(c->name);
    }
    pthread_mutex_unlock(&im_lock);
    if (name != NULL) {
        jstring n = (*env)->NewStringUTF(env, name);
        jstring d = (*env)->NewStringUTF(env, desc != NULL ? desc : "");
        jstring a;
        when = next_archive_id(archive, sizeof(archive));
        a = (*env)->NewStringUTF(env, archive);
        if (n != NULL && d != NULL && a != NULL) {
            call_back(env, thiz, "onChatUpdated",
                      "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZDLjava/lang/String;)V",
                      chatId, n, d, JNI_FALSE, (jdouble) when, a);
        }
    }
    free(name);
    free(desc);
    free(j);
}

/** Deleting by archive id: the server confirms with onMessageDeletedOnServer(archiveId, latest). */
static void delete_archived(JNIEnv *env, jobject thiz, jstring archiveId) {
    char latest[32];
    jstring l;
    int online;
    pthread_mutex_lock(&im_lock);
    online = im_online;
    pthread_mutex_unlock(&im_lock);
    if (!online || archiveId == NULL) {
        return;
    }
    next_archive_id(latest, sizeof(latest));
    l = (*env)->NewStringUTF(env, latest);
    if (l != NULL) {
        call_back(env, thiz, "onMessageDeletedOnServer", "(Ljava/lang/String;Ljava/lang/String;)V",
                  archiveId, l);
    }
}

JNIEXPORT void JNICALL BRIDGE(deleteMessage)(JNIEnv *env, jobject thiz, jstring getmMessageId) {
    delete_archived(env, thiz, getmMessageId);
}

JNIEXPORT void JNICALL BRIDGE(deleteGroupChatMessage)(JNIEnv *env, jobject thiz, jstring getmMessageId,
        jstring chatId) {
    (void) chatId;
    delete_archived(env, thiz, getmMessageId);
}

/* The stand-in server archives no message bodies: archive queries find nothing. */

JNIEXPORT void JNICALL BRIDGE(getArchivedMessage)(JNIEnv *env, jobject thiz, jstring chatId) {
    (void) env; (void) thiz; (void) chatId;
}

/** No chat has archive updates: the listing ends at once with onAllArchivedChatsFetched. */
JNIEXPORT void JNICALL BRIDGE(getUpdatedArchives)(JNIEnv *env, jobject thiz, jstring archiveId) {
    int online;
    (void) archiveId;
    pthread_mutex_lock(&im_lock);
    online = im_online;
    pthread_mutex_unlock(&im_lock);
    if (online) {
        call_back(env, thiz, "onAllArchivedChatsFetched", "()V");
    }
}

JNIEXPORT void JNICALL BRIDGE(requestArchiveMessages)(JNIEnv *env, jobject thiz, jstring xmppMessageId,
        jboolean recentMessage, jstring calledFrom) {
    (void) env; (void) thiz; (void) xmppMessageId; (void) recentMessage; (void) calledFrom;
}

JNIEXPORT jint JNICALL BRIDGE(getNumberOfMessagesForChat)(JNIEnv *env, jobject thiz, jstring chatId) {
    char *j = jstr(env, chatId);
    chat_t *c;
    jint n = 0;
    (void) thiz;
    pthread_mutex_lock(&im_lock);
    c = chat_find(j);
    if (c != NULL) {
        n = c->messages;
    }
    pthread_mutex_unlock(&im_lock);
    free(j);
    return n;
}

JNIEXPORT jint JNICALL BRIDGE(getTotalNumberOfChats)(JNIEnv *env, jobject thiz) {
    chat_t *c;
    jint n = 0;
    (void) env; (void) thiz;
    pthread_mutex_lock(&im_lock);
    for (c = im_chats; c != NULL; c = c->next) {
        n++;
    }
    pthread_mutex_unlock(&im_lock);
    return n;
}

/** Calling signals go to the peer: 0 when sent, -1 while offline. */
JNIEXPORT jint JNICALL BRIDGE(sendSignalForCalling)(JNIEnv *env, jobject thiz, jstring msg, jstring signalType) {
    int online;
    (void) env; (void) thiz; (void) msg; (void) signalType;
    pthread_mutex_lock(&im_lock);
    online = im_online;
    pthread_mutex_unlock(&im_lock);
    return online ? 0 : -1;
}

/** 0 when the server answers, that is while online; -1 otherwise. */
JNIEXPORT jint JNICALL BRIDGE(sendPingToServer)(JNIEnv *env, jobject thiz) {
    int online;
    (void) env; (void) thiz;
    pthread_mutex_lock(&im_lock);
    online = im_online;
    pthread_mutex_unlock(&im_lock);
    return online ? 0 : -1;
}

JNIEXPORT void JNICALL BRIDGE(setCurrentOpenChat)(JNIEnv *env, jobject thiz, jstring xmppChatId) {
    (void) env; (void) thiz; (void) xmppChatId;
}

JNIEXPORT void JNICALL BRIDGE(setLogFilePath)(JNIEnv *env, jobject thiz, jstring logFilePath) {
    /* the stand-in writes no log */
    (void) env; (void) thiz; (void) logFilePath;
}
