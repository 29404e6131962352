/*
 * Stand-in for librtecg, the maker's ECG algorithm library: a plain replacement, not the maker's
 * algorithm. It gives the natives of algthm.RTECG, FFT40Algorithm, QDIIRFilter and RTFilter:
 * IIR filters (biquads), a slope-threshold beat detector giving the heart rate, and rate events
 * when the mean rate leaves the range set by setHRThreshold. One recording at a time (static state).
 *
 * Units: samples are the app's signed 12-bit values; the gain given to initDiagnose is in uV per
 * step (ConstValue.ACCURACY_DATA). Positions are sample indexes since initDiagnose (real time) or
 * since the start of the array (report).
 *
 * Event types index the string array abnormal_rhythm_names (callers treat types < 22 as abnormal):
 * EVENT_TACHY = 1 (tachycardia, mean rate above the maximum), EVENT_BRADY = 2 (bradycardia, mean
 * rate below the minimum).
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define EVENT_TACHY 1
#define EVENT_BRADY 2
#define EVENT_LEVEL 1
#define RR_COUNT 8          /* RR intervals in the mean rate */
#define RR_FOR_EVENT 4      /* RR intervals needed before a rate event */

#ifndef M_PI
#define M_PI 3.14159265358979323846
#endif
#ifndef M_SQRT1_2
#define M_SQRT1_2 0.70710678118654752440
#endif

/* ---- biquad (transposed direct form II) ---- */

typedef struct {
    int on;
    double b0, b1, b2, a1, a2, z1, z2;
} Biquad;

enum { BQ_LP, BQ_HP, BQ_NOTCH };

static void bq_design(Biquad *f, int kind, double fs, double fc, double q)
{
    double w0, c, alpha, a0;

    memset(f, 0, sizeof(*f));
    if (fs <= 0 || fc <= 0 || fc >= fs / 2)
        return; /* out of range: pass through */
    w0 = 2 * M_PI * fc / fs;
    c = cos(w0);
    alpha = sin(w0) / (2 * q);
    a0 = 1 + alpha;
    if (kind == BQ_LP) {
        f->b0 = (1 - c) / 2; f->b1 = 1 - c; f->b2 = (1 - c) / 2;
    } else if (kind == BQ_HP) {
        f->b0 = (1 + c) / 2; f->b1 = -(1 + c); f->b2 = (1 + c) / 2;
    } else {
        f->b0 = 1; f->b1 = -2 * c; f->b2 = 1;
    }
    f->b0 /= a0; f->b1 /= a0; f->b2 /= a0;
    f->a1 = -2 * c / a0;
    f->a2 = (1 - alpha) / a0;
    f->on = 1;
}

/* first != 0 sets the state as if x had always been the input (no start-up step) */
static double bq_run(Biquad *f, double x, int first)
{
    double y;

    if (!f->on)
        return x;
    if (first) {
        y = x * (f->b0 + f->b1 + f->b2) / (1 + f->a1 + f->a2);
        f->z2 = f->b2 * x - f->a2 * y;
        f->z1 = f->b1 * x - f->a1 * y + f->z2;
    }
    y = f->b0 * x + f->z1;
    f->z1 = f->b1 * x - f->a1 * y + f->z2;
    f->z2 = f->b2 * x - f->a2 * y;
    return y;
}

static short to_short(double v)
{
    if (v > 32767) return 32767;
    if (v < -32768) return -32768;
    return (short) lrint(v);
}

/* ---- shared settings ---- */

static int g_fs = 125;          /* sample rate from initDiagnose / initFilter */
static double g_gain = 2.6564;  /* uV per step */
static int g_min_hr = 50, g_max_hr = 120;
static int g_min_frag = 0, g_max_frag = 0; /* seconds; 0 = no limit */

/* ---- RTFilter: high-pass (baseline), mains notch, low-pass ---- */

static Biquad rt_stage[3];
static int rt_first = 1;

/* (int, sampleRate, notch on/off, high-pass Hz, mains Hz, low-pass Hz); the first int (1 in every
 * caller) is not used: there is one channel. */
