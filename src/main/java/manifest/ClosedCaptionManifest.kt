/*
 * Wraps a closed-caption sub-manifest entry. The language attribute is read once at construction.
 * toMediaInfLines rebuilds the media line from a copy of the attributes with the uri rewritten.
 */
package manifest

import com.briridor.common.internal.hlsparser.M3u8ParserUtils
import com.briridor.common.internal.hlsparser.ParserUtils
import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.manifeststream.StreamItemType

/** Manifest stream item to represent closed caption information
 * @suppress
 */
class ClosedCaptionManifest(
    sourceUrl: String,
    attributes: Map<String, String>,
    basePathUrl: String
) : ManifestStreamItem(
    sourceUrl,
    StreamItemType.SubManifest,
    ManifestType.ManifestTypeCC,
    attributes,
    basePathUrl
) {
    private val language: String?

    override fun getLanguage(): String {
        // A missing language attribute yields an empty string rather than null.
        return language ?: ""
    }

    init {
        language = attributes["language"]
    }

    /**
     * The playlist type has a sa=1 query parameter added
     * @suppress
     */
    override fun toMediaInfLines(): List<String> {
        // Working on a copy leaves the stored attributes untouched.
        val modifiedAttrs = attributes.toMutableMap()
        val uriValue = modifiedAttrs["uri"]
        if(uriValue != null) {
            val uri = if(uriValue.startsWith("http")) {
                ParserUtils.lastPathComponent(uriValue)
            } else uriValue
            // The delimiter follows the original value, so cc.m3u8 becomes cc.m3u8?sa=1&mid= plus
            // the mid value, while cc.m3u8?x=1 becomes cc.m3u8?x=1&sa=1&mid= plus the mid value.
            val delimiter = if(uriValue.contains("?")) "&" else "?"
            modifiedAttrs["uri"] = "$uri${delimiter}sa=1&mid=$mid"
        }

        return listOf(M3u8ParserUtils.buildMediaInfLine(modifiedAttrs))
    }
}
