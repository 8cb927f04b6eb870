/*
 * Holds a closed-caption rendition from a master playlist and writes it back as one media tag
 * line. The line's uri is made relative and given this item's uuid as mid. Its optional language
 * becomes sourceLabel.
 */
package app.manifest

import com.briridor.common.internal.hlsparser.M3u8ParserUtils
import com.briridor.common.internal.hlsparser.ParserUtils
import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.manifeststream.StreamItemType

class CcSubManifest(
    sourceUrl: String,
    attributes: Map<String, String>,
    basePathUrl: String
) : ProgressStreamItem(sourceUrl, StreamItemType.SubManifest, ManifestType.ManifestTypeCC, attributes, basePathUrl) {
    internal val language: String? = attributes["language"]

    /**
     * With no "language" attribute, the label is the empty string.
     */
    override val sourceLabel: String get() {
        return language ?: ""
    }

    override fun getTags(): List<String> {
        val uri = headers["uri"]
        val tagAttributes = if (uri != null) {
            // Absolute http(s) uris are cut to their last path component, so the tag points at a
            // relative path.
            val path = if (uri.startsWith("http")) ParserUtils.lastPathComponent(uri) else uri
            // "&" extends an existing query and "?" starts a new one, as in the audio rendition.
            val separator = if (uri.contains("?")) "&" else "?"
            headers + ("uri" to path + separator + "sa=1&mid=" + uuid)
        } else {
            headers
        }
        return listOf(M3u8ParserUtils.buildMediaInfLine(tagAttributes))
    }
}