JNIEXPORT void JNICALL Java_com_cynenix_mirhythm_algthm_RTFilter_initFilter(JNIEnv *env, jclass cls,
        jint mode, jint sampleRate, jshort notchOn, jfloat highPass, jint mains, jint lowPass)
{
    (void) env; (void) cls; (void) mode;
    if (sampleRate > 0)
        g_fs = sampleRate;
    bq_design(&rt_stage[0], BQ_HP, g_fs, highPass, M_SQRT1_2);
    bq_design(&rt_stage[1], BQ_NOTCH, g_fs, notchOn ? mains : 0, 10.0);
    bq_design(&rt_stage[2], BQ_LP, g_fs, lowPass, M_SQRT1_2);
    rt_first = 1;
}

/* filters the array in place; the state runs on from call to call */
JNIEXPORT void JNICALL Java_com_cynenix_mirhythm_algthm_RTFilter_filter(JNIEnv *env, jclass cls,
        jshortArray data)
{
    jsize n = (*env)->GetArrayLength(env, data), i;
    jshort *p = (*env)->GetShortArrayElements(env, data, NULL);
    int k;

    (void) cls;
    for (i = 0; i < n; i++) {
        double v = p[i];
        for (k = 0; k < 3; k++)
            v = bq_run(&rt_stage[k], v, rt_first);
        rt_first = 0;
        p[i] = to_short(v);
    }
    (*env)->ReleaseShortArrayElements(env, data, p, 0);
}

/* ---- FFT40Algorithm: 40 Hz low-pass, one sample per call ---- */

static Biquad f40;
static int f40_rate = 0, f40_first = 1;

JNIEXPORT void JNICALL Java_com_cynenix_mirhythm_algthm_FFT40Algorithm_init(JNIEnv *env, jclass cls)
{
    (void) env; (void) cls;
    f40_rate = 0;
    f40_first = 1;
}

/* dataCount is the sample rate (callers pass 125) */
JNIEXPORT jshort JNICALL Java_com_cynenix_mirhythm_algthm_FFT40Algorithm_f40Alogorithm(JNIEnv *env,
        jclass cls, jshort sample, jint dataCount)
{
    double v;

    (void) env; (void) cls;
    if (dataCount != f40_rate) {
        bq_design(&f40, BQ_LP, dataCount, 40.0, M_SQRT1_2);
        f40_rate = dataCount;
        f40_first = 1;
    }
    v = bq_run(&f40, sample, f40_first);
    f40_first = 0;
    return to_short(v);
}

/* ---- QDIIRFilter: Butterworth high-pass + low-pass, one sample per call ---- */

static Biquad qd_stage[2];
static int qd_hp = 50, qd_lp = 40, qd_design = 1, qd_first = 1;

/* hp in 0.01 Hz (125 = 1.25 Hz), lp in Hz; designed at the first sample with the rate then set */
JNIEXPORT jshort JNICALL Java_com_cynenix_mirhythm_algthm_QDIIRFilter_init(JNIEnv *env, jclass cls,
        jshort hp, jshort lp)
{
    (void) env; (void) cls;
    qd_hp = hp;
    qd_lp = lp;
    qd_design = 1;
    return 0;
}

JNIEXPORT jshort JNICALL Java_com_cynenix_mirhythm_algthm_QDIIRFilter_filter(JNIEnv *env, jclass cls,
        jshort sample)
{
    double v;

    (void) env; (void) cls;
    if (qd_design) {
        bq_design(&qd_stage[0], BQ_HP, g_fs, qd_hp / 100.0, M_SQRT1_2);
        bq_design(&qd_stage[1], BQ_LP, g_fs, qd_lp, M_SQRT1_2);
        qd_design = 0;
        qd_first = 1;
    }
    v = bq_run(&qd_stage[0], sample, qd_first);
    v = bq_run(&qd_stage[1], v, qd_first);
    qd_first = 0;
    return to_short(v);
}

/* ---- beat detector ----
 * Slope |x[n] - x[n-2]| against a threshold of 0.4 x the running QRS slope peak (learnt over the
 * first 2 s, then updated at each beat, decaying after 2 s without a beat); 250 ms refractory
 * period. The rate is the mean of the last RR_COUNT RR intervals; it drops to 0 after 5 s
 * without a beat or on lead-off. */

