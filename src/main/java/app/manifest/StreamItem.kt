/*
 * Holds one downloadable manifest or playlist item: its source URL, kind, segment, variant and
 * extra maps, and where it lives in the disk cache. Readers get its content from openSource, which
 * tries a live pipe mirror first, then a pass-through source, then the cached file, and returns an
 * empty buffer if none is usable. processAndSave copies an incoming stream to the playlist path
 * under a mutex picked by manifest type and records contentLength, which getSize also fills lazily
 * from the file. The playlist path is built once on its first request, so localPath has to be set
 * before that.
 */
package app.manifest

import app.disk.DiskCache
import app.proxy.PipeForwardingSource
import app.proxy.PipeState
import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.manifeststream.StreamItemProcessingStatus
import com.briridor.common.manifeststream.StreamItemType
import com.briridor.common.utility.Logger
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okio.Buffer
import okio.BufferedSource
import okio.Source
import okio.buffer
import okio.source

open class StreamItem(
    val sourceUrl: String,
    val type: StreamItemType,
    open val manifestType: ManifestType,
) {
    /**
     * Defaults to a main manifest of master type, the usual root of a stream.
     */
    constructor(sourceUrl: String) : this(sourceUrl, StreamItemType.MainManifest, ManifestType.ManifestTypeMaster)

    /**
     * The item's own segment list; segments returns it unless a parent or wrapped item supplies
     * the list.
     */
    val segmentList = mutableListOf<CachedSegmentInfo>()
    open val segments: MutableList<CachedSegmentInfo> get() = segmentList
    val variants = linkedMapOf<Int, CachedSegmentInfo>()
    open val extras = linkedMapOf<Int, CachedSegmentInfo>()
    /**
     * A random value per instance, used in the playlist file name so that items of the same
     * manifest type get distinct files.
     */
    open val uuid = UUID.randomUUID().toString()
    var localPath: String? = null
    var position: Long = -1
    /**
     * Both accessors lock the instance, the same monitor isDownloaded and isContinuing use, so
     * status reads and writes from different threads are serialized.
     */
    var processingStatus: StreamItemProcessingStatus = StreamItemProcessingStatus.Continuing
        @Synchronized
        get
        @Synchronized
        set
    var expectedLength: Long = -1
    var released: Boolean = false
    var failed: Boolean = false
    /**
     * Counts as downloaded in either finished state, including the one where some segments came
     * from alternatives.
     */
    @Synchronized
    fun isDownloaded(): Boolean =
        processingStatus == StreamItemProcessingStatus.AllSegmentsDownloaded ||
                processingStatus == StreamItemProcessingStatus.AllSegmentsWithSomeAlternativeSegmentsDownloaded
    @Synchronized
    fun isContinuing(): Boolean =
        processingStatus == StreamItemProcessingStatus.Continuing
    @JvmField
    protected var playlistPath: String? = null
    var contentLength: Long = -1
    var headers = mapOf<String, String>()
    var label: String = ""
    var alternateUrl: String? = null
    var offset: Long = -1
    var mirror: PipeState? = null
    var ready = false
    /**
     * Builds "$localPath/<prefix>-$uuid.m3u8" and caches it, so a later change to localPath does
     * not move the file. For example, localPath "/c/items", bitrate type and uuid "u" give
     * "/c/items/BR-u.m3u8".
     */
    open fun getPlaylistPath(): String? {
        if (playlistPath == null) {
            val path =
                when (manifestType) {
                    ManifestType.ManifestTypeMaster -> "Master"
                    ManifestType.ManifestTypeBitrate -> "BR"
                    ManifestType.ManifestTypeAudio -> "AU"
                    ManifestType.ManifestTypeCC -> "CC"
                    ManifestType.HlsManifestTypeIframe -> "IF"
                    ManifestType.ManifestTypeApplication -> "Application"
                }
            playlistPath = "$localPath/$path-$uuid.m3u8"
        }
        return playlistPath
    }
    /**
     * Returns false when there is no playlist path; otherwise the inner return exits with the
     * cache's answer.
     */
    fun existsOnDisk() : Boolean {
        val filePath = this.getPlaylistPath()
        return filePath?.let {
            val fileExists = DiskCache.CacheFileUtils.exists(it)
            return fileExists
        } ?: false
    }
    open fun getTags(): List<String> =
        emptyList()
    var passThroughSource: Source? = null
    var bufferedSize: Long = -1
    fun openSource(): BufferedSource {
        // A mirror takes precedence: each call wraps the shared PipeState in a new
        // PipeForwardingSource.
        mirror?.let {
            Logger.Forest.v("MirroredSource content buffer used for URL: ${this.sourceUrl}.")
            val input = PipeForwardingSource(it)
            return input.buffer()
        }

        passThroughSource?.let {
            Logger.Forest.v("Pass Through Source content buffer used for URL: ${this.sourceUrl}.")
            return it.buffer()
        }

        // No mirror or pass-through source, so the content must come from the cached playlist
        // file.
        val localPath = getPlaylistPath()
        if (localPath == null) {
            Logger.Forest.e("Local file path not set for $sourceUrl. Returning empty BufferedSource for content buffer.")
            return Buffer()
        }

        val fileExists = DiskCache.CacheFileUtils.exists(localPath)
        if (!fileExists) {
            Logger.Forest.e("File ${getPlaylistPath()} does not exist. Returning empty BufferedSource for content buffer.")
            return Buffer()
        }

        val root = DiskCache.cacheRoot
        if (root == null) {
            Logger.Forest.e("PlayAssure root directory does not exist. Returning empty BufferedSource.")
            return Buffer()
        }

        // A path already under the cache root is used as is; any other path is treated as relative
        // to it, so "items/BR-u.m3u8" with root "/data/cache" becomes
        // "/data/cache/items/BR-u.m3u8".
        val localFile = if (localPath.startsWith(root)) { localPath } else { "${DiskCache.cacheRoot}/$localPath" }
        val file = File(localFile)
        if (!file.exists()) {
            Logger.Forest.e("File $localFile does not exist. Returning empty BufferedSource.")
            return Buffer()
        }

        // A failure to open returns an empty buffer, so callers get no content rather than an
        // exception.
        return try {
            FileInputStream(file).source().buffer()
        } catch (ex: IOException) {
            Logger.Forest.e("Exception raised getting BufferedSource for file $localFile, ${ex.message}. Returning empty BufferedSource.")
            Buffer()
        }
    }
    /**
     * Streamed items report bufferedSize. File-backed items report contentLength, and while it is
     * still -1 they read the file length, storing it only when it is positive. A missing file
     * gives 0 and leaves contentLength at -1, so the file is checked again on the next call.
     */
    fun getSize(): Long {
        var size: Long
        if(mirror != null || passThroughSource != null) {
            size = bufferedSize
        } else {
            size =
                if(contentLength == -1L) {
                    getPlaylistPath()?.let {
                        var file = if(it.startsWith(DiskCache.cacheRoot!!)) {
                            File(it)
                        } else {
                            File("${DiskCache.cacheRoot}/$it")
                        }
                        try {
                            size = if(file.exists()) file.length() else 0L
                        } catch (ex: Exception) {
                            size = 0
                        }
                        if(size > 0) {
                            contentLength = size
                        }
                        size
                    } ?: contentLength
                } else {
                    contentLength
                }
        }
        return size
    }
    /**
     * Always throws: items of this class are not meant to be removed through this call.
     */
    open fun remove() : Long {
        throw IllegalStateException("StreamItems should never be removed.")
    }
    fun markReleased() {
        released = true
    }
    fun markFailed() {
        failed = true
    }
    open fun getExtrasMap(): LinkedHashMap<Int, CachedSegmentInfo> = extras
    /** Set when a read-ahead download of this item fails, cleared when one succeeds. */
    @Volatile
    var failedDownloads = false
    /** A segment answers for its parent stream. */
    open fun hasFailedDownloads(): Boolean = failedDownloads
    /**
     * Returns the number of bytes kept on disk, or 0 when there is no path or the size check
     * fails.
     */
    suspend open fun processAndSave(buffer: BufferedSource, expectedSize: Long): Long {
        // Writes are serialized per manifest kind
        val mutex =
            when (manifestType) {
                ManifestType.ManifestTypeBitrate -> bitrateMutex
                ManifestType.ManifestTypeAudio -> audioMutex
                else -> otherMutex
            }
        mutex.withLock {
            val localPath = getPlaylistPath()
            val contentLength =
                if (localPath == null) {
                    0L
                } else if(DiskCache.CacheFileUtils.exists(localPath))  {
                    Logger.Forest.w(
                        "processAndSave found segment already written to disk ${getPlaylistPath()} of size ${this.getSize()}"
                    )
                    this.getSize()
                } else {
                    var contentLength = 0L
                    val tmpBuffer = Buffer()
                    var complete = false
                    DiskCache.CacheFileUtils.openSink(localPath).use { output ->
                        while(true) {
                            // Checked before each read, so cancelling the coroutine stops the copy
                            // after the current 8192-byte chunk.
                            if(!coroutineContext.isActive) {
                                break
                            }
                            val size = buffer.read(tmpBuffer, 8192L)
                            if(size != -1L) {
                                output.write(tmpBuffer, size)
                                // Flushing after every chunk puts the bytes in the file as they
                                // arrive.
                                output.flush()
                                contentLength += size
                            } else {
                                complete = true
                                break
                            }
                        }
                        if(!complete) {
                            // Thrown inside use, so the sink is closed before the exception
                            // reaches the caller.
                            throw IOException("Cancelled")
                        }
                    }
                    contentLength
                }


            this.contentLength = contentLength
            // Any positive length that differs from expectedSize counts as an incomplete download.
            // For example, expected 10000 and copied 8192: the file is deleted and 0 is returned.
            // A length of 0 is returned unchanged without deleting anything.
            if (contentLength > 0 && contentLength != expectedSize) {
                Logger.Forest.w(
                    "Download did not complete succesfully " +
                            "for segment: ${sourceUrl.hashCode()}, " +
                            "expected size: $expectedSize, " +
                            "downloaded: ${this.contentLength} "
                )
                getPlaylistPath()?.let { path ->
                    DiskCache.CacheFileUtils.deleteFile(path)
                }
                this.contentLength = 0
            } else {
                Logger.Forest.d("Downloaded content ${sourceUrl.hashCode()} with size $expectedSize")
            }
            return this.contentLength
        }
    }
    companion object {
        private val bitrateMutex = Mutex()
        private val audioMutex = Mutex()
        private val otherMutex = Mutex()
    }
}
