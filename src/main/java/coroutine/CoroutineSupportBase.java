/*
 * Returns Kotlin's COROUTINE_SUSPENDED singleton, the value suspend functions return when they
 * suspend.
 */
package coroutine;

import kotlin.coroutines.intrinsics.CoroutineSingletons;

abstract class CoroutineSupportBase extends CoroutineSupportImpl {
    public static Object coroutineSuspended() {
        return CoroutineSingletons.COROUTINE_SUSPENDED;
    }
}
