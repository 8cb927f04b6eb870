/*
 * Holds an audio rendition from a master playlist and writes it back as one media tag line. The
 * line's uri is rewritten to a relative path carrying this item's uuid. The name attribute
 * supplies representationId.
 */
package app.manifest

import com.briridor.common.internal.hlsparser.M3u8ParserUtils
import com.briridor.common.internal.hlsparser.ParserUtils
import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.manifeststream.StreamItemType

class AudioSubManifest(
    sourceUrl: String,
    attributes: Map<String, String>,
    basePathUrl: String
) : ProgressStreamItem(sourceUrl, StreamItemType.SubManifest, ManifestType.ManifestTypeAudio, attributes, basePathUrl) {
    /**
     * Both "name" and "group-id" must be present; either missing throws NullPointerException
     * during construction.
     */
    private val name: String = attributes["name"]!!
    val groupId: String = attributes["group-id"]!!

    override val representationId: String get() {
        return name
    }

    override fun getTags(): List<String> {
        val uri = headers["uri"]
        val tagAttributes = if (uri != null) {
            // An absolute http(s) uri keeps only its last path component; a relative uri stays
            // unchanged.
            val path = if (uri.startsWith("http")) ParserUtils.lastPathComponent(uri) else uri
            // With an existing query, "a.m3u8?x=1" becomes "a.m3u8?x=1&sa=1&mid=<uuid>"; otherwise
            // "?" starts the query.
            val separator = if (uri.contains("?")) "&" else "?"
            // Adding the pair replaces only the "uri" entry and keeps every other attribute.
            headers + ("uri" to path + separator + "sa=1&mid=" + uuid)
        } else {
            headers
        }
        return listOf(M3u8ParserUtils.buildMediaInfLine(tagAttributes))
    }
}
