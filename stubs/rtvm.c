/*
 * Stand-in for the real-time JVM. The library is written for a JVM that implements its native
 * methods; this JVMTI agent serves those natives on a plain HotSpot JVM instead. Load it with
 * -agentpath (HotSpot also looks native methods up in agent libraries) and run with
 * -XX:+UseG1GC -XX:-UseTLAB, so that SampledObjectAlloc reports every allocation. Loaded with
 * LD_PRELOAD as well, it also stands in for the resource kernel's /proc/rk/self/name and opens
 * /dev/mem as its physical memory.
 * stubs/rtjava runs java that way.
 *
 * What it serves: per-thread memory-area stacks, allocation into memory areas, RealtimeThread
 * start and end, monitor control, lock counts, the signal dispatcher loop, asynchronous
 * interruption, physical memory (a memory file stands in for /dev/mem) and raw memory access.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <errno.h>
#include <fcntl.h>
#include <jvmti.h>
#include <pthread.h>
#include <signal.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/mman.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

static jvmtiEnv *jvmti;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* ---- per-thread state ---- */

typedef struct {
    jobject *areas; /* global refs, index 0 the outermost */
    jlong *ids;     /* each area's id (see area_id), 0 for the heap */
    int depth, cap;
    int in_callback;
    int is_rt;
    int rk_fd; /* memory file holding this thread's resource-kernel name, plus one */
} thread_state;

static __thread thread_state ts;

static jclass heap_class;
static jlong area_id(JNIEnv *env, jobject area);

static void push_area(JNIEnv *env, jobject area) {
    if (ts.depth == ts.cap) {
        ts.cap = ts.cap ? 2 * ts.cap : 8;
        ts.areas = realloc(ts.areas, ts.cap * sizeof(jobject));
        ts.ids = realloc(ts.ids, ts.cap * sizeof(jlong));
    }
    ts.ids[ts.depth] = heap_class && (*env)->IsInstanceOf(env, area, heap_class) ? 0 : area_id(env, area);
    ts.areas[ts.depth++] = (*env)->NewGlobalRef(env, area);
}

static jobject pop_area(JNIEnv *env) {
    if (ts.depth == 0)
        return NULL;
    jobject g = ts.areas[--ts.depth];
    jobject l = (*env)->NewLocalRef(env, g);
    (*env)->DeleteGlobalRef(env, g);
    return l;
}

/* ---- memory areas: id n is table[n - 1]; an object made in an area is tagged with its id ---- */

typedef struct {
    jweak ref;
    jlong consumed;
} area_entry;

static area_entry *table;
static int table_len, table_cap;
static jclass rt_class;
static jfieldID memory_size_fid, memory_params_fid;
static jmethodID allow_mid, enter_mid, exit_mid;

static jlong area_id(JNIEnv *env, jobject area) {
    jlong id = 0;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < table_len && !id; i++)
        if (table[i].ref && (*env)->IsSameObject(env, table[i].ref, area))
            id = i + 1;
    if (!id) {
        if (table_len == table_cap) {
            table_cap = table_cap ? 2 * table_cap : 16;
            table = realloc(table, table_cap * sizeof(area_entry));
        }
        table[table_len].ref = (*env)->NewWeakGlobalRef(env, area);
        table[table_len].consumed = 0;
        id = ++table_len;
    }
    pthread_mutex_unlock(&lock);
    return id;
}

static void JNICALL on_alloc(jvmtiEnv *jv, JNIEnv *env, jthread thread, jobject object,
                             jclass klass, jlong size) {
    if (ts.in_callback || (ts.depth == 0 && !ts.is_rt))
        return;
    ts.in_callback = 1;
    jobject area = ts.depth ? ts.areas[ts.depth - 1] : NULL;
    jlong id = ts.depth ? ts.ids[ts.depth - 1] : 0;
    if (id) {
        (*jv)->SetTag(jv, object, id);
        pthread_mutex_lock(&lock);
        table[id - 1].consumed += size;
        pthread_mutex_unlock(&lock);
    }
    if (ts.is_rt && !(*env)->ExceptionCheck(env)) {
        jobject params = (*env)->GetObjectField(env, thread, memory_params_fid);
        if (params && !(*env)->CallBooleanMethod(env, thread, allow_mid, area, (jint)size)
            && !(*env)->ExceptionCheck(env)) {
            jclass oom = (*env)->FindClass(env, "java/lang/OutOfMemoryError");
            (*env)->ThrowNew(env, oom, "Allocation refused by the thread's MemoryParameters");
        }
    }
    ts.in_callback = 0;
}

