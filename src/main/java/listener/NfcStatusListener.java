package listener;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

/**
 * A suspending block with a receiver, in the compiled form of a suspend lambda: invoke(receiver,
 * continuation) returns the result, or COROUTINE_SUSPENDED when it suspended and will resume the
 * continuation later.
 */
public interface NfcStatusListener extends Function2<Object, Continuation<Object>, Object> {
}
