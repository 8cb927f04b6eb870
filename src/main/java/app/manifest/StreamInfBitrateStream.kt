/*
 * Writes a variant as two playlist lines: a stream-inf tag built from its headers, then its
 * bitrateManifest path made relative, with sa=1 and mid set to the uuid.
 */
package app.manifest

import com.briridor.common.internal.hlsparser.M3u8ParserUtils
import com.briridor.common.internal.hlsparser.ParserUtils

class StreamInfBitrateStream(
    sourceUrl: String,
    bitrateManifest: String,
    attributes: Map<String, String>,
    basePathURL: String
) : AttributeBitrateStream(sourceUrl, bitrateManifest, attributes, basePathURL) {

    override fun getTags(): List<String> {
        var path = bitrateManifest
        if (path.startsWith("http")) {
            path = ParserUtils.lastPathComponent(path)
        }
        // "v.m3u8?k=1" becomes "v.m3u8?k=1&sa=1&mid=<uuid>".
        val separator = if (path.contains("?")) "&" else "?"
        return listOf(M3u8ParserUtils.buildStreamInfLine(headers), path + separator + "sa=1&mid=" + uuid)
    }
}
