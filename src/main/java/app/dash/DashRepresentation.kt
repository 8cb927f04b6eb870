/*
 * Dash representation type that adds a no-argument constructor to the parser's base class.
 */
package app.dash

import com.briridor.common.internal.dashparser.DashRepresentationBase
import com.briridor.common.manifeststream.ManifestType
import java.util.UUID

class DashRepresentation(
    uuid: String,
    manifestType: ManifestType,
    attributes: Map<String, String>
) : DashRepresentationBase(uuid, manifestType, attributes) {
    /**
     * Builds an empty bitrate representation with a fresh random UUID and no attributes.
     */
    constructor() : this(UUID.randomUUID().toString(), ManifestType.ManifestTypeBitrate, emptyMap())
}
