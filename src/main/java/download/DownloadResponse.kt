package download

import okhttp3.Response
import okio.BufferedSource

/**
 * Response together with its body source and expected size.
 */
data class DownloadResponse(val response:Response, val source:BufferedSource, val expectedSize:Long)
