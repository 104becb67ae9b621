/*
 * Stand-in for the app's native library "rabtex". On a device that library runs the editor backend
 * in an embedded Node.js runtime; here startBackend runs the machine's node with the same five
 * arguments, waits for it and returns its exit status. The child gets SIGTERM when the thread that
 * started it ends, so no backend outlives the JVM.
 */
#include <jni.h>
#include <signal.h>
#include <stdlib.h>
#include <sys/prctl.h>
#include <sys/wait.h>
#include <unistd.h>

JNIEXPORT jint JNICALL Java_pro_pelderix_rabtex_MainActivity_startBackend(JNIEnv *env, jclass type, jstring script, jstring workspace, jstring credential, jstring tectonic, jstring bundle) {
    jstring values[] = { script, workspace, credential, tectonic, bundle };
    const char *arguments[7] = { "node" };
    for (int index = 0; index < 5; index++) arguments[index + 1] = (*env)->GetStringUTFChars(env, values[index], NULL);
    pid_t parent = getpid();
    pid_t child = fork();
    if (child == 0) {
        prctl(PR_SET_PDEATHSIG, SIGTERM);
        if (getppid() != parent) _exit(127);
        execvp("node", (char *const *) arguments);
        _exit(127);
    }
    for (int index = 0; index < 5; index++) (*env)->ReleaseStringUTFChars(env, values[index], arguments[index + 1]);
    if (child < 0) return -1;
    int status;
    while (waitpid(child, &status, 0) < 0) {}
    return WIFEXITED(status) ? WEXITSTATUS(status) : 128 + WTERMSIG(status);
}
