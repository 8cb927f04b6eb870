// Stand-in for the maker's ParserUtils (com.briridor.common.internal.hlsparser), which is not
// available here. URL path helpers for the HLS and DASH parsers: the last path component of a URL
// (query kept), the URL's directory (with its trailing '/'), and a relative path resolved against a base.
package com.briridor.common.internal.hlsparser

import java.net.MalformedURLException
import java.net.URI
import java.net.URL

object ParserUtils {

    /** Index where the path starts: after "scheme://authority" when present, else 0; -1 when there is no path. */
    private fun pathStart(url: String, end: Int): Int {
        val scheme = url.indexOf("://")
        if (scheme < 0 || scheme > end) return 0
        val slash = url.indexOf('/', scheme + 3)
        return if (slash < 0 || slash > end) -1 else slash
    }

    /** The text after the last '/' of the path, with its query kept; "" for a directory URL or one without a path. */
    fun lastPathComponent(url: String): String {
        val end = url.indexOf('?').let { if (it < 0) url.length else it }
        val start = pathStart(url, end)
        if (start < 0) return ""
        val slash = url.lastIndexOf('/', end - 1)
        return if (slash < start) url.substring(start) else url.substring(slash + 1)
    }

    /** The URL up to and including the last '/' of its path (query dropped). */
    @Throws(MalformedURLException::class)
    fun removeLastPathComponent(url: String): String {
        URL(url)
        val end = url.indexOf('?').let { if (it < 0) url.length else it }
        val start = pathStart(url, end)
        if (start < 0) return url.substring(0, end) + "/"
        return url.substring(0, url.lastIndexOf('/', end - 1) + 1)
    }

    /** path resolved against base as a URI reference (RFC 3986); an absolute path is returned as is. */
    fun uriFromBaseAndPath(base: String, path: String): String {
        return try {
            URI(base).resolve(URI(path)).toString()
        } catch (e: Exception) {
            // Unencoded characters: join the strings instead.
            when {
                path.contains("://") -> path
                path.startsWith("/") -> base.substring(0, pathStart(base, base.length).let { if (it < 0) base.length else it }) + path
                else -> base.substring(0, base.lastIndexOf('/') + 1) + path
            }
        }
    }
}
