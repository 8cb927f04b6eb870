/*
 * Rewrites an HLS master playlist read line by line from source, turning stream-inf lines, audio
 * and caption media lines and inline playlists into StreamItem objects. Each object is emitted on
 * itemFlow and its tags replace the source text in lines, while other lines are copied and I-frame
 * stream lines are dropped. After reading, lines go to the item's cache file, contentLength is set
 * and the parent item is emitted last.
 */
package hls.parser

import com.briridor.common.internal.hlsparser.M3u8ParserUtils
import com.briridor.common.internal.hlsparser.ParserUtils
import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.utility.Logger
import app.storage.CacheStorage
import app.manifest.AudioSubManifest
import app.manifest.CcSubManifest
import app.manifest.FallbackBitrateStream
import app.manifest.StreamItem
import app.manifest.StreamInfBitrateStream
import java.net.MalformedURLException
import java.net.URI
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.isActive
import okio.BufferedSource
import okio.utf8Size

class PlaylistParser(val source:BufferedSource, private val streamItem:StreamItem ) {

    /**
     * It has no replay or buffer, so emit waits for current collectors and drops items nobody
     * collects; collectors must subscribe before parse runs.
     */
    private val itemFlow = MutableSharedFlow<StreamItem>()
    val itemFlowView = itemFlow
    private val lines = arrayListOf<String>()
    val linesView = lines
    private var errors = arrayListOf<String>()
    /**
     * addMediaGroup overwrites this with each media URI's directory, and later root-relative URIs
     * resolve against it.
     */
    var basePath:String
    init {
        try {

            basePath = ParserUtils.removeLastPathComponent(streamItem.sourceUrl)
        }
        catch(e:MalformedURLException){
            throw IllegalArgumentException("Invalid remote path")
        }
    }

    suspend fun parse() : ParserResultState {
        var success = true
        var errorMsg =""

        // The loop ends at end of input, on cancellation, or on the first IllegalStateException or
        // IllegalArgumentException; lines gathered so far are still written below.
        while(coroutineContext.isActive) {
            try {

                val line = source.readUtf8Line() ?: break


                if (line.startsWith("#EXT-X-PLAYLIST-TYPE")){
                    // The inline parser reads the same source, so its lines never reach this loop.
                    parseInlinePlaylist(line, source)
                } else if (line.startsWith("#EXT-X-MEDIA")){
                    handleLine(line)
                } else if (line.startsWith("#EXT-X-STREAM-INF")){
                    parseStreamInf(line,source)
                } else if (!line.startsWith("#EXT-X-I-FRAME-STREAM-INF")){
                    lines.add(line)
                }
            } catch (e: IllegalStateException) {
                Logger.e("Issue in parser ${e.message}")
                errorMsg = e.message.toString()
                success = false
                break
            } catch (e: IllegalArgumentException) {
                Logger.e("Issue in parser ${e.message}")
                errorMsg = e.message.toString()
                success = false
                break
            }
        }
        // On cancellation nothing is written and contentLength keeps its old value.
        if (coroutineContext.isActive){
            // Save the collected lines to the local file
            var totalSize: Long = 0
            // With no playlist path nothing is written and contentLength becomes 0.
            streamItem.getPlaylistPath()?.let {
                val bufferedSink  = CacheStorage.openOutputStream(it)
                bufferedSink.use { bs->
                    for(line in linesView) {
                        if (coroutineContext.isActive){
                            bs.writeUtf8(line+"\n")
                            // Counts the UTF-8 bytes plus the newline, so "#EXTM3U" adds 8.
                            totalSize += (line.utf8Size() + 1)
                        }else{
                            // If cancelled midway, the file is partial and totalSize counts only
                            // the written lines.
                            break
                        }
                    }
                    bs.flush()
                }
            }
            streamItem.contentLength =  totalSize
        }
        itemFlow.emit(streamItem)
        return ParserResultState(success, errorMsg)
    }
    private suspend fun handleLine(line: String) {
        when {
            // Subtitles and captions are checked before audio; any other TYPE keeps the line
            // unchanged.
            line.contains("TYPE=SUBTITLES") || line.contains("TYPE=CLOSED-CAPTIONS")-> addMediaGroup(line,ManifestType.ManifestTypeCC)
            line.contains("TYPE=AUDIO") -> addMediaGroup(line,ManifestType.ManifestTypeAudio)
            else -> lines.add(line)
        }
    }