static void describe(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

/* A RealtimeThread whose object lives in a scoped area starts with its creator's area stack as it
   was at start(), which asks for the thread's area first: the stack is kept for it then. */
typedef struct {
    jweak thread;
    jobject *areas;
    jlong *ids;
    int depth;
} kept_stack;

static kept_stack *kept;
static int kept_len, kept_cap;
static jclass scoped_class;

static void keep_stack(JNIEnv *env, jobject thread) {
    pthread_mutex_lock(&lock);
    int i = 0;
    while (i < kept_len && !(*env)->IsSameObject(env, kept[i].thread, thread))
        i++;
    if (i == kept_len) {
        if (kept_len == kept_cap) {
            kept_cap = kept_cap ? 2 * kept_cap : 8;
            kept = realloc(kept, kept_cap * sizeof(kept_stack));
        }
        kept[kept_len++] = (kept_stack){ (*env)->NewWeakGlobalRef(env, thread), NULL, NULL, 0 };
    }
    kept_stack *k = &kept[i];
    while (k->depth > 0)
        (*env)->DeleteGlobalRef(env, k->areas[--k->depth]);
    k->areas = realloc(k->areas, (ts.depth + 1) * sizeof(jobject));
    k->ids = realloc(k->ids, (ts.depth + 1) * sizeof(jlong));
    for (int d = 0; d < ts.depth; d++)
        k->areas[d] = (*env)->NewGlobalRef(env, ts.areas[d]);
    memcpy(k->ids, ts.ids, ts.depth * sizeof(jlong));
    k->depth = ts.depth;
    pthread_mutex_unlock(&lock);
}

static void take_stack(JNIEnv *env, jobject thread) {
    pthread_mutex_lock(&lock);
    for (int i = 0; i < kept_len; i++)
        if ((*env)->IsSameObject(env, kept[i].thread, thread)) {
            ts.areas = kept[i].areas;
            ts.ids = kept[i].ids;
            ts.depth = ts.cap = kept[i].depth;
            (*env)->DeleteWeakGlobalRef(env, kept[i].thread);
            kept[i] = kept[--kept_len];
            break;
        }
    pthread_mutex_unlock(&lock);
}

static void JNICALL on_thread_start(jvmtiEnv *jv, JNIEnv *env, jthread thread) {
    if (rt_class && (*env)->IsInstanceOf(env, thread, rt_class)) {
        ts.is_rt = 1;
        take_stack(env, thread);
        (*env)->CallVoidMethod(env, thread, enter_mid);
        describe(env);
    }
}

static void JNICALL on_thread_end(jvmtiEnv *jv, JNIEnv *env, jthread thread) {
    if (ts.is_rt && ts.depth > 0) {
        (*env)->CallVoidMethod(env, thread, exit_mid);
        describe(env);
    }
    while (ts.depth > 0)
        (*env)->DeleteGlobalRef(env, ts.areas[--ts.depth]);
    free(ts.areas);
    free(ts.ids);
    ts.areas = NULL;
    ts.ids = NULL;
    ts.cap = 0;
    ts.is_rt = 0;
    if (ts.rk_fd)
        close(ts.rk_fd - 1);
    ts.rk_fd = 0;
}

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved) {
    if ((*vm)->GetEnv(vm, (void **)&jvmti, JVMTI_VERSION_11) != JNI_OK)
        return JNI_ERR;
    jvmtiCapabilities caps;
    memset(&caps, 0, sizeof caps);
    caps.can_generate_sampled_object_alloc_events = 1;
    caps.can_tag_objects = 1;
    caps.can_signal_thread = 1;
    caps.can_get_owned_monitor_info = 1;
    if ((*jvmti)->AddCapabilities(jvmti, &caps) != JVMTI_ERROR_NONE)
        return JNI_ERR;
    jvmtiEventCallbacks cb;
    memset(&cb, 0, sizeof cb);
    cb.SampledObjectAlloc = on_alloc;
    cb.ThreadStart = on_thread_start;
    cb.ThreadEnd = on_thread_end;
    (*jvmti)->SetEventCallbacks(jvmti, &cb, sizeof cb);
    (*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_SAMPLED_OBJECT_ALLOC, NULL);
    (*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_THREAD_START, NULL);
    (*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_THREAD_END, NULL);
    (*jvmti)->SetHeapSamplingInterval(jvmti, 0);
    return JNI_OK;
}

