package hls.parser

import com.briridor.common.internal.hlsparser.M3u8ParserUtils
import com.briridor.common.internal.hlsparser.ParserUtils
import com.briridor.common.utility.Logger
import app.disk.DiskCache.CacheFileUtils
import app.disk.Sha256Hasher
import app.manifest.AttributeBitrateStream
import app.manifest.BitrateStream
import app.manifest.CachedSegmentInfo
import app.manifest.FallbackBitrateStream
import app.manifest.ProgressStreamItem
import app.manifest.StreamItem
import kotlin.io.use
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import okio.BufferedSource
import okio.utf8Size

/**
 * Parses an HLS media playlist, rewriting the segment, key and map URIs and
 * saving the rewritten playlist for the stream item.
 *
 * @property data The source of the entries.
 * @property streamItem The stream item for the playlist.
 */
class InlinePlaylistParser(val data: BufferedSource, val streamItem: StreamItem) {

    /**
     * List of strings to be saved.  We collect them as
     * we're parsing the stream items because that is easy
     * for us to do.  It also allows us to forego saving the
     * playlist at all if something goes wrong.
     */
    val entries = ArrayList<String>()

    /**
     * Current index of a segment.
     */
    var segmentIndex = 1

    /**
     * If there is encryption in use we provide a custom digest
     * value.
     */
    val digest = Sha256Hasher()

    /**
     * The lines written out when the playlist is saved.
     */
    val lines: ArrayList<String> = entries

    /**
     * Returns the string hex digest for the playlist.
     * @return The current digest of the playlist.
     */
    fun hexDigest(): String {
        // Masking with 0xf keeps both indices in 0..15 even for negative bytes: byte 0xAB (-85)
        // gives indices 10 and 11.
        val bytes = digest.digest.digest()
        val builder = StringBuilder(bytes.size * 2)
        for (byte in bytes) {
            val value = byte.toInt()
            builder.append(digest.hexDigits[value shr 4 and 0xf])
            builder.append(digest.hexDigits[value and 0xf])
        }
        return builder.toString()
    }

    /**
     * Call to perform the parse.  The parser may be reused if the initial parse fails.
     * @return The parser result indicating success/failure and why.
     */
    suspend fun parsePlaylist(): ParserResult {
        try {
            // Calculate the digest for encrypted playlists
            // Parse lines until done
            while (currentCoroutineContext().isActive) {
                // The loop ends at end of input, at ENDLIST, or on cancellation.
                val line = data.readUtf8Line() ?: break
                val trimmed = line.trim()
                when {
                    trimmed.startsWith("#EXT-X-ENDLIST") -> {
                        entries.add(trimmed)
                        break
                    }
                    trimmed.startsWith("#EXT-X-MAP") -> {
                        parseMapLine(trimmed)
                    }
                    trimmed.startsWith("#EXT-X-TARGETDURATION") -> {
                        parseTargetDuration(trimmed)
                    }
                    trimmed.startsWith("#EXT-X-KEY") -> {
                        parseKeyLine(trimmed)
                    }
                    trimmed.startsWith("#EXT-X-DISCONTINUITY") -> {
                        entries.add(trimmed)
                    }
                    trimmed.startsWith("#EXTINF") -> {
                        parseSegment(trimmed)
                    }
                    else -> {
                        // Copy the line into the entries and pass on it
                        Logger.d("Unused line: $trimmed")
                        entries.add(trimmed)
                    }
                }
            }

            // Check if this is an encrypted playlist
            if (streamItem.variants.isNotEmpty()) {
                // Get the digest hex
                streamItem.alternateUrl = hexDigest()
                Logger.v("Calculated encryption hash ${streamItem.alternateUrl} for stream at bitrate ${(streamItem as? AttributeBitrateStream)?.bandwidth ?: 0L}.")
            }

            // Finalize saving
            if (streamItem !is FallbackBitrateStream) {
                // Fallback streams still get a digest but no saved playlist.
                saveEntries()
            }
        } catch (ex: Exception) {
            // A null message becomes the text "null".
            return ParserResult(false, ex.message.toString())
        }
        return ParserResult(true, "")
    }

    /**
     * Parses the EXT-X-MAP line.
     * @param line Current line being parsed.
     */
    fun parseMapLine(line: String) {
        val values = M3u8ParserUtils.parseExtXMapLine(line)
        var uri = values["uri"]
        if (uri != null) {
            if (!uri.startsWith("http")) {
                // Relative URIs are resolved against the stream item's label as the base.
                uri = ParserUtils.uriFromBaseAndPath(streamItem.label, uri)
            }
            // Like key entries, the map is stored under the index of the segment that follows it.
            streamItem.extras[segmentIndex] = CachedSegmentInfo(segmentIndex, uri, encrypted = true)
            val fileName = ParserUtils.lastPathComponent(uri)
            val extra = if (fileName.contains("?")) "&" else "?"
            // Only the last path component is kept, so "a/init.mp4" at index 3 becomes
            // "init.mp4?sa=1&misid=<uuid>&idx=3".
            values["uri"] = fileName + extra + "sa=1" + "&misid=" + streamItem.uuid.toString() +"&idx=$segmentIndex"
            entries.add(M3u8ParserUtils.buildExtXMapLine(values))
        } else {
            Logger.w("X-MAP missing URI")
            throw IllegalArgumentException("X-MAP missing URI")
        }
    }

    /**
     * Parses the target duration line.
     * @param line The current line being parsed.
     */
    fun parseTargetDuration(line: String) {
        val level = line.substringAfter(":")
        if (streamItem is BitrateStream) {
            try {
                // A value such as "6.0" fails toInt, which leaves level unchanged, and the line is
                // still copied.
                streamItem.level = level.toInt()
            } catch (nf: NumberFormatException) {
                Logger.d("Failed to parse duration: ${nf.message}")
            }
        }
        entries.add(line)

    }