    private suspend fun addMediaGroup(line:String,type:ManifestType){
        val m3u8Attributes = M3u8ParserUtils.parseMediaInfLine(line)
        // A missing GROUP-ID is only logged.
        if (!m3u8Attributes.containsKey("group-id")) {
            Logger.d("GROUP-ID property is expected")
        }
        var uri = m3u8Attributes.get("uri")

        uri = uri?.let { resolveUri(it) }

        // Media lines without a URI stay in the output verbatim.
        if (uri == null) {
            lines.add(line)
        } else {
            basePath = ParserUtils.removeLastPathComponent(uri)
            // A missing NAME throws and ends parse with a failure.
            val name = m3u8Attributes.get("name") ?:throw(IllegalArgumentException("MediaInf missing name"))
            val formattedName = name.replace(" ", "").replace("/", "")
            val fileName = if(type == ManifestType.ManifestTypeAudio) "audio" else "cc"
            Logger.d("Parsing HLS $fileName with name $formattedName")
            when(type){
                ManifestType.ManifestTypeAudio -> {
                    val item = AudioSubManifest(uri,m3u8Attributes,basePath)
                    itemFlow.emit(item)
                    addItems(item)
                }
                ManifestType.ManifestTypeCC -> {
                    val item = CcSubManifest(uri,m3u8Attributes,basePath)
                    itemFlow.emit(item)
                    addItems(item)

                }
                else -> {
                    Logger.w("unhandled manifest type in parseGroupId")                }
            }

        }
    }
    private fun resolveUri(uriString:String):String{
        var sourceUrl: String =uriString
        val uri: URI
        if (!uriString.startsWith("http")) {
            // For a root-relative path only the scheme, host and port of the chosen base matter,
            // since resolve replaces the whole path; otherwise only the last segment is replaced,
            // so base path /v/master.m3u8 with low/index.m3u8 gives /v/low/index.m3u8.
            val path =
                if (uriString.get(0) == '/') basePath else streamItem.sourceUrl
            val uriRemote = URI(path)
            // Keeps only scheme, host and path; port 80 or an unset port (-1) is omitted, while
            // others such as 443 stay.
            sourceUrl = if (uriRemote.port == 80 || uriRemote.port <= 0) uriRemote.scheme + "://" + uriRemote.host + uriRemote.path else uriRemote.scheme + "://" + uriRemote.host + ':' + uriRemote.port + uriRemote.path
            uri = URI.create(sourceUrl).resolve(uriString)
            sourceUrl = uri.toString()
        } else {
            // Absolute URIs come back unchanged unless URI.create rejects them; then braces are
            // percent-encoded and the encoded string is returned if it parses.
            try {
                uri = URI.create(sourceUrl)
            } catch (e: IllegalArgumentException) {

                // fix curly brackets issues
                sourceUrl = sourceUrl.replace("\\{".toRegex(), "%7B")
                sourceUrl = sourceUrl.replace("\\}".toRegex(), "%7D")
                try {
                    URI.create(sourceUrl)
                } catch (ex: IllegalArgumentException) {
                    throw IllegalArgumentException("URI cannot be parsed")
                }

            }

        }
        return sourceUrl
    }
    private suspend fun parseInlinePlaylist(line:String, source:BufferedSource) {
        val inlineManifest = FallbackBitrateStream(ParserUtils.removeLastPathComponent(streamItem.sourceUrl), basePath)
        val inlineParser = InlinePlaylistParser(source,inlineManifest)
        val result = inlineParser.parsePlaylist()
        if (!result.success){
            errors.add(result.errorMessage)
            // The inline parser's message goes to errors, and parse reports only this generic
            // text.
            throw(IllegalStateException("Inline playlist parse failed"))
        }
        itemFlow.emit(inlineManifest)

        // The PLAYLIST-TYPE line is kept, followed by the inline parser's lines.
        lines.add(line)
        val inlineLines = inlineParser.lines
        lines.addAll(inlineLines)
    }
    private suspend fun parseStreamInf(line:String, source:BufferedSource){
        val m3u8Attributes = M3u8ParserUtils.parseStreamInfLine(line)
        // The next line is taken as the stream's URI, and end of input here fails parse.
        val uriLine = source.readUtf8Line() ?: throw(IllegalStateException("Video stream with invalid manifest uri"))
        val uri = resolveUri(uriLine)
        val streamBasePath = ParserUtils.removeLastPathComponent(uri)


        val videoStream = StreamInfBitrateStream(uri,uriLine,m3u8Attributes,streamBasePath)
        itemFlow.emit(videoStream)
        addItems(videoStream)
        lines.add("")


    }
    private fun addItems(item:StreamItem){
        // The getTags output stands in for the source tag text in the rewritten playlist.
        lines.addAll(item.getTags())
    }
}