/* ---- javax.realtime.RealtimeThread ---- */

JNIEXPORT jobject JNICALL Java_javax_realtime_RealtimeThread_getCurrentMemoryArea0(JNIEnv *env, jclass cls) {
    if (!rt_class) { /* runs in the field initializer of every RealtimeThread, before any starts */
        memory_params_fid = (*env)->GetFieldID(env, cls, "memoryParameters", "Ljavax/realtime/MemoryParameters;");
        allow_mid = (*env)->GetMethodID(env, cls, "allowAllocation", "(Ljavax/realtime/MemoryArea;I)Z");
        enter_mid = (*env)->GetMethodID(env, cls, "enterMemoryArea", "()V");
        exit_mid = (*env)->GetMethodID(env, cls, "exitMemoryArea", "()V");
        rt_class = (*env)->NewGlobalRef(env, cls);
    }
    return ts.depth ? (*env)->NewLocalRef(env, ts.areas[ts.depth - 1]) : NULL;
}

JNIEXPORT void JNICALL Java_javax_realtime_RealtimeThread_pushMemoryArea(JNIEnv *env, jobject self, jobject area) {
    push_area(env, area);
}

JNIEXPORT jobject JNICALL Java_javax_realtime_RealtimeThread_popMemoryArea(JNIEnv *env, jobject self) {
    return pop_area(env);
}

JNIEXPORT jint JNICALL Java_javax_realtime_RealtimeThread_getMemoryAreaStackDepth0(JNIEnv *env, jclass cls) {
    return ts.depth;
}

JNIEXPORT void JNICALL Java_javax_realtime_RealtimeThread_getMemoryAreaStack(JNIEnv *env, jclass cls, jobjectArray dest) {
    int n = (*env)->GetArrayLength(env, dest);
    for (int i = 0; i < n && i < ts.depth; i++)
        (*env)->SetObjectArrayElement(env, dest, i, ts.areas[i]);
}

JNIEXPORT jobject JNICALL Java_javax_realtime_RealtimeThread_getOuterMemoryArea1(JNIEnv *env, jclass cls, jint depth) {
    return depth >= 0 && depth < ts.depth ? (*env)->NewLocalRef(env, ts.areas[depth]) : NULL;
}

/* No real-time scheduling here: deadlines and priorities are only accepted. */
JNIEXPORT void JNICALL Java_javax_realtime_RealtimeThread_setDeadline(JNIEnv *env, jobject self, jlong ms, jlong ns) {
}

JNIEXPORT void JNICALL Java_javax_realtime_RealtimeThread_setNativeRealtimePriority(JNIEnv *env, jobject self, jint p) {
}

