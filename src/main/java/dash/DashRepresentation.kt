package dash

import com.briridor.common.internal.dashparser.DashRepresentationBase
import com.briridor.common.manifeststream.ManifestType
import java.util.UUID

/**
 * DASH representation; by default a bitrate representation with a random uuid and no attributes.
 */
class DashRepresentation(
    uuid: String = UUID.randomUUID().toString(),
    manifestType: ManifestType = ManifestType.ManifestTypeBitrate,
    attributes: Map<String,String> = mapOf()
) :
    DashRepresentationBase(uuid, manifestType, attributes) {
}
