package app.storage

import android.os.StatFs
import com.briridor.common.utility.DiskUtils
import com.briridor.common.utility.Logger
import java.io.File
import java.io.IOException
import okio.Buffer
import okio.BufferedSink
import okio.appendingSink
import okio.buffer
import okio.sink

class CacheStorage {

    companion object {

        var rootPath : String? = null
        private var lastFreeCheck : Long = -1L
        private var freeBytes : Long = -1L

        /**
         * Check if the file exists locally.
         *
         * @param path The path to the file to check, relative to the cache root
         * @return true if the file exists, false otherwise
         */
        fun fileExists(path: String): Boolean {

            var filePath = path
            rootPath?.let {
                // A path that already starts with the root is used as is, so absolute and relative
                // paths both resolve to the same file.
                if (!filePath.startsWith(it)) filePath = "$it/$filePath"
            } ?: return false

            return try {
                File(filePath).exists()
            } catch (e: IOException) {
                false
            }
        }

        /**
         * Return a [BufferedSink] to the given file path, creating intermediate directories along the way.
         * A new file is written from the start, an existing one is appended to.
         * Without a cache root, an in-memory [Buffer] is returned.
         *
         * @param path the path to the file
         * @return [BufferedSink] a sink, using the path provided
         */
        fun openOutputStream(path: String): BufferedSink {

            var filePath = path
            rootPath?.let {
                if (!filePath.startsWith(it)) filePath = "$it/$filePath"
            } ?: return Buffer()

            val file = File(filePath)
            // Missing parent folders are created first, because opening a sink does not create
            // them.
            DiskUtils.mkdirs(file.parentFile!!)

            // An existing file is appended to, so a repeated write adds bytes after the old
            // content instead of replacing it.
            return if (!file.exists()) {
                try {
                    file.sink().buffer()
                } catch (e: IOException) {
                    Logger.Forest.e("Failed to open file to save cache: ${e.message} for filepath $filePath")
                    throw e
                }
            } else {
                try {
                    file.appendingSink().buffer()
                } catch (e: IOException) {
                    Logger.Forest.e("Failed to open file to save cache: ${e.message} for filepath $filePath")
                    throw e
                }
            }
        }

        /**
         * Delete the specified file
         *
         * @param path the path to the file
         * @return boolean true is successful, false otherwise
         */
        fun deleteFile(path: String): Boolean {
            var filePath = path
            // Unlike fileExists, this requires rootPath to be set and throws when it is null.
            if (!filePath.startsWith(rootPath!!)) filePath = "$rootPath/$filePath"
            val f = File(filePath)
            return try {
                if (!f.exists()) {
                    return false
                }
                f.delete()
            } catch (e: Exception) {
                false
            }
        }

        /**
         * Deletes every directory under the cache root except the one of the current instance.
         */
        fun deleteOtherInstances(currentCacheInstanceId: String) {

            rootPath?.let {
                val rootDir = File(it)
                // File.list returns null when the root is not a readable directory, which the null
                // check below handles.
                val others = rootDir.list { _, filename ->
                    // Take action if the file/folder is NOT the active cache directory
                    filename != null && filename != currentCacheInstanceId
                }

                if (others != null && others.isNotEmpty()) {
                    for (entry in others) {
                        // Resolve the entry against the cache root.
                        var file = entry
                        if (!entry.startsWith(it)) file = "$it/$file"

                        val toDelete = File(file)
                        // Only directories are removed, so plain files under the root are left in
                        // place.
                        if (toDelete.exists() && toDelete.isDirectory) {
                            toDelete.deleteRecursively()
                        }
                    }
                }
            }
        }

        // With cached set, a value measured less than five seconds ago is reused.
        fun getAvailableBytes(cached: Boolean): Long {
            // Without a cache root nothing can be cached, so no space is available.
            rootPath ?: return 0L

            if (cached) {
                // -1 means no measurement has been taken yet, so one is taken now.
                if (lastFreeCheck == -1L) {
                    return getAvailableBytes(false)
                }
                // A check at 10000 ms is reused at 15000 ms and replaced at 15001 ms.
                if (System.currentTimeMillis() - lastFreeCheck > 5000) {
                    return getAvailableBytes(false)
                }
            } else {
                val statFs = StatFs(rootPath)

                lastFreeCheck = System.currentTimeMillis()
                // For example, 1000 available blocks of 4096 bytes give 4,096,000 bytes.
                freeBytes = statFs.availableBlocksLong * statFs.blockSizeLong
            }
            return freeBytes
        }
    }
}
