package download

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Resumes the suspended fetch when the enqueued call reports back: with the response, or with the
 * failure as an exception.
 */
class ResumeOnResponse(private val cont: CancellableContinuation<Response>) : Callback {
    override fun onResponse(call: Call, response: Response) {
        cont.resume(response)
    }

    override fun onFailure(call: Call, e: IOException) {
        cont.resumeWithException(e)
    }
}
