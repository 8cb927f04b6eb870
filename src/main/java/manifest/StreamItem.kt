/*
 * Base record for a manifest or segment fetched into a cache, holding its source URL, type,
 * cache-relative path, parsed segments and download state. Content is read back through
 * openContentBuffer, which tries a mirrored prefetch buffer first, then a pass-through source,
 * then the cached file, and otherwise returns an empty buffer. saveSegment copies a source to disk
 * under a mutex chosen by manifest type, so writes in the same group run one at a time. It records
 * the written size in cachedSize, which getContentLength then reuses. Processing status is read
 * and written under the instance lock.
 */
package manifest

import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.manifeststream.StreamItemProcessingStatus
import com.briridor.common.manifeststream.StreamItemType
import com.briridor.common.utility.Logger
import app.storage.CacheStorage
import app.proxy.PrefetchBuffer
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import okio.Buffer
import okio.BufferedSource
import okio.Okio
import okio.Source

open class StreamItem {
    /**
     * A random UUID for each instance; it names master-manifest and key files, so two instances
     * with the same URL still get distinct files.
     */
    private val id: String = UUID.randomUUID().toString()
    private val sourceUrl: String
    private val manifestType: ManifestType

    /**
     * An item built from a URL alone is treated as the main manifest of master type.
     */
    constructor(sourceUrl: String) : this(sourceUrl, StreamItemType.MainManifest, ManifestType.ManifestTypeMaster)

    constructor(sourceUrl: String, streamType: StreamItemType, manifestType: ManifestType) {
        this.sourceUrl = sourceUrl
        this.streamType = streamType
        this.manifestType = manifestType
    }

    val streamType: StreamItemType
    @JvmField
    protected var cacheInstanceId: String? = null
    var fileSizeHint: Long = -1
    private var processingStatus: StreamItemProcessingStatus = StreamItemProcessingStatus.Continuing
    private var lastSizeCheck: Long = -1

    @get:Synchronized
    val isComplete: Boolean
        get() {
            // Both success statuses count as complete, including the one where only some
            // alternative segments were downloaded.
            val status = processingStatus
            return status == StreamItemProcessingStatus.AllSegmentsDownloaded ||
                status == StreamItemProcessingStatus.AllSegmentsWithSomeAlternativeSegmentsDownloaded
        }

    @get:Synchronized
    val isContinuing: Boolean
        get() = processingStatus == StreamItemProcessingStatus.Continuing

    /**
     * This flag is separate from processingStatus, so setting it does not change isComplete.
     */
    fun markComplete() {
        complete = true
    }

    fun markDownloaded() {
        downloaded = true
    }

    @Synchronized
    fun setProcessingStatus(status: StreamItemProcessingStatus) {
        processingStatus = status
    }

    @JvmField
    protected var localPath: String? = null

    /**
     * Example: an audio manifest with cache instance abc gets abc/AU-<id>.m3u8; a null instance id
     * is written into the path as the text null.
     */
    open fun getLocalPath(): String? {
        if (localPath == null) {
            val manLabel = ManifestTypeLabels.label(getManifestType())
            localPath = "$cacheInstanceId/$manLabel-${getId()}.m3u8"
        }
        return localPath
    }

    val isCached: Boolean
        get() {
            // Checks only that the file exists, not that its size is right.
            val path: String? = getLocalPath()
            if (path != null) return CacheStorage.fileExists(path)
            return false
        }

    private var attributes: Map<String, String> = emptyMap()
    @JvmField
    val segments = ArrayList<SegmentInfo>()
    val cachedSegments = LinkedHashMap<SegmentInfo, MediaSegment>()
    @JvmField
    protected val segmentsByIndex = LinkedHashMap<Int, SegmentInfo>()
    var basePath = ""
    @JvmField
    var lastError: String? = null
    protected var timestamp: Long=-1L
    get() {
        return field
    }
        private set
    var mirroredContent: PrefetchBuffer? = null
    var streamed = false
    var passThroughSource: Source? = null
    private var streamedLength: Long = -1
    var cachedSize: Long = -1

    /**
     * Return the attributes of this item; an empty map unless attributes were set.
     * @return AttributeMap or empty map
     */
    fun getAttributes(): Map<String, String> {
        return attributes
    }