typedef struct {
    long n;             /* samples seen */
    int primed;
    double x1, x2;
    double pk, floor_thr;
    int learn;
    int in_qrs;
    double qrs_max;
    long qrs_start;
    long last_beat;     /* -1 = none */
    int rr[RR_COUNT], nrr, rr_pos;
    int hr;
    int state;          /* 0, EVENT_TACHY or EVENT_BRADY */
    int changed;        /* state changed at this beat (or at a reset) */
    int prev_state;
    long win_start;     /* first beat of the RR window at the last beat */
    long run_end;       /* last beat of the state that just ended */
} Detector;

static void det_init(Detector *d)
{
    memset(d, 0, sizeof(*d));
    d->learn = 2 * g_fs;
    d->last_beat = -1;
    d->floor_thr = 50.0 / (g_gain > 0 ? g_gain : 1.0); /* 50 uV slope */
}

static void det_lose_rhythm(Detector *d)
{
    d->run_end = d->last_beat >= 0 ? d->last_beat : d->n;
    d->last_beat = -1;
    d->nrr = 0;
    d->rr_pos = 0;
    d->hr = 0;
    d->in_qrs = 0;
    if (d->state) {
        d->prev_state = d->state;
        d->state = 0;
        d->changed = 1;
    }
}

/* returns 1 when a beat is found at this sample */
static int det_step(Detector *d, short x, int leadOff)
{
    double e, thr;
    int i, sum;

    d->n++;
    d->changed = 0;
    if (leadOff) {
        det_lose_rhythm(d);
        d->primed = 0;
        d->learn = g_fs;
        d->pk = 0;
        return 0;
    }
    if (!d->primed) {
        d->x1 = d->x2 = x;
        d->primed = 1;
    }
    e = fabs(x - d->x2);
    d->x2 = d->x1;
    d->x1 = x;

    if (d->learn > 0) {
        if (e > d->pk)
            d->pk = e;
        d->learn--;
        return 0;
    }
    if (d->last_beat >= 0 && d->n - d->last_beat > 5L * g_fs)
        det_lose_rhythm(d);
    if (d->last_beat < 0 || d->n - d->last_beat > 2L * g_fs)
        d->pk *= 1.0 - 1.0 / g_fs;
    thr = 0.4 * d->pk;
    if (thr < d->floor_thr)
        thr = d->floor_thr;

    if (!d->in_qrs) {
        if (e > thr && (d->last_beat < 0 || d->n - d->last_beat > g_fs / 4)) {
            d->in_qrs = 1;
            d->qrs_max = e;
            d->qrs_start = d->n;
        }
        return 0;
    }
    if (e > d->qrs_max)
        d->qrs_max = e;
    if (e >= thr / 2 && d->n - d->qrs_start < g_fs / 10)
        return 0;

    /* end of the QRS: one beat at its start */
    d->in_qrs = 0;
    d->pk = 0.875 * d->pk + 0.125 * d->qrs_max;
    if (d->last_beat >= 0) {
        d->rr[d->rr_pos] = (int) (d->qrs_start - d->last_beat);
        d->rr_pos = (d->rr_pos + 1) % RR_COUNT;
        if (d->nrr < RR_COUNT)
            d->nrr++;
    }
    d->last_beat = d->qrs_start;
    if (d->nrr > 0) {
        for (i = 0, sum = 0; i < d->nrr; i++)
            sum += d->rr[i];
        d->hr = (int) lrint(60.0 * g_fs * d->nrr / sum);
        d->win_start = d->last_beat - sum;
    }
    if (d->nrr >= RR_FOR_EVENT) {
        int s = d->hr > g_max_hr ? EVENT_TACHY : d->hr < g_min_hr ? EVENT_BRADY : 0;
        if (s != d->state) {
            d->run_end = d->last_beat;
            d->prev_state = d->state;
            d->state = s;
            d->changed = 1;
        }
    }
    return 1;
}

