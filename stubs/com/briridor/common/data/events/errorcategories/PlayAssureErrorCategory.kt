// Stand-in for the maker's error categories (com.briridor.common.data.events.errorcategories), which
// are not available here: the error codes and the error record the SDK reports.
package com.briridor.common.data.events.errorcategories

class PlayAssureErrorCategory {
    enum class PlayAssureErrorCode {
        PARAMETER_ERROR,
        WEB_SERVER_STARTUP_FAILURE,
        NOT_AUTHENTICATED,
        MANIFEST_PARSING_FAILURE,
        SUB_MANIFEST_PARSING_FAILURE,
        NETWORK_ERROR,
        PLAYBACK_FAILURE,
        SEGMENT_CREATION_FAILURE
    }

    class DefaultError(
        val fileName: String?,
        val lineNumber: Int?,
        val errorCode: PlayAssureErrorCode,
        val message: String
    ) {
        override fun toString() = "$errorCode: $message ($fileName:$lineNumber)"
    }
}
