// Stand-in for the maker's logger (com.briridor.common.utility.Logger), which is not available here:
// writes through java.util.logging (Robolectric and the JVM show it).
package com.briridor.common.utility

import java.util.logging.Level

class Logger {
    companion object Forest {
        private val log = java.util.logging.Logger.getLogger("PlayAssure")

        @JvmStatic fun v(message: String) = log.log(Level.FINE, message)
        @JvmStatic fun d(message: String) = log.log(Level.CONFIG, message)
        @JvmStatic fun i(message: String) = log.log(Level.INFO, message)
        @JvmStatic fun w(message: String) = log.log(Level.WARNING, message)
        @JvmStatic fun e(message: String) = log.log(Level.SEVERE, message)
        @JvmStatic fun e(t: Throwable, message: String) = log.log(Level.SEVERE, message, t)
    }
}
