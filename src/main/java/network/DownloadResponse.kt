/*
 * Bundles an OkHttp response with its body source and expected size.
 */
package network

import okhttp3.Response
import okio.BufferedSource

data class DownloadResponse (val response: Response, val source: BufferedSource, val expectedSize: Long) {
}