    fun setAttributes(attributes: Map<String, String>) {
        this.attributes = attributes
    }

    open fun getSegments(): List<SegmentInfo> {
        return segments
    }

    open fun getSegmentsByIndex(): Map<Int, SegmentInfo> {
        return segmentsByIndex
    }

    open fun getVariantUrls(): List<String> {
        return emptyList<String>()
    }

    open fun getId(): String = id

    fun setCacheInstanceId(cacheInstanceId: String?) {
        this.cacheInstanceId = cacheInstanceId
    }

    fun getSourceUrl(): String = sourceUrl
    open fun getManifestType(): ManifestType = manifestType

    /**
     * If there is mirrored content then a [BufferedSource] is returned with
     * the cached content from that instance.
     * If no mirrored content is assigned then the local path file content is buffered in a new instance
     * @return a BufferedSource
     */
    fun openContentBuffer(): BufferedSource {
        // Each property is copied into a local so that the value tested for null is the same value
        // used, even if the property changes meanwhile.
        val theMirrored = mirroredContent
        if (theMirrored != null) {
            Logger.Forest.v("MirroredSource content buffer used for URL: $sourceUrl.")
            return Okio.buffer(theMirrored.original())
        }
        val theSource = passThroughSource
        if (theSource != null) {
            Logger.Forest.v("Pass Through Source content buffer used for URL: $sourceUrl.")
            return Okio.buffer(theSource)

        }
        val lp = getLocalPath()
        if (lp != null) {
            if (CacheStorage.fileExists(lp)) {
                val root = CacheStorage.rootPath
                if (root == null) {
                    Logger.Forest.e("PlayAssure root directory does not exist. Returning empty BufferedSource.")
                    return Buffer()
                }
                // Relative paths are resolved under the storage root; a path that already starts
                // with the root is used as it is.
                var fileName = lp
                if (!lp.startsWith(root)) {
                    fileName = root + "/" + lp
                }
                val f: File = File(fileName)
                if (f.exists()) {
                    try {
                        // The returned source owns the file stream, so the caller must close the
                        // buffer to release the file.
                        val inStream = FileInputStream(f)
                        return Okio.buffer(Okio.source(inStream))
                    } catch (ex: IOException) {
                        Logger.Forest.e("Exception raised getting BufferedSource for file $fileName, ${ex.message}. Returning empty BufferedSource.")
                        return Buffer()
                    }
                } else {
                    Logger.Forest.e("File $fileName does not exist. Returning empty BufferedSource.")
                    return Buffer()
                }
            } else {
                Logger.Forest.e("File ${getLocalPath()} does not exist. Returning empty BufferedSource for content buffer.")
                return Buffer()
            }
        }
        Logger.Forest.e("Local file path not set for $sourceUrl. Returning empty BufferedSource for content buffer.")
        return Buffer()
    }

    /**
     * While content is mirrored or passed through, the length comes from streamedLength rather
     * than from the disk.
     */
    fun getContentLength(): Long {
        if (mirroredContent == null && passThroughSource == null) {
            return doDiskCheck()
        }
        return streamedLength
    }

    private fun doDiskCheck(): Long {
        // The disk is read only until a positive size is found; a missing or empty file returns 0
        // and leaves cachedSize at -1, so the next call checks again. This path requires
        // CacheStorage.rootPath to be non-null.
        if (cachedSize == -1L) {
            val lp = getLocalPath()
            if (lp != null) {
                var path = lp
                val root = CacheStorage.rootPath!!
                if (!lp.startsWith(root)) {
                    path = CacheStorage.rootPath + "/" + lp
                }
                val f: File = File(path)
                var fileLength: Long = 0
                try {
                    if (f.exists()) {
                        fileLength = f.length()
                    }
                } catch (ex: Exception) {
                    // Ignore any file access restrictions
                }
                if (fileLength > 0) {
                    cachedSize = fileLength
                }
                return fileLength
            }
        }
        return cachedSize
    }

    /**
     * Calling this on an item that does not override it throws.
     */
    open fun cachedLength(): Long {
        throw IllegalStateException("StreamItems should never be removed.")
    }


