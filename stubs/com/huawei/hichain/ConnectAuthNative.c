/*
 * Stand-in for the HiChain native library file, libConnectAuthNative.so (not rebuilt: a native
 * authentication library). The pom builds it with gcc into target/native, which surefire puts on
 * java.library.path, so that HiChainAuthControl's System.loadLibrary loads a real library on x86
 * and Arm alike. The natives of ConnectAuthNative are answered by ShadowConnectAuthNative.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    (void) vm;
    (void) reserved;
    return JNI_VERSION_1_6;
}
