package app.disk

import android.content.Context
import com.briridor.common.utility.DiskUtils
import java.io.File

/**
 * This is a utility class to initialize the root Cache directory.
 */

object CacheDirInitializer {

    /**
     * This method initializes the root cache directory
     * @return Result of the directory creation operation
     */
    fun initCacheDir(context: Context): DiskUtils.InitResult {
        // Any Throwable from the platform call is reported as FILE_SYSTEM_UNAVAILABLE.
        val dir = try {
            context.getExternalFilesDir(null)
        } catch (t: Throwable) {
            return DiskUtils.InitResult.FILE_SYSTEM_UNAVAILABLE
        }

        if (dir != null) {
            val f = File(dir.absolutePath + "/playassure")
            // cacheRoot is CacheStorage.rootPath; on any failure it keeps its previous value.
            if (f.exists() || DiskUtils.mkdirs(f)) {
                DiskCache.cacheRoot = f.absolutePath
            } else {
                return DiskUtils.InitResult.ROOT_CREATION_FAILED
            }
        } else {
            // getExternalFilesDir returns null when shared storage is not available.
            return DiskUtils.InitResult.ROOT_DIRECTORY_UNAVAILABLE
        }

        return DiskUtils.InitResult.SUCCESS
    }
}
