// Stand-in for the maker's server settings (com.briridor.common.data.ServerSettings), which are not
// available here. The values are the SDK configuration's own defaults; authenticationStatus is never
// 1 (licensed): 0 means not registered.
package com.briridor.common.data

class ServerSettings {
    val authenticationStatus: Int = 0
    var abPlaybackPercentage: Double = 1.0
    val aBPlaybackPercentage: Double
        get() = abPlaybackPercentage
    var playAssureProcessingMode: Int = 1
    var lookAheadMaxSegmentCount: Int = Int.MAX_VALUE
    var lookAheadBackupLevel: Int = 0
    var playerBackupLevel: Int = 0
}
