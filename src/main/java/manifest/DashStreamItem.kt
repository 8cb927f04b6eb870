/*
 * A DASH period item that keeps a media URL template and an optional initialization template, and
 * fills its segment collections for one representation by passing its own timing fields and
 * inherited segment maps to a DashSegmentTemplate.
 */
package manifest

import com.briridor.common.internal.dashparser.SegmentTemplate
import com.briridor.common.internal.dashparser.UrlTemplate
import com.briridor.common.manifeststream.ManifestType
import dash.DashRepresentation
import dash.DashSegmentTemplate

class DashStreamItem(
    sourceUrl: String,
    manifestType: ManifestType,
    attributes: Map<String, String>,
    basePathUrl: String,
    private val mediaTemplate: UrlTemplate,
    private val initTemplate: UrlTemplate?
) : DashPeriod2(
    sourceUrl, manifestType, attributes, basePathUrl
) {

    override fun addSegments(representation: DashRepresentation, periodOffsetUs: Long) {
        // A new populator is built on each call, so it uses the timescale, offset, start number
        // and duration values read at that moment.
        val populator: SegmentTemplate =
            DashSegmentTemplate(
                getManifestType(),
                basePath,
                mediaTemplate,
                initTemplate,
                timescale,
                presentationTimeOffset,
                startNumber,
                duration,
                segmentsByIndex,
                segments
            )
        populator.populateSegments(representation, periodOffsetUs)
    }
}