JNIEXPORT jboolean JNICALL Java_javax_realtime_RealtimeThread_canChangeScheduler0(JNIEnv *env, jobject self) {
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_javax_realtime_RealtimeThread_sleepMicrosUntil0(JNIEnv *env, jobject self, jlong micros, jint id) {
    struct timespec t = { micros / 1000000, (micros % 1000000) * 1000 };
    while (clock_nanosleep(CLOCK_REALTIME, TIMER_ABSTIME, &t, NULL) == EINTR)
        ;
}

/* Raised at once in the thread while aie's doInterruptible runs there; otherwise only held. */
JNIEXPORT void JNICALL Java_javax_realtime_RealtimeThread_postAIE(JNIEnv *env, jobject self, jobject aie) {
    jclass cls = (*env)->GetObjectClass(env, aie);
    jfieldID fid = (*env)->GetFieldID(env, cls, "target", "Ljavax/realtime/RealtimeThread;");
    jobject target = (*env)->GetObjectField(env, aie, fid);
    if (target && (*env)->IsSameObject(env, target, self))
        (*jvmti)->StopThread(jvmti, self, aie);
}

/* ---- javax.realtime.MemoryArea and its areas ---- */

JNIEXPORT jobject JNICALL Java_javax_realtime_HeapMemory_initHeap(JNIEnv *env, jclass cls) {
    heap_class = (*env)->NewGlobalRef(env, cls);
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
}

JNIEXPORT jobject JNICALL Java_javax_realtime_ImmortalMemory_initImmortal(JNIEnv *env, jclass cls, jlong size) {
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
}

JNIEXPORT jobject JNICALL Java_javax_realtime_MemoryArea_getMemoryAreaForObject(JNIEnv *env, jclass cls, jobject obj) {
    jlong tag = 0;
    if (obj)
        (*jvmti)->GetTag(jvmti, obj, &tag);
    jobject area = NULL;
    pthread_mutex_lock(&lock);
    if (tag > 0 && tag <= table_len && table[tag - 1].ref)
        area = (*env)->NewLocalRef(env, table[tag - 1].ref);
    pthread_mutex_unlock(&lock);
    if (area && rt_class && (*env)->IsInstanceOf(env, obj, rt_class)) {
        jint state = -1;
        if (!scoped_class) {
            ts.in_callback = 1; /* what the lookup allocates is not the area's */
            scoped_class = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "javax/realtime/ScopedMemory"));
            ts.in_callback = 0;
        }
        (*jvmti)->GetThreadState(jvmti, obj, &state);
        if (state == 0 && (*env)->IsInstanceOf(env, area, scoped_class))
            keep_stack(env, obj);
    }
    if (area)
        return area;
    jclass heap = (*env)->FindClass(env, "javax/realtime/HeapMemory");
    return (*env)->CallStaticObjectMethod(env, heap,
        (*env)->GetStaticMethodID(env, heap, "instance", "()Ljavax/realtime/HeapMemory;"));
}

JNIEXPORT void JNICALL Java_javax_realtime_MemoryArea_executeInArea0(JNIEnv *env, jobject self, jobject logic) {
    push_area(env, self);
    jclass cls = (*env)->GetObjectClass(env, logic);
    (*env)->CallVoidMethod(env, logic, (*env)->GetMethodID(env, cls, "run", "()V"));
    (*env)->DeleteLocalRef(env, pop_area(env));
}

JNIEXPORT jobject JNICALL Java_javax_realtime_MemoryArea_newInstance0(JNIEnv *env, jobject self, jclass type) {
    jmethodID init = (*env)->GetMethodID(env, type, "<init>", "()V");
    if (!init) {
        (*env)->ExceptionClear(env);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/InstantiationException"), "no constructor without arguments");
        return NULL;
    }
    push_area(env, self);
    jobject obj = (*env)->NewObject(env, type, init);
    (*env)->DeleteLocalRef(env, pop_area(env));
    return obj;
}

JNIEXPORT jobject JNICALL Java_javax_realtime_MemoryArea_newInstance1(JNIEnv *env, jobject self, jobject ctor, jobjectArray args) {
    jclass cls = (*env)->GetObjectClass(env, ctor);
    jmethodID mid = (*env)->GetMethodID(env, cls, "newInstance", "([Ljava/lang/Object;)Ljava/lang/Object;");
    push_area(env, self);
    jobject obj = (*env)->CallObjectMethod(env, ctor, mid, args);
    (*env)->DeleteLocalRef(env, pop_area(env));
    return obj;
}

JNIEXPORT jobject JNICALL Java_javax_realtime_MemoryArea_newArray0(JNIEnv *env, jobject self, jclass type, jint n) {
    jclass array = (*env)->FindClass(env, "java/lang/reflect/Array");
    jmethodID mid = (*env)->GetStaticMethodID(env, array, "newInstance", "(Ljava/lang/Class;I)Ljava/lang/Object;");
    push_area(env, self);
    jobject obj = (*env)->CallStaticObjectMethod(env, array, mid, type, n);
    (*env)->DeleteLocalRef(env, pop_area(env));
    return obj;
}

