// Stand-in for the maker's disk helpers (com.briridor.common.utility.DiskUtils), which are not
// available here.
package com.briridor.common.utility

import java.io.File

object DiskUtils {
    enum class InitResult {
        SUCCESS,
        FILE_SYSTEM_UNAVAILABLE,
        ROOT_DIRECTORY_UNAVAILABLE,
        ROOT_CREATION_FAILED
    }

    /** True when the directory exists afterwards. */
    @JvmStatic
    fun mkdirs(dir: File): Boolean = dir.isDirectory || dir.mkdirs() || dir.isDirectory
}
