// Stand-in for the maker's StreamItemType (com.briridor.common.manifeststream), which is not available here.
package com.briridor.common.manifeststream

enum class StreamItemType {
    MainManifest, SubManifest, Segment, DASHRepresentation
}
