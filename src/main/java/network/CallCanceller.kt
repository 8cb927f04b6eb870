/*
 * Callback that cancels the wrapped OkHttp call, ignoring the cause and any exception thrown.
 */
package network

import okhttp3.Call

class CallCanceller(val call: Call): (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        try {
            call.cancel()
        } catch (ignored : Throwable) {}
    }



}
