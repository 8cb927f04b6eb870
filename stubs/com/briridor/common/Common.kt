// Stand-in for the maker's common library (com.briridor.common.Common), which is not available here:
// holds the process-wide logging flag.
package com.briridor.common

object Common {
    @JvmStatic
    var SDK_LOGCONFIG_DEBUG_BUILD: Boolean = true
}
