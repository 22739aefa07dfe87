/*
 * Static entry points that delegate coroutine plumbing to CoroutineSupportImpl, wrapping a suspend
 * call for an NfcStatusListener or resolving a continuation.
 */
package coroutine;

import kotlin.coroutines.Continuation;

import listener.NfcStatusListener;

public abstract class CoroutineSupport extends CoroutineSupportBase {

    public static Continuation wrapSuspend(NfcStatusListener nfcStatusListener, Object receiver, Continuation continuation) {
        return CoroutineSupportImpl.createContinuation(nfcStatusListener, receiver, continuation);
    }

    public static Continuation wrapContinuation(Continuation continuation) {
        return CoroutineSupportImpl.resolveContinuation(continuation);
    }

    /**
     * Suspend functions return this marker instead of a value when they suspend.
     */
    public static Object getCoroutineSuspended() {
        return CoroutineSupportBase.coroutineSuspended();
    }
}