    open suspend fun saveSegment(source: Source, length: Long): Long {
        return processAndSave(source, length, this)
    }
    private suspend fun processAndSave(source: Source, length: Long, streamItem: StreamItem): Long {
        var fileSize: Long = -1
        // Bitrate and audio each get their own mutex, and all other types share a third. The lock
        // is held for the whole copy, so a long download blocks other saves in the same group.
        val mutex: Mutex = when(streamItem.getManifestType()) {
            ManifestType.ManifestTypeBitrate -> bitrateMutex
            ManifestType.ManifestTypeAudio -> audioMutex
            else -> otherMutex
        }
        mutex.lock()
        try {
            val lp = streamItem.getLocalPath()
            if (lp != null) {
                // An existing file is taken as already saved, and its disk size is used without
                // reading the source.
                if (CacheStorage.fileExists(lp)) {
                    Logger.Forest.w("processAndSave found segment already written to disk ${streamItem.getLocalPath()} of size ${streamItem.getContentLength()}")
                    fileSize = streamItem.getContentLength()
                } else {
                    // attempt to save the content to disk
                    val buffer = Buffer()
                    val sink = CacheStorage.openSink(lp)
                    try {
                        sink.use {
                            var byteCount = 0L
                            var completed = false
                            // Copies in chunks of up to 8192 bytes and checks for coroutine
                            // cancellation before each read.
                            while (currentCoroutineContext().isActive) {
                                val readCount = source.read(buffer, 8192L)
                                if (readCount == -1L) {
                                    completed = true
                                    break
                                }
                                sink.write(buffer, readCount)
                                sink.flush()
                                byteCount += readCount
                            }
                            // the loop only ends without reaching the end of the source when cancelled
                            if (!completed) {
                                throw IOException("Cancelled")
                            }
                            fileSize = byteCount
                        }
                    } catch (e: IOException) {
                        // A cancelled or failed copy leaves no partial file for a later save to
                        // take as the cached segment
                        CacheStorage.deleteFile(lp)
                        throw e
                    }
                }
            } else {
                // With no path nothing is written, so size 0 is recorded and the size check below
                // accepts it.
                fileSize = 0
            }
            streamItem.cachedSize = fileSize
            // double check our file size is good
            if (fileSize <= 0 || fileSize == length) {
                Logger.Forest.d("Downloaded content ${streamItem.getSourceUrl().hashCode()} with size $length")
            } else {
                Logger.Forest.w(
                    "Download did not complete succesfully for segment: ${streamItem.getSourceUrl()
                        .hashCode()}, expected size: $length, downloaded: ${streamItem.cachedSize} "
                )
                streamItem.getLocalPath()?.let {
                    var path = it
                    val root = CacheStorage.rootPath!!
                    if (!it.startsWith(root)) {
                        path = "${CacheStorage.rootPath}/$it"
                    }
                    val file = File(path)
                    try {
                        if (file.exists()) {
                            file.delete()
                        }
                    } catch (e: Exception) {
                        // Ignore any file access restrictions
                    }
                }
                streamItem.cachedSize = 0
            }
        } finally {
            mutex.unlock()
        }
        // Returns the recorded size rather than fileSize, so a rejected download yields 0.
        return streamItem.cachedSize
    }


    /**
     * Short labels used in manifest file names; the when is an expression with no else, so it must
     * cover every ManifestType value.
     */
    object ManifestTypeLabels {

        fun label(manifestType: ManifestType): String {
            return when (manifestType) {
                ManifestType.ManifestTypeMaster -> "Master"
                ManifestType.ManifestTypeBitrate -> "BR"
                ManifestType.ManifestTypeAudio -> "AU"
                ManifestType.ManifestTypeCC -> "CC"
                ManifestType.HlsManifestTypeIframe -> "IF"
                ManifestType.ManifestTypeApplication -> "Application"
            }
        }
    }

    /**
     * Plain flags, not synchronized, unlike processingStatus.
     */
    var complete: Boolean = false
    var downloaded: Boolean = false

    companion object {
        /**
         * These live in the companion object, so the save locks are shared by every item in the
         * same manifest type group.
         */
        private val bitrateMutex = Mutex()
        private val audioMutex = Mutex()
        private val otherMutex = Mutex()

    }
}
