// Stand-in for the maker's M3u8ParserUtils (com.briridor.common.internal.hlsparser), which is not
// available here. Reads the attribute lists of HLS tags (RFC 8216 4.2) into maps with the values
// unquoted, and builds tag lines back from such maps, quoting the quoted-string attributes.
package com.briridor.common.internal.hlsparser

object M3u8ParserUtils {

    /** Attributes typed quoted-string by the HLS spec (EXT-X-MEDIA, EXT-X-STREAM-INF, EXT-X-MAP, EXT-X-KEY). */
    private val quotedNames = setOf(
        "URI", "GROUP-ID", "LANGUAGE", "ASSOC-LANGUAGE", "NAME", "STABLE-RENDITION-ID", "INSTREAM-ID",
        "CHARACTERISTICS", "CHANNELS", "CODECS", "SUPPLEMENTAL-CODECS", "AUDIO", "VIDEO", "SUBTITLES",
        "CLOSED-CAPTIONS", "STABLE-VARIANT-ID", "PATHWAY-ID", "ALLOWED-CPC", "REQ-VIDEO-LAYOUT",
        "BYTERANGE", "KEYFORMAT", "KEYFORMATVERSIONS"
    )

    /** The attribute list after the tag's ':' as name → unquoted value, in line order; empty without a ':'. */
    private fun parseAttributes(line: String, lowerCase: Boolean): MutableMap<String, String> {
        val result = LinkedHashMap<String, String>()
        val colon = line.indexOf(':')
        if (colon < 0) return result
        var i = colon + 1
        while (i < line.length) {
            val eq = line.indexOf('=', i)
            if (eq < 0) break
            val name = line.substring(i, eq).trim()
            var value: String
            if (eq + 1 < line.length && line[eq + 1] == '"') {
                val close = line.indexOf('"', eq + 2).let { if (it < 0) line.length else it }
                value = line.substring(eq + 2, close)
                i = line.indexOf(',', close).let { if (it < 0) line.length else it } + 1
            } else {
                val comma = line.indexOf(',', eq + 1).let { if (it < 0) line.length else it }
                value = line.substring(eq + 1, comma).trim()
                i = comma + 1
            }
            if (name.isNotEmpty()) result[if (lowerCase) name.lowercase() else name] = value
        }
        return result
    }

    /** "#TAG:" + NAME=value pairs, names upper-cased, quoted-string attributes quoted (CLOSED-CAPTIONS=NONE is an enum). */
    private fun buildLine(tag: String, attributes: Map<String, String>): String =
        attributes.entries.joinToString(",", "$tag:") { (key, value) ->
            val name = key.uppercase()
            if (name in quotedNames && !(name == "CLOSED-CAPTIONS" && value == "NONE")) "$name=\"$value\"" else "$name=$value"
        }

    /** EXT-X-MEDIA attributes, lower-case names ("type", "group-id", "name", "language", "uri", ...). */
    fun parseMediaInfLine(line: String): Map<String, String> = parseAttributes(line, true)

    /** EXT-X-STREAM-INF attributes, lower-case names ("bandwidth", "average-bandwidth", "codecs", "resolution", ...). */
    fun parseStreamInfLine(line: String): Map<String, String> = parseAttributes(line, true)

    /** EXT-X-MAP attributes, lower-case names ("uri", "byterange"). */
    fun parseExtXMapLine(line: String): MutableMap<String, String> = parseAttributes(line, true)

    /** EXT-X-KEY attributes with the names as written ("METHOD", "URI", "IV", ...); empty for a line that is not an EXT-X-KEY tag. */
    fun parseExtKeyLine(line: String): MutableMap<String, String> =
        if (line.startsWith("#EXT-X-KEY:")) parseAttributes(line, false) else mutableMapOf()

    /** EXT-X-BYTERANGE:<length>[@<offset>] as (length, offset); -1 for an absent part. */
    fun parseByteRangeLine(line: String): Pair<Int, Int> {
        val value = line.substringAfter(':', "").trim()
        if (value.isEmpty()) return Pair(-1, -1)
        val length = value.substringBefore('@').trim().toInt()
        val offset = if (value.contains('@')) value.substringAfter('@').trim().toInt() else -1
        return Pair(length, offset)
    }

    fun buildMediaInfLine(attributes: Map<String, String>): String = buildLine("#EXT-X-MEDIA", attributes)

    fun buildStreamInfLine(attributes: Map<String, String>): String = buildLine("#EXT-X-STREAM-INF", attributes)

    fun buildExtXMapLine(attributes: Map<String, String>): String = buildLine("#EXT-X-MAP", attributes)

    fun buildExtKeyLine(attributes: Map<String, String>): String = buildLine("#EXT-X-KEY", attributes)
}
