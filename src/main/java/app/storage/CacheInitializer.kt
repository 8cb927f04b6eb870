package app.storage

import android.content.Context
import com.briridor.common.utility.DiskUtils
import java.io.File

object CacheInitializer {

    fun initialize(context : Context): DiskUtils.InitResult {
        // Cache files are kept in a "playassure" folder of the app's external files directory.
        val externalFilesDir = try {
            context.getExternalFilesDir(null)
        } catch (t: Throwable) {
            // Any error while looking up the directory is reported as an unavailable file system
            // instead of being thrown.
            return DiskUtils.InitResult.FILE_SYSTEM_UNAVAILABLE
        }
        if (externalFilesDir == null) {
            // Android returns null here when shared storage is not currently available.
            return DiskUtils.InitResult.ROOT_DIRECTORY_UNAVAILABLE
        }
        val cacheRootDir = File("${externalFilesDir.absolutePath}/playassure")
        if (!cacheRootDir.exists()) {
            if (!DiskUtils.mkdirs(cacheRootDir)) {
                return DiskUtils.InitResult.ROOT_CREATION_FAILED
            }
        }
        // Update our cache storage utility.
        CacheStorage.rootPath = cacheRootDir.absolutePath
        return DiskUtils.InitResult.SUCCESS
    }
}
