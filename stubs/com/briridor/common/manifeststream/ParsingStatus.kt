// Stand-in for the maker's ParsingStatus (com.briridor.common.manifeststream), which is not available here.
package com.briridor.common.manifeststream

enum class ParsingStatus {
    Unknown, InProcess, Success, Failure
}
