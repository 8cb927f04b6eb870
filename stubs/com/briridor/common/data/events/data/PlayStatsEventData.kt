// Stand-in for the maker's play statistics event (com.briridor.common.data.events.data), which is not
// available here: the event keeps its figures, and a process-wide registry maps a streaming URL to
// the reporter that produces them.
package com.briridor.common.data.events.data

class PlayStatsEventData(val data: Map<String, Any>) {

    interface PlayStatsEventDataReporter {
        fun report(): Map<String, Any>
    }

    companion object {
        private val reporters = mutableMapOf<String?, PlayStatsEventDataReporter>()

        @JvmStatic
        fun registerReporter(url: String?, reporter: PlayStatsEventDataReporter) {
            synchronized(reporters) { reporters[url] = reporter }
        }

        @JvmStatic
        fun unregisterReporter(reporter: PlayStatsEventDataReporter) {
            synchronized(reporters) { reporters.values.removeAll { it === reporter } }
        }

        @JvmStatic
        fun unregisterReporter(url: String?) {
            synchronized(reporters) { reporters.remove(url) }
        }

    }
}