/* sets the fields of a SegmentEvent (field access cannot throw) */
static void fill_event(JNIEnv *env, jobject ev, int type, long start, long end)
{
    jclass c = (*env)->GetObjectClass(env, ev);

    (*env)->SetShortField(env, ev, (*env)->GetFieldID(env, c, "mEventType", "S"), (jshort) type);
    (*env)->SetShortField(env, ev, (*env)->GetFieldID(env, c, "mEventLevel", "S"), (jshort) EVENT_LEVEL);
    (*env)->SetIntField(env, ev, (*env)->GetFieldID(env, c, "mStartPos", "I"), (jint) start);
    (*env)->SetIntField(env, ev, (*env)->GetFieldID(env, c, "mEndPos", "I"), (jint) end);
    (*env)->SetShortField(env, ev, (*env)->GetFieldID(env, c, "mSTValue", "S"), (jshort) 0);
    (*env)->SetByteField(env, ev, (*env)->GetFieldID(env, c, "mLeadName", "B"), (jbyte) 0);
    (*env)->DeleteLocalRef(env, c);
}

/* ---- RTECG ---- */

static Detector g_rt;
static int g_rep_beats, g_rep_abnormal, g_rep_events;

JNIEXPORT jfloat JNICALL Java_com_cynenix_mirhythm_algthm_RTECG_getRTECGVersion(JNIEnv *env, jclass cls)
{
    (void) env; (void) cls;
    return 1.0f;
}

/* length is the sample rate (every caller passes it), gain in uV per step; version not used */
JNIEXPORT void JNICALL Java_com_cynenix_mirhythm_algthm_RTECG_initDiagnose(JNIEnv *env, jclass cls,
        jint length, jfloat gain, jshort version)
{
    (void) env; (void) cls; (void) version;
    if (length > 0)
        g_fs = length;
    if (gain > 0)
        g_gain = gain;
    det_init(&g_rt);
}

/*
 * data1: filtered samples; data2[0]: 1 = lead off; data3[0] <- heart rate (bpm, 0 = unknown);
 * segmentType[0] <- true when a rate event starts at this call, nODSegResult then holds it.
 * Returns true when a beat was found in data1. wearState is not used.
 */
JNIEXPORT jboolean JNICALL Java_com_cynenix_mirhythm_algthm_RTECG_diagnose(JNIEnv *env, jclass cls,
        jshortArray data1, jshortArray data2, jshortArray data3, jboolean wearState,
        jbooleanArray segmentType, jobject nODSegResult)
{
    jsize n = (*env)->GetArrayLength(env, data1), i;
    jshort *x = (*env)->GetShortArrayElements(env, data1, NULL);
    jshort leadOff = 0, hr;
    jboolean beat = JNI_FALSE, send = JNI_FALSE;

    (void) cls; (void) wearState;
    if ((*env)->GetArrayLength(env, data2) > 0)
        (*env)->GetShortArrayRegion(env, data2, 0, 1, &leadOff);
    for (i = 0; i < n; i++) {
        if (det_step(&g_rt, x[i], leadOff != 0))
            beat = JNI_TRUE;
        if (g_rt.changed && g_rt.state != 0) {
            fill_event(env, nODSegResult, g_rt.state, g_rt.win_start, g_rt.n);
            send = JNI_TRUE;
        }
    }
    (*env)->ReleaseShortArrayElements(env, data1, x, JNI_ABORT);
    hr = (jshort) g_rt.hr;
    (*env)->SetShortArrayRegion(env, data3, 0, 1, &hr);
    (*env)->SetBooleanArrayRegion(env, segmentType, 0, 1, &send);
    return beat;
}

static void add_report_event(JNIEnv *env, jobject list, jmethodID add, int type, long start, long end)
{
    jclass c;
    jobject ev;

    if (end - start < (long) g_min_frag * g_fs)
        return;
    if (g_max_frag > 0 && end - start > (long) g_max_frag * g_fs)
        end = start + (long) g_max_frag * g_fs;
    c = (*env)->FindClass(env, "com/cynenix/mirhythm/algthm/SegmentEvent");
    ev = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
    if ((*env)->ExceptionCheck(env))
        return;
    fill_event(env, ev, type, start, end);
    (*env)->CallBooleanMethod(env, list, add, ev);
    (*env)->DeleteLocalRef(env, ev);
    (*env)->DeleteLocalRef(env, c);
    g_rep_events++;
}