    /**
     * Parses segment entries.
     * @param line Current line being parsed.
     */
    suspend fun parseSegment(line: String) {
        // Segment line: #EXTINF:<duration>,[<title>]
        entries.add(line)
        // A missing URI line throws, so the playlist is not saved.
        val segmentInfoLine = data.readUtf8Line()
        if (segmentInfoLine == null) {
            throw IllegalStateException("Failed to parse playlist entry")
        } else {
            var line: String = segmentInfoLine
            var segLength: Int = -1
            var segOffset: Int = -1
            var encrypted = false
            // Possibility of encryption, byte range or bitrate to parse
            while (currentCoroutineContext().isActive && line.isNotEmpty() && line.startsWith("#")) {
                when {
                    line.startsWith("#EXT-X-KEY") -> {
                        // Only a key line found here marks the following URI as encrypted; key
                        // lines outside a segment go through the main loop and never set this
                        // flag.
                        encrypted = parseKeyLine(line)
                    }
                    line.startsWith("#EXT-X-BITRATE") -> entries.add(line)
                    // BYTERANGE lines are not copied into the playlist; their length and offset go
                    // only into the segment info, where -1 means no range.
                    line.startsWith("#EXT-X-BYTERANGE") -> {
                        val range = M3u8ParserUtils.parseByteRangeLine(line)
                        segLength = range.first
                        segOffset = range.second
                    }
                    else -> entries.add(line)
                }
                line = data.readUtf8Line() ?: throw IllegalStateException("Failed to parse playlist entry")
            }

            // The next line will be a file path
            if (encrypted) {
                // The digest covers every key line plus the URIs of encrypted segments, in
                // playlist order.
                digest.update(line)
            }

            // Add the stream to the list
            val segmentPath: String
            if (line.startsWith("http")) {
                segmentPath = line
                line = ParserUtils.lastPathComponent(line)
            } else {
                segmentPath = ParserUtils.uriFromBaseAndPath(streamItem.label, line)
            }
            val sourceLabel = (streamItem as? ProgressStreamItem)?.sourceLabel ?: ""
            val segSrc = CachedSegmentInfo(segmentIndex, segmentPath, false, (streamItem is BitrateStream) , false, sourceLabel, segOffset, segLength)
            val separator = if (line.contains("?")) "&" else "?"
            // Example: "seg1.ts" at index 1 becomes "seg1.ts?sa=1&sid=<uuid>&idx=1"; a path that
            // already has a query gets "&sa=1..." instead.
            line += "${separator}sa=1&sid=${streamItem.uuid}&idx=$segmentIndex"
            if (streamItem is BitrateStream) {
                line += "&isv"
                // A stream that is not ready does not record the segment, but its line is still
                // written and the index still advances.
                if (streamItem.isReady()) {
                    streamItem.segments.add(segSrc)
                } else {
                    Logger.w("Expected duplicated playlist for video stream item")
                }
            } else {
                streamItem.segments.add(segSrc)
            }
            entries.add(line)
            // Indices start at 1 and advance once per segment.
            segmentIndex++
        }
    }

    /**
     * Parses the EXT-X-KEY line.
     * @param line Line to be parsed.
     * @return True if the key line carries an IV and a URI.
     */
    fun parseKeyLine(line: String): Boolean {
        // The raw line goes into the digest before parsing, so unrecognized key lines count too.
        digest.update(line)
        // Parse the line.  Some variants are encrypted with a method but no actual key.
        val values = M3u8ParserUtils.parseExtKeyLine(line)
        if (values.isNotEmpty()) {
            // Parse for an IV value - if this is missing, then we just ignore this stream.
            if (values.containsKey("IV")) {
                var uri = values["URI"]
                if (uri != null) {
                    val separator = if (uri.contains("?")) "&" else "?"
                    // Add a segment info reference; a relative URI is resolved like the map and segments.
                    val keyUrl = if (uri.startsWith("http")) uri else ParserUtils.uriFromBaseAndPath(streamItem.label, uri)
                    streamItem.variants[segmentIndex] = CachedSegmentInfo(segmentIndex, keyUrl, true)
                    uri = ParserUtils.lastPathComponent(uri)
                    values["URI"] = uri + separator + "sa=1" + "&eid=${streamItem.uuid}&idx=$segmentIndex"
                    entries.add(M3u8ParserUtils.buildExtKeyLine(values))
                    return true
                } else {
                    // An IV without a URI fails the whole parse, and nothing is saved.
                    throw java.lang.IllegalArgumentException("x-key missing uri")
                }
            } else {
                // A key line without an IV is copied unchanged and does not mark segments as
                // encrypted.
                entries.add(line)
            }
        } else {
            Logger.d("Unrecognized X-KEY line: $line")
            entries.add(line)
        }
        return false
    }

    /**
     * Save the entries to disk
     */
    suspend fun saveEntries() {
        val playlist = streamItem.getPlaylistPath()
        var bytesChecked = 0L
        // Without a playlist path nothing is written and contentLength becomes 0.
        if (playlist != null) {
            CacheFileUtils.openSink(playlist).use { sink ->
                // For each line, add it to the file.
                for (entry in lines) {
                    // Cancellation stops writing mid-list, leaving the file partly written.
                    if (!currentCoroutineContext().isActive) {
                        // Early bug out
                        break
                    }
                    val fullLine = entry + "\n"
                    sink.writeUtf8(fullLine)
                    // utf8Size counts the bytes written, also for non-ASCII lines.
                    bytesChecked += fullLine.utf8Size()
                }
                sink.flush()
            }
        }
        streamItem.contentLength = bytesChecked
    }

}