JNIEXPORT jlong JNICALL Java_javax_realtime_MemoryArea_getMemoryConsumed0(JNIEnv *env, jobject self) {
    jlong id = area_id(env, self);
    pthread_mutex_lock(&lock);
    jlong consumed = table[id - 1].consumed;
    pthread_mutex_unlock(&lock);
    return consumed;
}

JNIEXPORT jlong JNICALL Java_javax_realtime_MemoryArea_getMemoryRemaining0(JNIEnv *env, jobject self) {
    if (!memory_size_fid) {
        ts.in_callback = 1; /* what the lookup allocates is not the area's */
        memory_size_fid = (*env)->GetFieldID(env, (*env)->FindClass(env, "javax/realtime/MemoryArea"), "memorySize", "J");
        ts.in_callback = 0;
    }
    return (*env)->GetLongField(env, self, memory_size_fid) - Java_javax_realtime_MemoryArea_getMemoryConsumed0(env, self);
}

JNIEXPORT void JNICALL Java_javax_realtime_MemoryArea_registerMemoryArea0(JNIEnv *env, jobject self, jlong base, jlong size, jint type) {
    area_id(env, self);
}

/* Calls finalize() on each object made in the area, then empties it. */
JNIEXPORT void JNICALL Java_javax_realtime_MemoryArea_runAllFinalizers(JNIEnv *env, jobject self) {
    jlong id = area_id(env, self);
    jint count = 0;
    jobject *objs = NULL;
    (*jvmti)->GetObjectsWithTags(jvmti, 1, &id, &count, &objs, NULL);
    jmethodID fin = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Object"), "finalize", "()V");
    for (int i = 0; i < count; i++) {
        (*jvmti)->SetTag(jvmti, objs[i], 0);
        (*env)->CallVoidMethod(env, objs[i], fin);
        describe(env);
        (*env)->DeleteLocalRef(env, objs[i]);
    }
    (*jvmti)->Deallocate(jvmti, (unsigned char *)objs);
    pthread_mutex_lock(&lock);
    table[id - 1].consumed = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_javax_realtime_MemoryArea_freeMemory(JNIEnv *env, jobject self) {
    jlong id = area_id(env, self);
    pthread_mutex_lock(&lock);
    (*env)->DeleteWeakGlobalRef(env, table[id - 1].ref);
    table[id - 1].ref = NULL;
    pthread_mutex_unlock(&lock);
}

/* ---- javax.realtime.MonitorControl: a policy per object, and a default ---- */

enum { PI = 1, PCP = 2 };

typedef struct {
    jweak obj;
    int mode, ceiling;
} policy_entry;

static policy_entry *policies;
static int policies_len, policies_cap;
static int default_mode = PI, default_ceiling = 0;

static jobject make_policy(JNIEnv *env, int mode, int ceiling) {
    if (mode == PCP) {
        jclass cls = (*env)->FindClass(env, "javax/realtime/PriorityCeilingEmulation");
        return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(I)V"), ceiling);
    }
    jclass cls = (*env)->FindClass(env, "javax/realtime/PriorityInheritance");
    return (*env)->CallStaticObjectMethod(env, cls,
        (*env)->GetStaticMethodID(env, cls, "instance", "()Ljavax/realtime/PriorityInheritance;"));
}

JNIEXPORT jint JNICALL Java_javax_realtime_MonitorControl_setMonitorControl0(JNIEnv *env, jclass cls, jobject obj, jint mode, jint ceiling) {
    pthread_mutex_lock(&lock);
    policy_entry *slot = NULL;
    for (int i = 0; i < policies_len; i++) {
        if ((*env)->IsSameObject(env, policies[i].obj, obj)) {
            slot = &policies[i];
            break;
        }
        if (!slot && (*env)->IsSameObject(env, policies[i].obj, NULL))
            slot = &policies[i]; /* object collected: the slot is free */
    }
    if (slot && !(*env)->IsSameObject(env, slot->obj, obj)) {
        (*env)->DeleteWeakGlobalRef(env, slot->obj);
        slot->obj = (*env)->NewWeakGlobalRef(env, obj);
    }
    if (!slot) {
        if (policies_len == policies_cap) {
            policies_cap = policies_cap ? 2 * policies_cap : 64;
            policies = realloc(policies, policies_cap * sizeof(policy_entry));
        }
        slot = &policies[policies_len++];
        slot->obj = (*env)->NewWeakGlobalRef(env, obj);
    }
    slot->mode = mode;
    slot->ceiling = ceiling;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT void JNICALL Java_javax_realtime_MonitorControl_setMonitorControl1(JNIEnv *env, jclass cls, jint mode, jint ceiling) {
    default_mode = mode;
    default_ceiling = ceiling;
}

JNIEXPORT jobject JNICALL Java_javax_realtime_MonitorControl_getMonitorControl0(JNIEnv *env, jclass cls, jobject obj) {
    int mode = 0, ceiling = 0;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < policies_len && !mode; i++)
        if (obj && (*env)->IsSameObject(env, policies[i].obj, obj)) {
            mode = policies[i].mode;
            ceiling = policies[i].ceiling;
        }
    pthread_mutex_unlock(&lock);
    return mode ? make_policy(env, mode, ceiling) : NULL;
}

JNIEXPORT jobject JNICALL Java_javax_realtime_MonitorControl_getMonitorControl1(JNIEnv *env, jclass cls) {
    return make_policy(env, default_mode, default_ceiling);
}

/* ---- javax.realtime.RealtimeSystem ---- */

static int max_locks;

JNIEXPORT void JNICALL Java_javax_realtime_RealtimeSystem_setMaximumConcurrentLocks0(JNIEnv *env, jclass cls, jint n) {
    max_locks = n;
}

JNIEXPORT jint JNICALL Java_javax_realtime_RealtimeSystem_getMaximumConcurrentLocks0(JNIEnv *env, jclass cls) {
    return max_locks;
}

/* The monitors held now by live threads. */
JNIEXPORT jint JNICALL Java_javax_realtime_RealtimeSystem_getConcurrentLocksUsed0(JNIEnv *env, jclass cls) {
    jint nthreads = 0, used = 0;
    jthread *threads = NULL;
    (*jvmti)->GetAllThreads(jvmti, &nthreads, &threads);
    for (int i = 0; i < nthreads; i++) {
        jint n = 0;
        jobject *monitors = NULL;
        if ((*jvmti)->GetOwnedMonitorInfo(jvmti, threads[i], &n, &monitors) == JVMTI_ERROR_NONE) {
            used += n;
            for (int j = 0; j < n; j++)
                (*env)->DeleteLocalRef(env, monitors[j]);
            (*jvmti)->Deallocate(jvmti, (unsigned char *)monitors);
        }
        (*env)->DeleteLocalRef(env, threads[i]);
    }
    (*jvmti)->Deallocate(jvmti, (unsigned char *)threads);
    return used;
}

/* ---- com.obdeto.Dispatcher: the happening and signal loop ---- */

static int signal_pipe[2];

static void on_signal(int sig) {
    unsigned char n = sig;
    int saved = errno;
    if (write(signal_pipe[1], &n, 1) < 0) { /* nothing to do in a handler */ }
    errno = saved;
}

/* Signals that are reserved happenings, or that the JVM needs for itself, are left alone. SIGUSR1
   (10 here) is not one this JVM needs: it is taken for POSIXSignalHandler.SIGUSR1. */
static int taken(int sig) {
    switch (sig) {
    case 32: case 33: case 34: case 35: case 36: case 63:
    case SIGSEGV: case SIGBUS: case SIGFPE: case SIGILL: case SIGQUIT: case SIGUSR2: case SIGTRAP:
    case SIGKILL: case SIGSTOP:
        return 0;
    }
    return 1;
}

/* POSIXSignalHandler numbers its signals otherwise than this OS: each signal taken is looked up
   there by its name. */
static const struct { int sig; const char *name; } signal_names[] = {
    { SIGHUP, "SIGHUP" }, { SIGINT, "SIGINT" }, { SIGABRT, "SIGABRT" }, { SIGUSR1, "SIGUSR1" },
    { SIGPIPE, "SIGPIPE" }, { SIGALRM, "SIGALRM" }, { SIGTERM, "SIGTERM" }, { SIGCHLD, "SIGCHLD" },
    { SIGCONT, "SIGCONT" }, { SIGTSTP, "SIGTSTP" }, { SIGTTIN, "SIGTTIN" }, { SIGTTOU, "SIGTTOU" },
    { SIGURG, "SIGURG" }, { SIGXCPU, "SIGXCPU" }, { SIGXFSZ, "SIGXFSZ" }, { SIGVTALRM, "SIGVTALRM" },
    { SIGPROF, "SIGPROF" }, { SIGWINCH, "SIGWINCH" }, { SIGIO, "SIGIO" }, { SIGPWR, "SIGPWR" },
    { SIGSYS, "SIGSYS" },
};

JNIEXPORT void JNICALL Java_com_obdeto_Dispatcher_runDispatcher(JNIEnv *env, jclass cls) {
    (*env)->CallStaticVoidMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "setPID", "(I)V"), (jint)getpid());
    jclass event = (*env)->FindClass(env, "javax/realtime/AsyncEvent");
    jmethodID happened = (*env)->GetStaticMethodID(env, event, "eventHappened", "(I)V");
    jmethodID fire = (*env)->GetMethodID(env, event, "fire", "()V");
    jclass posix = (*env)->FindClass(env, "javax/realtime/POSIXSignalHandler");
    jfieldID events = (*env)->GetStaticFieldID(env, posix, "aeArr", "[Ljavax/realtime/AsyncEvent;");
    int named[64] = { 0 }; /* the OS's number to the POSIXSignalHandler constant */
    for (size_t i = 0; i < sizeof signal_names / sizeof signal_names[0]; i++)
        named[signal_names[i].sig] = (*env)->GetStaticIntField(env, posix,
            (*env)->GetStaticFieldID(env, posix, signal_names[i].name, "I"));
    if (pipe2(signal_pipe, O_CLOEXEC) != 0)
        return;
    struct sigaction sa;
    memset(&sa, 0, sizeof sa);
    sa.sa_handler = on_signal;
    sa.sa_flags = SA_RESTART;
    sigemptyset(&sa.sa_mask);
    for (int sig = 1; sig < 64; sig++)
        if (taken(sig))
            sigaction(sig, &sa, NULL);
    for (;;) {
        unsigned char n;
        if (read(signal_pipe[0], &n, 1) != 1) {
            if (errno == EINTR)
                continue;
            return;
        }
        (*env)->CallStaticVoidMethod(env, event, happened, (jint)n);
        describe(env);
        if (named[n]) {
            jobjectArray arr = (*env)->GetStaticObjectField(env, posix, events);
            jobject ev = (*env)->GetObjectArrayElement(env, arr, named[n]);
            (*env)->CallVoidMethod(env, ev, fire);
            describe(env);
            (*env)->DeleteLocalRef(env, ev);
            (*env)->DeleteLocalRef(env, arr);
        }
    }
}

