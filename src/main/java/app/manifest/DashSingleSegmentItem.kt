/*
 * A DASH stream item whose addSegment leaves its segments list untouched, unlike DashStreamItem,
 * which appends one entry on every call.
 */
package app.manifest

import com.briridor.common.manifeststream.ManifestType
import app.dash.DashRepresentation

internal class DashSingleSegmentItem (
    sourceUrl: String,
    manifestType: ManifestType,
    attributes: Map<String, String>,
    basePathUrl: String
) : DashStreamItem(sourceUrl, manifestType, attributes,  basePathUrl) {
    override fun addSegment(representation: DashRepresentation, nextIndex: Long) {
        //keep the segment info empty
    }
}
