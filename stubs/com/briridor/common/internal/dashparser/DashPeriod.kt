// Stand-in for the maker's DashPeriod (com.briridor.common.internal.dashparser), which is not available
// here. Holds one MPD Period: its start and duration in ms, its BaseURL and its inheritable attributes.
package com.briridor.common.internal.dashparser

class DashPeriod(val startMs: Long, val durationMs: Long) {
    var baseUrl: String? = null
    private var attributes: Map<String, String> = emptyMap()

    fun setAttributes(attributes: Map<String, String>) {
        this.attributes = attributes.toMap()
    }
}
