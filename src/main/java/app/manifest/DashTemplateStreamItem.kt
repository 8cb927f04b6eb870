package app.manifest

import com.briridor.common.internal.dashparser.UrlTemplate
import com.briridor.common.manifeststream.ManifestType
import app.dash.DashRepresentation
import app.dash.DashSegmentTemplate

/**
 * DASH representation whose segments are generated from media and init URL templates.
 */
internal class DashTemplateStreamItem (
    sourceUrl: String,
    manifestType: ManifestType,
    attributes: Map<String, String>,
    basePathUrl: String,
    //template attributes
    val mediaTemplate: UrlTemplate,
    val initTemplate: UrlTemplate?,
) : DashStreamItem(sourceUrl, manifestType, attributes,  basePathUrl) {

    override fun addSegment(representation: DashRepresentation, nextIndex: Long) {
        // Built anew on each call, so it sees the current timeline fields, and it is handed this
        // item's own segments list and extras (the init segment lands in extras[1]).
        val segmentTemplate = DashSegmentTemplate(
            manifestType,
            label,
            mediaTemplate,
            initTemplate,
            timelineElements,
            timescale,
            duration,
            segmentStartNumber,
            extras,
            segments
        )

        segmentTemplate.populateSegments(representation, nextIndex)
    }
}