/*
 * Whole recording: ecgLeadWave1 = filtered samples, ecgLeadWave2 = lead-off flag per sample
 * (may be null). malWave gets the heart rate (bpm) at each beat; nODSegResults gets one
 * SegmentEvent per run of tachycardia / bradycardia (start/end as sample indexes). The counts feed
 * getUserHealthIndex.
 */
JNIEXPORT void JNICALL Java_com_cynenix_mirhythm_algthm_RTECG_diagnoseReport(JNIEnv *env, jclass cls,
        jshortArray ecgLeadWave1, jshortArray ecgLeadWave2, jobject malWave, jobject nODSegResults)
{
    static Detector d;
    jsize n = (*env)->GetArrayLength(env, ecgLeadWave1), nOff = 0, i;
    jshort *x = (*env)->GetShortArrayElements(env, ecgLeadWave1, NULL);
    jshort *off = NULL;
    jclass listCls = (*env)->FindClass(env, "java/util/List");
    jmethodID add = (*env)->GetMethodID(env, listCls, "add", "(Ljava/lang/Object;)Z");
    jclass shortCls = (*env)->FindClass(env, "java/lang/Short");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, shortCls, "valueOf", "(S)Ljava/lang/Short;");
    long runStart = 0;

    (void) cls;
    if (ecgLeadWave2 != NULL) {
        nOff = (*env)->GetArrayLength(env, ecgLeadWave2);
        off = (*env)->GetShortArrayElements(env, ecgLeadWave2, NULL);
    }
    det_init(&d);
    g_rep_beats = g_rep_abnormal = g_rep_events = 0;
    for (i = 0; i < n && !(*env)->ExceptionCheck(env); i++) {
        int beat = det_step(&d, x[i], i < nOff && off[i] != 0);
        if (d.changed) {
            if (d.prev_state != 0)
                add_report_event(env, nODSegResults, add, d.prev_state, runStart, d.run_end);
            if (d.state != 0)
                runStart = d.win_start;
        }
        if (beat && d.hr > 0 && !(*env)->ExceptionCheck(env)) {
            jobject v = (*env)->CallStaticObjectMethod(env, shortCls, valueOf, (jshort) d.hr);
            if ((*env)->ExceptionCheck(env))
                break;
            (*env)->CallBooleanMethod(env, malWave, add, v);
            (*env)->DeleteLocalRef(env, v);
            g_rep_beats++;
            if (d.state != 0)
                g_rep_abnormal++;
        }
    }
    if (d.state != 0 && !(*env)->ExceptionCheck(env))
        add_report_event(env, nODSegResults, add, d.state, runStart, d.last_beat);
    if (off != NULL)
        (*env)->ReleaseShortArrayElements(env, ecgLeadWave2, off, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, ecgLeadWave1, x, JNI_ABORT);
}

/* shortest and longest report event, in seconds (0 = no limit) */
JNIEXPORT void JNICALL Java_com_cynenix_mirhythm_algthm_RTECG_setFragmentLength(JNIEnv *env, jclass cls,
        jshort sMinFragment, jshort sMaxFragment)
{
    (void) env; (void) cls;
    g_min_frag = sMinFragment;
    g_max_frag = sMaxFragment;
}

/* rate range in bpm; kept over initDiagnose */
JNIEXPORT void JNICALL Java_com_cynenix_mirhythm_algthm_RTECG_setHRThreshold(JNIEnv *env, jclass cls,
        jshort minHR, jshort maxHR)
{
    (void) env; (void) cls;
    g_min_hr = minHR;
    g_max_hr = maxHR;
}

/*
 * From the last diagnoseReport (index into result_levels_arr): -1 = no beats found, 0 = no rate
 * events, 1 = events on under 10 % of the beats, 2 = events on 10 % of the beats or more.
 */
JNIEXPORT jshort JNICALL Java_com_cynenix_mirhythm_algthm_RTECG_getUserHealthIndex(JNIEnv *env, jclass cls)
{
    (void) env; (void) cls;
    if (g_rep_beats == 0)
        return -1;
    if (g_rep_events == 0)
        return 0;
    return (jshort) (g_rep_abnormal * 10 < g_rep_beats ? 1 : 2);
}