/* ---- physical memory: a memory file stands in for /dev/mem ---- */

static int physical_fd = -1;

static int physical_memory(void) {
    if (physical_fd < 0)
        physical_fd = memfd_create("physical-memory", MFD_CLOEXEC);
    return physical_fd;
}

JNIEXPORT jlong JNICALL Java_javax_realtime_PhysicalMemoryManager_map0(JNIEnv *env, jclass cls, jlong base, jlong size, jint prot, jint flags) {
    long page = sysconf(_SC_PAGESIZE);
    jlong off = base % page;
    struct stat st;
    pthread_mutex_lock(&lock);
    physical_memory();
    if (fstat(physical_fd, &st) == 0 && st.st_size < base + size)
        if (ftruncate(physical_fd, base + size) != 0) { /* mmap reports it */ }
    pthread_mutex_unlock(&lock);
    void *p = mmap(NULL, size + off, prot, flags, physical_fd, base - off);
    if (p == MAP_FAILED) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/OutOfMemoryError"), strerror(errno));
        return 0;
    }
    return (jlong)(p + off);
}

JNIEXPORT void JNICALL Java_javax_realtime_PhysicalMemoryManager_unmap0(JNIEnv *env, jclass cls, jlong address, jlong size) {
    long page = sysconf(_SC_PAGESIZE);
    jlong off = address % page;
    munmap((void *)(address - off), size + off);
}

