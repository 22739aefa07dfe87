package coroutine;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import listener.NfcStatusListener;

/**
 * Coroutine intrinsics: making a not yet started coroutine from a suspending block and
 * intercepting a continuation with its context's dispatcher.
 */
abstract class CoroutineSupportImpl {
    /**
     * A coroutine that runs block with receiver when resumed and then resumes completion with the
     * result.
     */
    static Continuation createContinuation(NfcStatusListener block, Object receiver, Continuation completion) {
        return IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion);
    }

    /**
     * The continuation wrapped so that resuming it goes through the dispatcher of its context.
     */
    static Continuation resolveContinuation(Continuation continuation) {
        return IntrinsicsKt.intercepted(continuation);
    }
}
