/*
 * Resolves cache paths against cacheRoot, which is delegated to CacheStorage.Companion.rootPath,
 * so reading or setting it reads or sets that shared property. Each file operation first adds the
 * root plus "/" to any path that does not already start with the root, and falls back to a
 * harmless result when the root is null. getAvailableSpace keeps the last StatFs figure in the two
 * private fields and reuses it for up to 5000 ms.
 */
package app.disk

import android.os.StatFs
import app.storage.CacheStorage
import com.briridor.common.utility.DiskUtils
import com.briridor.common.utility.Logger
import java.io.File
import java.io.IOException
import okio.Buffer
import okio.BufferedSink
import okio.appendingSink
import okio.buffer
import okio.sink

object DiskCache {

    /**
     * Both fields start at -1, meaning no StatFs check has run yet; they are only written together
     * by getAvailableSpace.
     */
    private var freeSpaceBytes: Long = -1
    private var lastSpaceCheckMillis: Long = -1
    var cacheRoot: String? by CacheStorage.Companion::rootPath

    object CacheFileUtils {

        fun exists(localPath: String): Boolean {
            var localPath = localPath
            try {
                if (cacheRoot == null) {
                    return false
                }
                // A path already under the root is used as is, so "seg/1.ts" with root "/r"
                // becomes "/r/seg/1.ts" while "/r/seg/1.ts" stays unchanged.
                if (!localPath.startsWith(cacheRoot!!)) {
                    localPath = cacheRoot!! + "/" + localPath
                }
                val localFile = File(localPath)
                return localFile.exists()
            } catch (e: IOException) {
                return false
            }

        }

        @Throws(IOException::class)
        fun openSink(filePath: String): BufferedSink {
            var filePath = filePath
            if (cacheRoot == null) {
                // With no root, bytes written go to an in-memory Buffer and are never stored on
                // disk.
                return Buffer()
            }
            if (!filePath.startsWith(cacheRoot!!)) {
                filePath = cacheRoot!! + "/" + filePath
            }
            val f = File(filePath)
            // The parent directories are created before opening; a prefixed path always has a
            // parent.
            DiskUtils.mkdirs(f.parentFile!!)
            try {
                // An existing file is appended to rather than truncated, so a second write to the
                // same path adds to its contents.
                if (!f.exists()) {
                    return f.sink().buffer()
                } else {
                    return f.appendingSink().buffer()
                }
            } catch (e: IOException) {
                Logger.e("Failed to open file to save cache: " + e.message + " for filepath " + filePath)
                throw e
            }

        }

        fun deleteFile(filePath: String): Boolean {
            var filePath = filePath
            if (cacheRoot == null) {
                return false
            } else if (!filePath.startsWith(cacheRoot!!)) {
                filePath = cacheRoot!! + "/" + filePath
            }
            val file = File(filePath)
            try {
                // Returns false when there is no root, the file is missing, deletion fails or it
                // throws.
                if (!file.exists()) {
                    return false
                }
                return file.delete()
            } catch (ignored: Exception) {

            }

            return false
        }

        fun isOtherInstanceFile(currentCacheId: String, directory: File, fileName: String?): Boolean {
            // The directory argument is not used; any non-null entry name other than
            // currentCacheId counts as another instance.
            return fileName != null && fileName != currentCacheId
        }

        fun deleteOtherInstances(currentCacheId: String) {
            if (cacheRoot == null) {
                return
            }
            val files = File(
                cacheRoot!!
            ).list { file, s -> isOtherInstanceFile(currentCacheId, file, s) }
            // File.list gives null when the root is not a readable directory, in which case
            // nothing is deleted.
            if (files != null) {
                for (file in files) {
                    var file = file
                    if (!file.startsWith(cacheRoot!!)) {
                        file = cacheRoot!! + "/" + file
                    }
                    val toDelete = File(file)
                    // Only directories are removed, recursively; plain files in the root are kept.
                    if (toDelete.exists() && toDelete.isDirectory) {
                        toDelete.deleteRecursively()
                    }
                }
            }
        }

        fun getAvailableSpace(cached: Boolean): Long {
            // Without a cache root nothing can be cached, so no space is available.
            if (cacheRoot == null) {
                return 0
            }
            // cached false, or no earlier check, queries StatFs now; cached true reuses the
            // cached figure unless it is over 5000 ms old.
            if (!cached || lastSpaceCheckMillis == -1L) {
                val internalStatFs = StatFs(cacheRoot)
                lastSpaceCheckMillis = System.currentTimeMillis()
                // Free bytes are available blocks times block size, for example 1000 blocks of
                // 4096 bytes gives 4,096,000.
                freeSpaceBytes = internalStatFs.availableBlocksLong * internalStatFs.blockSizeLong
                return freeSpaceBytes
            }

            if (System.currentTimeMillis() - lastSpaceCheckMillis > 5000) {
                // The refresh goes through the uncached branch, which also resets the timestamp.
                return getAvailableSpace(false)
            }
            return freeSpaceBytes
        }
    }
}