/* ---- javax.realtime.RawMemoryAccess: reads and writes at mapped addresses ---- */

/* Maps the range again after unmap(), as PhysicalMemoryManager maps it. */
JNIEXPORT jlong JNICALL Java_javax_realtime_RawMemoryAccess_map0(JNIEnv *env, jobject self, jlong base, jlong size) {
    return Java_javax_realtime_PhysicalMemoryManager_map0(env, NULL, base, size, PROT_READ | PROT_WRITE, MAP_SHARED);
}

#define RAW(Name, type)                                                                          \
    JNIEXPORT type JNICALL Java_javax_realtime_RawMemoryAccess_get##Name##0(JNIEnv *env, jobject self, jlong a) { \
        type v;                                                                                  \
        memcpy(&v, (void *)a, sizeof v);                                                         \
        return v;                                                                                \
    }                                                                                            \
    JNIEXPORT void JNICALL Java_javax_realtime_RawMemoryAccess_set##Name##0(JNIEnv *env, jobject self, jlong a, type v) { \
        memcpy((void *)a, &v, sizeof v);                                                         \
    }                                                                                            \
    JNIEXPORT void JNICALL Java_javax_realtime_RawMemoryAccess_get##Name##s0(JNIEnv *env, jobject self, jlong a, type##Array dest, jint off, jint n) { \
        (*env)->Set##Name##ArrayRegion(env, dest, off, n, (type *)a);                            \
    }                                                                                            \
    JNIEXPORT void JNICALL Java_javax_realtime_RawMemoryAccess_set##Name##s0(JNIEnv *env, jobject self, jlong a, type##Array src, jint off, jint n) { \
        (*env)->Get##Name##ArrayRegion(env, src, off, n, (type *)a);                             \
    }

