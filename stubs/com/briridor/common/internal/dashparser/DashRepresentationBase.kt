// Stand-in for the maker's DashRepresentationBase (com.briridor.common.internal.dashparser), which is not
// available here. Holds a Representation's uuid (its id in the served MPD), media type and MPD attributes.
package com.briridor.common.internal.dashparser

import com.briridor.common.manifeststream.ManifestType

open class DashRepresentationBase(
    var uuid: String,
    var manifestType: ManifestType,
    var attributes: Map<String, String>
)
