@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.manifest

import kotlin.coroutines.Continuation

/**
 * Continuation holding the suspended state of [PlayAssureResolver.markStreamCached].
 */
//-------------------------------------------------------------------------------------------------
internal class ParsingWaitContinuation(
    val resolver: PlayAssureResolver,
    completion: Continuation<Any?>
) : kotlin.coroutines.jvm.internal.ContinuationImpl(completion) {

    /** State machine label — determines which suspension point we resume at */
    var label: Int = 0

    /** The BitrateStream being processed */
    var item: BitrateStream? = null

    /** Result passed in on resumption */
    var rawResult: Any? = null

    /** Stores the result and re-enters the suspended function */
    override fun invokeSuspend(result: Result<Any?>): Any? {
        // Stored so the resumed function can read the outcome of the suspension.
        rawResult = result

        // Set bit 31 so the resumed function knows it continues from a suspension point
        label = label or Int.MIN_VALUE

        // The stream argument is null; the stream being processed is kept in item on this
        // continuation.
        return resolver.markStreamCached(null, this)

    }
}