RAW(Byte, jbyte)
RAW(Short, jshort)
RAW(Int, jint)
RAW(Long, jlong)

/* ---- opened files: the resource kernel's /proc/rk/self/name, per thread, and /dev/mem ---- */

static int (*real_open)(const char *, int, ...);
static int (*real_open64)(const char *, int, ...);

/* Opens the memory file fd anew, with its own offset. */
static int reopen(int fd, int flags) {
    char path[64];
    snprintf(path, sizeof path, "/proc/self/fd/%d", fd);
    return real_open(path, flags | O_CLOEXEC);
}

/* A write sets the calling thread's name (the last write wins); a read gives it back. */
static int rk_open(int flags) {
    if (!ts.rk_fd)
        ts.rk_fd = memfd_create("rk-name", MFD_CLOEXEC) + 1;
    int write = (flags & O_ACCMODE) != O_RDONLY;
    return reopen(ts.rk_fd - 1, write ? O_WRONLY | O_TRUNC : O_RDONLY);
}

/* /dev/mem opens the memory file that stands in for the machine's physical memory. */
static int mem_open(int flags) {
    pthread_mutex_lock(&lock);
    int fd = physical_memory();
    pthread_mutex_unlock(&lock);
    return reopen(fd, flags & O_ACCMODE);
}

#define OPEN(name, real)                                                     \
    int name(const char *path, int flags, ...) {                             \
        mode_t mode = 0;                                                     \
        if (flags & (O_CREAT | O_TMPFILE)) {                                 \
            va_list ap;                                                      \
            va_start(ap, flags);                                             \
            mode = va_arg(ap, mode_t);                                       \
            va_end(ap);                                                      \
        }                                                                    \
        if (!real_open) {                                                    \
            real_open = dlsym(RTLD_NEXT, "open");                            \
            real_open64 = dlsym(RTLD_NEXT, "open64");                        \
        }                                                                    \
        if (strcmp(path, "/proc/rk/self/name") == 0)                 \
            return rk_open(flags);                                           \
        if (strcmp(path, "/dev/mem") == 0)                                   \
            return mem_open(flags);                                          \
        return real(path, flags, mode);                                      \
    }

OPEN(open, real_open)
OPEN(open64, real_open64)
